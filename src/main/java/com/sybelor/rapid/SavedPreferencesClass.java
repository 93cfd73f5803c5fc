/*
 * Wraps the app's private SharedPreferences file, which is named after the package, with typed
 * getters and setters. These cover a "Lique" flag, a "FechaClear" string, per-key patch flags, an
 * app version number and two rate values. Each method fetches the preferences through the stored
 * Activity and writes synchronously with commit(), so the next read sees the new value. Keys that
 * were never written return the default given in each getter.
 */
package com.sybelor.rapid;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * Clase que controla preferencias guardadas
 */
public class SavedPreferencesClass {

    /**
     * Every method reads preferences through this Activity, so it must be non-null before any
     * method is called.
     */
    Activity activity;

    public SavedPreferencesClass (Activity activTemp) {

        activity=activTemp;

    }

    //Comprobar si existe Lique en preferencias guardadas
    public boolean ComprobarLique() {

        Boolean resultado;

        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
        // Defaults to false, so a fresh install reports no Lique until EscribirLique has run.
        resultado = settings.getBoolean("Lique", false);

        return resultado;
    }

    //EScribir en preferencia guardada en aplicación el lique
    public void EscribirLique() {

        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // This only ever writes true, and no method in this class sets "Lique" back to false.
        editor.putBoolean("Lique", true);
        // commit() writes to disk synchronously and returns whether it succeeded; that result is
        // ignored here and in the other setters.
        editor.commit();

    }

    //Leer Fecha
    public String leerFechaClear() {

        String resultado;

        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
        // "NoDate" is the value callers get when no date has ever been stored, and they can
        // compare against it.
        resultado = settings.getString("FechaClear", "NoDate");

        return resultado;
    }

    //Escribir Fecha
    public void esribirFechaClear(String fechaActual) {

        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The string is stored exactly as given, so the caller chooses its format.
        editor.putString("FechaClear", fechaActual);
        editor.commit();

    }

    // Leer preferencia patchcache
    public boolean leerPatch(String parte) {

        Boolean resultado;

        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
        // parte is used directly as the preference key, so it shares one namespace with the fixed
        // keys such as "Lique" and "Rate".
        resultado = settings.getBoolean(parte, false);

        return resultado;
    }

    // ESribir preferencia patchcache
    public void escribirPatch(String parte) {

        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(parte, true);
        editor.commit();
    }

    // Leer preferencia verion app
    public int leerAppVersion(String parte) {

        int resultado;

        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
        // This reads the fixed "AppVersion" key whatever parte holds, and returns 0 when
        // escribirAppVersion has never run.
        resultado = settings.getInt("AppVersion", 0);

        return resultado;
    }

    // Escribir preferencia verion app
    public void escribirAppVersion() {

        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // This always stores the constant 108, so leerAppVersion returns 108 after this call and 0
        // before it.
        editor.putInt("AppVersion", 108);
        editor.commit();
    }

    // Rate
    public void setRate(boolean rate) {

        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Unlike the Lique and patch flags, Rate can be set back to false through this setter.
        editor.putBoolean("Rate", rate);
        editor.commit();

    }

    public boolean getRate() {

        Boolean rate;

        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
        rate = settings.getBoolean("Rate", false);

        return rate;
    }

    // Rate Number
    public void setRateNumber(Integer rateNumber) {

        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // rateNumber is auto-unboxed for putInt, so passing null throws a NullPointerException.
        editor.putInt("RateNumber", rateNumber);
        editor.commit();

    }

    public Integer getRateNumber() {

        Integer rateNumber;

        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
        // Returns 5 when no rate number has been stored.
        rateNumber = settings.getInt("RateNumber", 5);

        return rateNumber;
    }



}

/*
 * Runs one-time migrations. Each patch has a key stored through SavedPreferencesClass and runs
 * only while leerPatch reports that key as absent.
 */
package com.sybelor.rapid;

import android.app.Activity;
import android.util.Log;

public class PatchClass {

    SavedPreferencesClass savedPreferencesClass;

    public PatchClass(Activity a)
    {
        savedPreferencesClass = new SavedPreferencesClass(a);
    }

    public void applyPatches()
    {
        if(!savedPreferencesClass.leerPatch("DATE146"))
        {
            patchDateVersion146();
            // The key is written after the patch, so if the patch throws, it runs again on the
            // next launch.
            savedPreferencesClass.escribirPatch("DATE146");
        }
    }

    public void patchDateVersion146()
    {
        Log.v("Rapid","Apply Patch Date Version 146");
        savedPreferencesClass.esribirFechaClear("NoDate");
    }


}

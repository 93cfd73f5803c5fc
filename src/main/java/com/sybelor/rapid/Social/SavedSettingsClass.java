/*
 * Wraps the SharedPreferences file named after the package with typed getters and setters for two
 * prompts, each with a boolean flag and an int counter. Each setter writes one key with commit,
 * which stores it synchronously before returning; getters fall back to false or 0 when a key is
 * absent. Instances built from the same package read one shared file, so the separate instances
 * created by the prompt classes stay consistent.
 */
package com.sybelor.rapid.Social;

import android.app.Activity;
import android.content.SharedPreferences;

public class SavedSettingsClass {
    Activity activity;
    SharedPreferences prefs;

    public SavedSettingsClass(Activity activity){
        this.activity=activity;
        // Mode 0 is Context.MODE_PRIVATE, so only this app reads the file.
        prefs = activity.getSharedPreferences(
                activity.getPackageName(), 0);
    }
    public void setSocialSharing(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("SocialSharing",value);
        editor.commit();
    }

    public boolean getSocialSharing() {
        Boolean value = prefs.getBoolean("SocialSharing", false);
        return value;
    }

    public void setRate(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Rate",value);
        editor.commit();
    }

    public boolean getRate() {
        Boolean value = prefs.getBoolean("Rate", false);
        return value;
    }

    public void setSocialSharingNumber(Integer value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("SocialSharingNumber",value);
        editor.commit();
    }

    public Integer getSocialSharingNumber() {
        Integer value = prefs.getInt("SocialSharingNumber", 0);
        return value;
    }

    public void setRateNumber(Integer value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("RateNumber",value);
        editor.commit();
    }

    public Integer getRateNumber() {
        Integer value = prefs.getInt("RateNumber", 0);
        return value;
    }
}

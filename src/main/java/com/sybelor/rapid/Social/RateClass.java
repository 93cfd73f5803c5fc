/*
 * Shows a dialog asking the user to rate the app once a stored counter is above 4 and no rate
 * decision is stored, and records the answer through SavedSettingsClass. Rate stores counter 5 and
 * flag true, then opens the store page. Later or Back clears the flag and resets the counter to 0.
 * Never sets the flag so checkRate stops prompting. Nothing in this class increases the counter.
 */
package com.sybelor.rapid.Social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.sybelor.rapid.R;

public class RateClass {
    Activity activity;
    /**
     * Set only by subFunctionRate; public so the owning activity can read it.
     */
    public boolean rateResume;
    SavedSettingsClass savedSettingsClass;

    public RateClass(Activity activity){
        this.activity=activity;
        rateResume=false;
        savedSettingsClass=new SavedSettingsClass(activity);
    }

    public void checkRate(){
        Integer rateNumber=savedSettingsClass.getRateNumber();
        // For example, counter 5 with flag false shows the dialog, counter 4 does not, and any
        // counter with flag true does not.
        if(rateNumber>4){
            if(savedSettingsClass.getRate()==false){
                // The dialog runs on a fresh instance, so its buttons set rateResume on that
                // instance rather than on this one.
                RateClass rateClass=new RateClass(activity);
                rateClass.rate();
            }
        }
    }

    public void rate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.rate_title) + " " + activity.getString(R.string.app_name));
        builder.setMessage(activity.getString(R.string.rate_msg));
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back acts like "later"; the other keys reach the dialog and its buttons.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    subFunctionRateLater(0);
                    return true;
                }
                return false;
            }
        });
        builder.setPositiveButton(activity.getString(R.string.rate_title), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Passing true marks rateResume so the caller can tell the store was opened.
                subFunctionRate(true);
            }
        });
        builder.setNeutralButton(activity.getString(R.string.later), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                subFunctionRateLater(0);
            }
        });
        builder.setNegativeButton(activity.getString(R.string.never), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                subFunctionRateNever();
            }
        });
        builder.create().show();
    }

    public void subFunctionRate(boolean value) {
        rateResume=value;
        SavedSettingsClass savedSettingsClass=new SavedSettingsClass(activity);
        // Counter 5 still passes the count test in checkRate, but the true flag set next keeps the
        // prompt from returning.
        savedSettingsClass.setRateNumber(5);
        savedSettingsClass.setRate(true);
        try {
            // Tries the store app's market scheme first; if starting it throws, the web store page
            // opens instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.sybelor.rapid")));
        } catch (Exception e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.sybelor.rapid")));
        }
    }

    /**
     * Both callers pass 0, so postponing restarts the count from zero.
     */
    private void subFunctionRateLater(Integer number) {
        SavedSettingsClass savedSettingsClass=new SavedSettingsClass(activity);
        savedSettingsClass.setRate(false);
        savedSettingsClass.setRateNumber(number);
    }

    /**
     * Only the flag is set; the counter keeps its value.
     */
    private void subFunctionRateNever() {
        SavedSettingsClass savedSettingsClass=new SavedSettingsClass(activity);
        savedSettingsClass.setRate(true);
    }
}

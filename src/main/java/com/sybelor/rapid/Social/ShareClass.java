/*
 * Prompts the user to share the app once a stored counter is above 4 and sharing is not recorded,
 * and records the choice through SavedSettingsClass. Share stores counter 5 and flag true, then
 * opens a system chooser with a plain-text message. Later or Back clears the flag and resets the
 * counter to 0. Never sets only the flag. Nothing in this class increases the counter.
 */
package com.sybelor.rapid.Social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.sybelor.rapid.R;

public class ShareClass {
    Activity activity;
    /**
     * Set only by subFunctionShare; public so the owning activity can read it.
     */
    public boolean shareResume;
    SavedSettingsClass savedSettingsClass;

    public ShareClass(Activity activity){
        this.activity=activity;
        shareResume=false;
        savedSettingsClass=new SavedSettingsClass(activity);
    }

    /**
     * Returns true only when the counter is above 4 and the flag is already set; otherwise returns
     * false, including when it shows the dialog.
     */
    public boolean checkSocialSharing(){
        Integer socialSharingNumber=savedSettingsClass.getSocialSharingNumber();
        Boolean result=false;
        // For example, counter 7 with flag false shows the dialog and returns false, counter 7
        // with flag true returns true, and counter 3 returns false.
        if(socialSharingNumber>4){
            if(savedSettingsClass.getSocialSharing()==false){
                // The dialog runs on a fresh instance, so its buttons set shareResume on that
                // instance rather than on this one.
                ShareClass shareClass=new ShareClass(activity);
                shareClass.share();
                result=false;
            }else{
                result=true;
            }
        }else{
            result=false;
        }
        return result;
    }

    public void share() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.share_title) + " " + activity.getString(R.string.app_name));
        builder.setMessage(activity.getString(R.string.share_msg));
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back acts like "later"; the other keys reach the dialog and its buttons.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    subFunctionShareLater(0);
                    return true;
                }
                return false;
            }
        });
        builder.setPositiveButton(activity.getString(R.string.share_title), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Passing true marks shareResume so the caller can tell the chooser was opened.
                subFunctionShare(true);
            }
        });
        builder.setNeutralButton(activity.getString(R.string.later), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                subFunctionShareLater(0);
            }
        });
        builder.setNegativeButton(activity.getString(R.string.never), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                subFunctionShareNever();
            }
        });
        builder.create().show();
    }

    public void subFunctionShare(boolean value) {
        shareResume=value;
        SavedSettingsClass savedSettingsClass=new SavedSettingsClass(activity);
        // Counter 5 with flag true makes later checkSocialSharing calls return true without
        // prompting.
        savedSettingsClass.setSocialSharingNumber(5);
        savedSettingsClass.setSocialSharing(true);
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The message is two string resources joined by a single space.
        sharingIntent.putExtra(Intent.EXTRA_TEXT,
                activity.getString(R.string.share_send_txt) + " " + activity.getString(R.string.share_url));
        // Wrapping in a chooser lets the user pick the target app each time.
        activity.startActivity(Intent.createChooser(sharingIntent, activity.getString(R.string.share_title)));
    }

    /**
     * Both callers pass 0, so postponing restarts the count from zero.
     */
    private void subFunctionShareLater(Integer number) {
        SavedSettingsClass savedSettingsClass=new SavedSettingsClass(activity);
        savedSettingsClass.setSocialSharing(false);
        savedSettingsClass.setSocialSharingNumber(number);
    }

    /**
     * Leaves the counter as is, so if it is already above 4, checkSocialSharing returns true from
     * then on.
     */
    private void subFunctionShareNever() {
        SavedSettingsClass savedSettingsClass=new SavedSettingsClass(activity);
        savedSettingsClass.setSocialSharing(true);
    }
}

/*
 * Watches notifications posted on the device and removes clearable ones from the Chrome package
 * whose title or text contains "Facebook". Unless the mainActivityOpened flag is set, it reposts
 * the text as this app's own notification. A broadcast receiver, registered in onCreate and
 * removed in onDestroy, sets that flag from the boolean extra of each
 * com.sybelor.rapid.NOTIFICATION broadcast, so the repost decision follows the last broadcast
 * received. A repost keeps the original notification id, and tapping it opens MainActivity.
 */
package com.sybelor.rapid.Notifications;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import com.sybelor.rapid.MainActivity;
import com.sybelor.rapid.R;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class NLService extends NotificationListenerService {
    /**
     * Kept in a field so onDestroy unregisters the same instance that onCreate registered.
     */
    private NotificationReceiver nReceiver;
    /**
     * Starts false, so matched notifications are reposted until a broadcast reports the main
     * screen open; only the receiver's onReceive changes it through setMainActivityState.
     */
    boolean mainActivityOpened = false;

    @Override
    public void onCreate()
    {
        super.onCreate();
        nReceiver = new NotificationReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sybelor.rapid.NOTIFICATION");
        // Registered at runtime, so broadcasts reach the flag only while the service exists.
        registerReceiver(nReceiver, filter);
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(nReceiver);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Notifications without ticker text are ignored entirely, even when they come from Chrome.
        if(sbn.getNotification().tickerText!=null){
            // Empty defaults keep the contains checks below from seeing null when an extra is
            // absent.
            String notiTitle="";
            String notiText="";
            if(sbn.getNotification().extras.getCharSequence("android.title")!=null) {
                notiTitle = sbn.getNotification().extras.getCharSequence("android.title").toString();
            }
            if(sbn.getNotification().extras.getCharSequence("android.text")!=null) {
                // With no text extra nothing is cancelled or reposted, even if the title mentions
                // Facebook.
                notiText =sbn.getNotification().extras.getCharSequence("android.text").toString();
                if(sbn.getPackageName().equals("com.android.chrome")) {
                    // The match is a case-sensitive substring test on either field, so "facebook"
                    // in lower case does not match.
                    if ((notiTitle.contains("Facebook") || notiText.contains("Facebook")) && sbn.isClearable()) {
                        // From Lollipop on, the notification is cancelled by its key; older
                        // releases cancel by package, tag and id.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            cancelNotification(sbn.getKey());
                        } else {
                            cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
                        }
                        // The original is cancelled either way; only the repost depends on the
                        // flag.
                        if(!mainActivityOpened) {
                            if(notiText.contains("Facebook")){
                                // Only the exact "Facebook\n" sequence is removed; "Facebook\nNew
                                // message" becomes "New message", but "Facebook: hi" stays
                                // unchanged.
                                notiText=notiText.replace("Facebook\n","");
                            }
                            // Reusing the source id means a later match with the same id replaces
                            // the earlier repost.
                            createNoti(sbn.getId(),notiText);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    private void createNoti(int id,String text){
        Intent resultIntent = new Intent(this, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every repost share one PendingIntent for
        // MainActivity.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder=null;

        // Before Lollipop the launcher icon is used; later releases get the silhouette icon tinted
        // with an accent colour.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentText(text);
        }else{
            mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_silhouette)
                    .setColor(Color.parseColor("#5374d6"))
                    .setContentTitle(getString(R.string.app_name))
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentText(text);
        }
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(id, mBuilder.build());

    }
    public void setMainActivityState(boolean opened){
        mainActivityOpened=opened;
    }

    class NotificationReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra counts as closed and re-enables reposting.
            boolean opened=intent.getBooleanExtra("notification_event", false);
            setMainActivityState(opened);
        }
    }
}

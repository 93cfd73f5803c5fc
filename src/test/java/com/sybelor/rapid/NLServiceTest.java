/*
 * Checks NLService, which picks up Chrome notifications about Facebook, reposts them under the app
 * and cancels the originals. Each case posts a fake active notification and passes it to
 * onNotificationPosted. It then counts both the notifications still active and those the app
 * itself posted.
 */
package com.sybelor.rapid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.sybelor.rapid.Notifications.NLService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NLServiceTest {

    NLService service;
    ShadowNotificationManager notifications;

    @Before
    public void start() {
        service = Robolectric.buildService(NLService.class).create().get();
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Returns how many notifications remain active after the service has handled the newest one; 0
     * means the service removed it.
     */
    int post(String packageName, int id, String title, String text) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication())
                .setTicker(title).setContentTitle(title).setContentText(text).build();
        shadowOf(service).addActiveNotification(packageName, id, notification);
        StatusBarNotification[] active = service.getActiveNotifications();
        service.onNotificationPosted(active[active.length - 1]);
        return service.getActiveNotifications().length;
    }

    @Test
    public void chromeNotificationIsRelayedUnderTheApp() {
        // The first line repeating the site name is dropped from the text, the title becomes the
        // app name and the id 7 is kept; a tap on it opens MainActivity.
        assertEquals(0, post("com.android.chrome", 7, "Facebook", "Facebook\nAna sent you a message"));
        Notification relayed = notifications.getNotification(7);
        assertEquals("Ana sent you a message", relayed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Rapid", relayed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(relayed.contentIntent).getSavedIntent().getComponent().getClassName());

        // Other apps and other sites are left alone
        assertEquals(1, post("com.android.chrome", 8, "News", "Headline"));
        // The Chrome notification with another title stayed, leaving 1 active; a mail app's
        // notification stays too, making 2, and only the first one was ever reposted.
        assertEquals(2, post("com.example.mail", 9, "Facebook", "Facebook\nHi"));
        assertEquals(1, notifications.size());
    }

    @Test
    public void notRelayedWhileTheMainWindowIsInFront() {
        // With the main window in front, the Chrome notification is still removed but nothing is
        // reposted.
        MainActivityTest.launch();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, post("com.android.chrome", 7, "Facebook", "Facebook\nHi"));
        assertNull(notifications.getNotification(7));
    }
}

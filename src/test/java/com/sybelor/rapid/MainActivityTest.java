package com.sybelor.rapid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsTabsAndLoadsHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals(6, activity.tabLayout.getTabCount());
        assertEquals("https://m.facebook.com/home.php", shadowOf(activity.webViewFragment.wbPrincipal).getLastLoadedUrl());
    }
}

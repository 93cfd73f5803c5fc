/*
 * Stand-in for the AdMob SDK's AdRequest (play-services-ads is not served here, and an ad service
 * is not rebuilt). It takes the test devices that the app names; no ad is ever requested.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    private AdRequest() {
    }

    public static final class Builder {

        /**
         * Drops the id here; the SDK's Builder records it.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

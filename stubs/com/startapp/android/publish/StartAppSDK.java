// Stand-in for StartApp's StartAppSDK (not rebuilt here; there is no ad server).
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {
    /**
     * Does nothing; StartApp initializes its SDK.
     */
    public static void init(Context context, String appId, boolean returnAdsEnabled) {
    }

    public static void enableReturnAds(boolean enabled) {
    }
}

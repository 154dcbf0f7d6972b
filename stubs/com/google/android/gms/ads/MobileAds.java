// Stand-in for AdMob's MobileAds (not rebuilt here; there is no ad server).
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing; AdMob initializes its SDK here.
     */
    public static void initialize(Context context, String appId) {
    }
}

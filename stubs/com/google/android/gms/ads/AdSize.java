// Stand-in for AdMob's AdSize (not rebuilt here; there is no ad server).
package com.google.android.gms.ads;

public class AdSize {
    /**
     * Holds no width or height, unlike AdMob's.
     */
    public static final AdSize SMART_BANNER = new AdSize();
}

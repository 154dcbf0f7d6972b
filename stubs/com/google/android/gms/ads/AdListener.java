// Stand-in for AdMob's AdListener (not rebuilt here; there is no ad server).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}

/*
 * Gives the home screen's order of banner ad networks, read from an integer array resource on each
 * call.
 */
package com.talvito.news.kuwait.network;

import android.content.Context;

import com.talvito.news.kuwait.R;

public class RemoteAdType {
    /** Returns the order of banner ad networks to try (2 AdMob, 4 MoPub, 1 StartApp). */
    public static int[] getAdTypeForHomeScreen(Context context) {
        return context.getResources().getIntArray(R.array.ad_types_home_screen);
    }
}

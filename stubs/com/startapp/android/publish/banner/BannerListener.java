// Stand-in for StartApp's BannerListener (not rebuilt here; there is no ad server).
package com.startapp.android.publish.banner;

import android.view.View;

public interface BannerListener {
    void onReceiveAd(View banner);
    void onFailedToReceiveAd(View banner);
    void onClick(View banner);
}

// Stand-in for StartApp's Banner3D (not rebuilt here; there is no ad server).
package com.startapp.android.publish.banner.banner3d;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.startapp.android.publish.banner.BannerListener;

public class Banner3D extends TextView {
    public Banner3D(Context context) {
        super(context);
        setText("Ad");
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
        setPadding(24, 12, 24, 12);
    }

    /**
     * Ignores the listener, so no callback fires, unlike StartApp.
     */
    public void setBannerListener(BannerListener listener) {
    }
}

// Stand-in for Google Mobile Ads' UnifiedNativeAdView: a FrameLayout holding a native ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.widget.FrameLayout;

public class UnifiedNativeAdView extends FrameLayout {
    private UnifiedNativeAd ad;

    public UnifiedNativeAdView(Context context) {
        super(context);
    }

    public void setNativeAd(UnifiedNativeAd ad) {
        this.ad = ad;
    }

    public void destroy() {
        ad = null;
    }
}

/*
 * Builds an AdLoader for the native ad unit that reports back to this class. Each delivered ad
 * goes into a new UnifiedNativeAdView, which is added to both the wrapper and adViews, so repeated
 * loads stack views rather than replace them. loadStartedAt is only held here for callers to set
 * and read.
 */
package org.galvovel.core.activity.ads;

import android.view.ViewGroup;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import net.pellafen.flashvpn.activity.R;

import org.galvovel.core.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The native ad: each loaded ad is shown in its own view in the wrapper.
 */
public class NativeAdManager implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
    private final MainActivity activity;
    private final ViewGroup wrapper;
    public final AdLoader adLoader;
    public final List<UnifiedNativeAdView> adViews = new ArrayList<>();
    public long loadStartedAt;

    public NativeAdManager(MainActivity activity, ViewGroup wrapper) {
        this.activity = activity;
        this.wrapper = wrapper;
        adLoader = new AdLoader.Builder(activity, activity.getString(R.string.admob_native))
                .forUnifiedNativeAd(this).build();
    }

    @Override
    public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
        UnifiedNativeAdView view = new UnifiedNativeAdView(activity);
        view.setNativeAd(ad);
        wrapper.addView(view);
        adViews.add(view);
    }
}

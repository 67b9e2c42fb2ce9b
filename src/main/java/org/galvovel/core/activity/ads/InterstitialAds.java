/*
 * Builds two interstitial ads from two unit ids, both reporting to this one listener, and load
 * requests both at once. loading is true from the call to load until either ad finishes loading.
 * loaded then stays true, and a later load by the other ad only sets the same flags again, so the
 * flags can't tell which ad is ready.
 */
package org.galvovel.core.activity.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import net.pellafen.flashvpn.activity.R;

import org.galvovel.core.activity.MainActivity;

/**
 * Two interstitial ads, the second a fallback for the first; loaded when either is ready.
 */
public class InterstitialAds extends AdListener {
    public final InterstitialAd firstAd;
    public final InterstitialAd secondAd;
    public boolean loading;
    public boolean loaded;

    public InterstitialAds(MainActivity activity) {
        firstAd = create(activity, R.string.admob_interstitial_1);
        secondAd = create(activity, R.string.admob_interstitial_2);
    }

    private InterstitialAd create(MainActivity activity, int unitId) {
        InterstitialAd ad = new InterstitialAd(activity);
        ad.setAdUnitId(activity.getString(unitId));
        ad.setAdListener(this);
        return ad;
    }

    public void load() {
        loading = true;
        firstAd.loadAd(new AdRequest.Builder().build());
        secondAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onAdLoaded() {
        loaded = true;
        loading = false;
    }
}

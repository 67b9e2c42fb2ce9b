package org.galvovel.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.billingclient.api.Purchase;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.sun.net.httpserver.HttpServer;

import net.pellafen.flashvpn.activity.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import standin.Host;

public class AccountTest extends AppTestBase {
    /** Taps sign-in and answers the sign-in Intent, with an account or, with null, cancelled. */
    private static void signIn(MainActivity a, String name, String photoUrl) {
        a.findViewById(R.id.signInBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", request.intent.getAction());
        Intent answer = new Intent();
        if (name != null) {
            String claims = "{\"sub\":\"42\",\"email\":\"ann@example.org\",\"name\":\"" + name + "\"}";
            answer.putExtra("idToken", "e30." + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".");
            answer.putExtra("photoUrl", photoUrl);
        }
        shadowOf(a).receiveResult(request.intent, name == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
    }

    private static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void signInShowsTheAccountWithItsPhotoAndSignOutBringsTheButtonBack() throws Exception {
        HttpServer photos = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_header.png"));
        photos.createContext("/ann.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        photos.start();
        MainActivity a = startConnectPanel();
        ImageView photo = a.findViewById(R.id.header_icon2);
        Drawable before = photo.getDrawable();
        signIn(a, "Ann Example", "http://127.0.0.1:" + photos.getAddress().getPort() + "/ann.png");
        until(() -> visible(a, R.id.header_logout_wrapper));
        // Glide replaces the layout's icon with the served photo, fitted to the view's 64dp.
        until(() -> photo.getDrawable() instanceof BitmapDrawable && photo.getDrawable() != before);
        assertEquals(64, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        photos.stop(0);
        assertEquals("Ann Example", text(a, R.id.headerUsernameTxt));
        assertEquals(a.getString(R.string.vip_status_free), text(a, R.id.headerVipStatusTxt));
        assertFalse(visible(a, R.id.header_login_wrapper));
        assertTrue(settings.getUser().isGoogleSignedIn());

        a.findViewById(R.id.signOutTxt).performClick();
        assertTrue(visible(a, R.id.header_login_wrapper));
        assertFalse(settings.getUser().isGoogleSignedIn());
    }

    @Test
    public void cancelledSignInSaysItFailed() throws Exception {
        MainActivity a = startConnectPanel();
        signIn(a, null, null);
        assertEquals(a.getString(R.string.google_sign_in_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(visible(a, R.id.header_login_wrapper));
    }

    @Test
    public void reportedPurchaseMakesTheUserVipWithoutAdsAndItsTokenCountsOnce() throws Exception {
        MainActivity a = startConnectPanel();
        a.findViewById(R.id.btnPurchase).performClick();
        idle();
        assertEquals(a.getString(R.string.vip_status_free), text(a, R.id.vipStatusTxt));

        a.stateMonitor.billingClient.reportPurchase(new Purchase("order-1", "vip_month", "token-1"));
        until(() -> text(a, R.id.vipStatusTxt).equals(a.getString(R.string.vip_status_vip)));
        assertTrue(text(a, R.id.vipTimerTxt).matches(".*7\\d\\d:\\d\\d:\\d\\d"));
        MainActivity vip = (MainActivity) Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals(0, ((ViewGroup) vip.findViewById(R.id.top_ad_wrapper)).getChildCount());
        assertEquals(0, ((ViewGroup) vip.findViewById(R.id.ad_wrapper)).getChildCount());
        assertFalse(vip.interstitialAds.loaded);

        a.stateMonitor.billingClient.reportPurchase(new Purchase("order-2", "vip_month", "token-1"));
        until(() -> a.getString(R.string.payment_fail).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void freeUserGetsBannerNativeAdAndInterstitialOnConnect() throws Exception {
        MainActivity a = startConnectPanel();
        assertTrue(((ViewGroup) a.findViewById(R.id.top_ad_wrapper)).getChildAt(0) instanceof AdView);
        assertTrue(((ViewGroup) a.findViewById(R.id.ad_wrapper)).getChildAt(0) instanceof UnifiedNativeAdView);
        assertTrue(a.interstitialAds.loaded);
        connect(a, "us1");
        assertFalse(a.interstitialAds.loaded);
    }
}

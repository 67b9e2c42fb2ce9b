package org.galvovel.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import net.pellafen.flashvpn.activity.R;

import org.galvovel.core.model.UserVo;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {
    @Test
    public void launcherShowsMainLayoutWithActionBarAndDrawer() throws Exception {
        MainActivity a = startApp();
        assertTrue(a.getSupportActionBar().isShowing());
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawerLayout);
        View list = a.findViewById(R.id.left_drawer);
        assertEquals(View.VISIBLE, drawer.getVisibility());
        assertFalse(drawer.isDrawerOpen(list));
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(list));
        a.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(list));
        assertFalse(a.isFinishing());
    }

    /** Draws frames, as the device would, until the drawer's slide has settled. */
    private static void settle(View drawer) {
        View view = drawer.getRootView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            view.draw(canvas);
            idle();
        }
    }

    @Test
    public void startUpGoesFromSplashThroughCheckingToConnectPanelShowingContinueOnce() throws Exception {
        startApp();
        MainActivity a = (MainActivity) standin.Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertTrue(a.splashWrapper.isShown());
        until(() -> a.checkingWrapper.isShown());
        until(() -> a.checkingContinueWrapper.isShown());
        assertEquals(a.getString(R.string.vip_status_free), text(a, R.id.vipStatusTxt));
        a.checkingContinueButton.performClick();
        assertTrue(a.connectWrapper.isShown());
        a.finishChecking();
        assertTrue(a.connectWrapper.isShown());
        assertFalse(a.checkingContinueWrapper.isShown());
    }

    @Test
    public void vipCountdownFetchesTheStateAgainAtZero() throws Exception {
        MainActivity a = startConnectPanel();
        UserVo user = settings.getUser();
        user.vipLevel = 1;
        user.vipExpireTime = System.currentTimeMillis() + 2500;
        a.updateVipStatus(user);
        idle();
        assertEquals(a.getString(R.string.vip_status_vip), text(a, R.id.vipStatusTxt));
        assertTrue(text(a, R.id.vipTimerTxt).matches(".*00:00:0[12]"));
        until(() -> text(a, R.id.vipStatusTxt).equals(a.getString(R.string.vip_status_free)));
        assertEquals(a.getString(R.string.vip_timer_free), text(a, R.id.vipTimerTxt));
    }

    @Test
    public void drawerVersionRowOffersUpgradeOnlyWhenNewer() throws Exception {
        MainActivity a = startConnectPanel();
        ListView list = (ListView) a.findViewById(R.id.left_drawer);
        list.performItemClick(null, 1, 1);
        click(dialog(R.string.new_version_title), AlertDialog.BUTTON_POSITIVE);
        Intent open = nextStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(data.getJSONObject("version").getString("url"), open.getDataString());

        data.getJSONObject("version").put("versionCode", 1);
        a.fetchLocations(false);
        until(() -> !a.drawerAdapter.hasNewVersion());
        list.performItemClick(null, 1, 1);
        assertEquals(a.getString(R.string.version_up_to_date), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateAndShareRowsDoWhatTheirDialogsSay() throws Exception {
        MainActivity a = startConnectPanel();
        ListView list = (ListView) a.findViewById(R.id.left_drawer);
        list.performItemClick(null, 2, 2);
        click(dialog(R.string.rate_title), AlertDialog.BUTTON_POSITIVE);
        assertTrue(nextStarted().getDataString().startsWith("market://details?id="));
        assertTrue(settings.preferences.getBoolean("KEY_RATED", false));

        list.performItemClick(null, 3, 3);
        click(dialog(R.string.share_to_friend), AlertDialog.BUTTON_POSITIVE);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.share_content), send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(settings.preferences.getBoolean("KEY_SHARED", false));
    }

    @Test
    public void smartRouteRowAndFifthStartDialogSwitchIt() throws Exception {
        MainActivity a = startConnectPanel();
        TextView status = (TextView) a.findViewById(R.id.smartRouteStatus);
        a.findViewById(R.id.smartRouteWrapper).performClick();
        assertEquals(a.getString(R.string.smart_route_on), status.getText().toString());
        assertEquals(a.getResources().getColor(R.color.main_smart_proxy_on), status.getCurrentTextColor());
        a.findViewById(R.id.smartRouteWrapper).performClick();
        assertEquals(a.getString(R.string.smart_route_off), status.getText().toString());
        assertFalse(settings.isSmartRouteOn());

        settings.preferences.edit().putInt("KEY_RUN_COUNT", 4).putBoolean("KEY_RATED", true).commit();
        startApp();
        click(dialog(R.string.smart_route), AlertDialog.BUTTON_POSITIVE);
        assertTrue(settings.isSmartRouteOn());
    }

    @Test
    public void vendorDialogOpensVendorScreenOrSaysItIsMissing() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        startApp();
        AlertDialog vendor = dialog(R.string.hua_wei_alert_title);
        click(vendor, AlertDialog.BUTTON_POSITIVE);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.battery_save_error), ShadowToast.getTextOfLatestToast());
        ((CheckBox) ((android.view.ViewGroup) shadowOf(vendor).getView()).getChildAt(0)).performClick();
        assertTrue(settings.preferences.getBoolean("KEY_HUA_WEI_ALERT_SKIP", false));
    }

    @Test
    public void batteryDialogOpensOptimizationSettings() throws Exception {
        startApp();
        AlertDialog battery = dialog(R.string.battery_save_title);
        assertTrue(shadowOf(battery).getMessage().toString().startsWith("To keep Flash VPN connected"));
        click(battery, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextStarted().getAction());
        ((CheckBox) ((android.view.ViewGroup) shadowOf(battery).getView()).getChildAt(0)).performClick();
        assertTrue(settings.preferences.getBoolean("KEY_BATTERY_SAVE_SKIP", false));
    }
}

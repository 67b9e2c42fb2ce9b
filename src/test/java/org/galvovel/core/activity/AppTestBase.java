package org.galvovel.core.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import net.pellafen.flashvpn.activity.R;

import org.galvovel.core.model.AppSettings;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.net.ServerSocket;

import standin.BackendServer;
import standin.GatewayServer;
import standin.Host;
import standin.ShadowVpnBuilder;

/**
 * The backend and gateway stand-ins on free ports, and the app started against them as its host
 * starts it. The locations' gateways point at this gateway; ":7444" becomes a closed port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer backend;
    protected GatewayServer gateway;
    protected JSONObject data;
    protected AppSettings settings;
    protected int closedPort;

    @Before
    public void startStandIns() throws Exception {
        ShadowVpnBuilder.reset();
        data = BackendServer.loadData("backend.json");
        gateway = new GatewayServer(0, BackendServer.loadData("gateway.json"), (u, p) -> backend.checkUser(u, p));
        gateway.start();
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        JSONArray locations = data.getJSONArray("locations");
        for (int i = 0; i < locations.length(); i++) {
            JSONObject l = locations.getJSONObject(i);
            l.put("server", l.getString("server").replace(":7443", ":" + gateway.getPort())
                    .replace(":7444", ":" + closedPort));
        }
        backend = new BackendServer(0, data);
        backend.start();
        settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.preferences.edit().putString("KEY_SERVER_URL", "http://127.0.0.1:" + backend.getPort()).commit();
        Host.bindStateService();
    }

    @After
    public void stopStandIns() throws Exception {
        Host.stateService.disconnect();
        backend.close();
        gateway.close();
    }

    /** First start: registration, then MainActivity up to its checking panel's end. */
    protected MainActivity startApp() throws Exception {
        Activity main = Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        if (main.isFinishing()) {
            Activity register = Host.startNextActivity();
            until(register::isFinishing);
            main = Host.startNextActivity();
        }
        MainActivity activity = (MainActivity) main;
        until(() -> (activity.checkingContinueWrapper.isShown() || activity.connectWrapper.isShown())
                && activity.mainWrapper.isShown());
        return activity;
    }

    /** startApp, then on to the connect panel. */
    protected MainActivity startConnectPanel() throws Exception {
        MainActivity activity = startApp();
        View next = activity.findViewById(R.id.btnCheckingContinue);
        if (next.isShown()) {
            next.performClick();
        }
        return activity;
    }

    protected static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        if (!Host.until(condition, 20000)) {
            throw new AssertionError("timed out");
        }
    }

    /** Clicks the dialog's button, whose click is posted to the main looper. */
    protected static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps connect on that location, granting the VPN permission when the app asks for it. */
    protected static MainActivity connect(MainActivity a, String locationId) {
        AppSettings.getInstance(a).setSelectedLocation(locationId, null);
        a.findViewById(R.id.btnConnectCommon).performClick();
        if (!text(a, R.id.textStatus).equals(a.getString(R.string.vpn_connecting))) {
            ShadowActivity.IntentForResult prepare = shadowOf(a).getNextStartedActivityForResult();
            org.junit.Assert.assertEquals(103, prepare.requestCode);
            ShadowVpnService.setPrepareResult(null);
            shadowOf(a).receiveResult(prepare.intent, Activity.RESULT_OK, null);
        }
        org.junit.Assert.assertEquals(a.getString(R.string.vpn_connecting), text(a, R.id.textStatus));
        return a;
    }

    /** The shown dialog with that title. */
    protected static AlertDialog dialog(int title) {
        String text = RuntimeEnvironment.getApplication().getString(title);
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getTitle().toString().startsWith(text)) {
                return (AlertDialog) d;
            }
        }
        throw new AssertionError("no dialog " + text);
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}

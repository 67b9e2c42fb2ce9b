/*
 * Turns a start intent into a tunnel attempt. On creation it binds VpnStateService, and an intent
 * that arrives before the binding completes waits in pending until onServiceConnected handles it.
 * handle reads the credentials and the gateway list, resets both counters and calls connect, which
 * builds a VpnProfile for the current gateway and starts a TcpConnection with it. The public state
 * methods share one monitor with handle, so retry and fallback counting never interleave.
 */
package org.galvovel.core.logic;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.IBinder;

import net.pellafen.flashvpn.data.VpnProfile;
import net.pellafen.flashvpn.logic.TcpConnection;

import java.util.Collections;

import settings.VpnConfig;

/**
 * Runs the tunnel to the chosen location: one TcpConnection at a time, to the location's gateways
 * in their order, and reports every state to VpnStateService.
 */
public class CharonVpnService extends VpnService implements ServiceConnection {
    public static final String KEY_START_ONLY = "KEY_START_ONLY";
    public static final String KEY_FAKE_MODE = "KEY_FAKE_MODE";
    public static final String KEY_NAME = "KEY_NAME";
    public static final String KEY_SERVERS = "KEY_SERVERS";
    public static final String KEY_USERNAME = "KEY_USERNAME";
    public static final String KEY_PASSWORD = "KEY_PASSWORD";
    public static final String KEY_SMART_ROUTE = "KEY_SMART_ROUTE";
    private static final int MAX_RECONNECTS = 3;

    private VpnStateService stateService;
    private Intent pending;
    private String name;
    private String username;
    private String password;
    private boolean smartRoute;
    private String[] gateways;
    private int gatewayIndex;
    private int reconnects;
    private long lastConnectionTime;

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, VpnStateService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        unbindService(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (stateService == null) {
            // Only the last intent received before binding is kept; an earlier one is overwritten.
            pending = intent;
        } else {
            handle(intent);
        }
        // Not sticky, so after the process is killed the system does not restart this service.
        return START_NOT_STICKY;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        stateService = ((VpnStateService.LocalBinder) binder).getService();
        if (pending != null) {
            handle(pending);
            pending = null;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        stateService = null;
    }

    private synchronized void handle(Intent intent) {
        // A null intent, or one with KEY_START_ONLY, only brings the service up and leaves the
        // state untouched.
        if (intent == null || intent.getBooleanExtra(KEY_START_ONLY, false)) {
            return;
        }
        if (intent.getBooleanExtra(KEY_FAKE_MODE, false)) {
            // Fake mode reports a null profile and goes straight to CONNECTED without opening any
            // connection.
            stateService.startConnection(null, false);
            setState(VpnStateService.State.CONNECTED);
            return;
        }
        name = intent.getStringExtra(KEY_NAME);
        username = intent.getStringExtra(KEY_USERNAME);
        password = intent.getStringExtra(KEY_PASSWORD);
        smartRoute = intent.getBooleanExtra(KEY_SMART_ROUTE, false);
        // For example, " a:1  b:2 " splits into [a:1, b:2]; the trim stops a leading space from
        // producing an empty first entry.
        gateways = intent.getStringExtra(KEY_SERVERS).trim().split("\\s+");
        gatewayIndex = 0;
        reconnects = 0;
        connect();
    }

    private void connect() {
        String gateway = gateways[gatewayIndex];
        int colon = gateway.lastIndexOf(':');
        // The port follows the last colon, so "h:8443" gives host h and port 8443; a port that is
        // not a number throws NumberFormatException.
        VpnProfile profile = new VpnProfile(name, gateway.substring(0, colon),
                Integer.parseInt(gateway.substring(colon + 1)), username, password);
        stateService.startConnection(profile, smartRoute);
        new TcpConnection(this, profile, new VpnConfig(false, false, Collections.emptySet())).start();
    }

    public synchronized void setState(VpnStateService.State state) {
        if (state == VpnStateService.State.CONNECTED) {
            // A successful connection restores the full reconnect allowance.
            reconnects = 0;
        }
        stateService.setState(state);
    }

    public void setLastConnectionTime(long time) {
        lastConnectionTime = time;
    }

    /** The tunnel dropped without the user: connect again, up to MAX_RECONNECTS times in a row. */
    public synchronized void tryReconnectTcp() {
        // Reconnects stay on the current gateway. Because of the post-increment, drops one to
        // three (counts 0, 1 and 2) reconnect, and the fourth drop in a row ends in GENERIC_ERROR.
        if (reconnects++ < MAX_RECONNECTS) {
            connect();
        } else {
            setErrorDisconnect(VpnStateService.ErrorState.GENERIC_ERROR, true);
        }
    }

    /** That gateway was unreachable: try the location's next one, else end in that error. */
    public synchronized void tryFallbackGateway(VpnStateService.ErrorState error) {
        // Only this method advances gatewayIndex. With two gateways, the first failure tries index
        // 1 and the second ends in the given error.
        if (++gatewayIndex < gateways.length) {
            connect();
        } else {
            setErrorDisconnect(error, true);
        }
    }

    public synchronized void setErrorDisconnect(VpnStateService.ErrorState error, boolean disable) {
        stateService.setError(error, disable);
    }
}

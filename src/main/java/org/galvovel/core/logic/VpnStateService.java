/*
 * Keeps the state, the error and the profile in volatile fields so that any thread can report
 * through startConnection, setState and setError. Every change is then posted to the main looper,
 * where registered listeners are told and the notification is redrawn. Clients reach the same
 * instance through LocalBinder. The notification appears only after a start intent with
 * INIT_SHOW_NOTIFY.
 */
package org.galvovel.core.logic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import net.pellafen.flashvpn.activity.R;
import net.pellafen.flashvpn.data.VpnProfile;
import net.pellafen.flashvpn.logic.TcpConnection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the VPN's state for the screens, which bind to it and listen; CharonVpnService reports to
 * it. Listeners are called on the main thread.
 */
public class VpnStateService extends Service {
    public static final String INIT_SHOW_NOTIFY = "INIT_SHOW_NOTIFY";

    public enum State { DISABLED, CONNECTING, CONNECTED, DISCONNECTING }

    public enum ErrorState { NO_ERROR, VIP_EXPIRED, GENERIC_ERROR, UNREACHABLE }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final List<VpnStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile State state = State.DISABLED;
    private volatile ErrorState errorState = ErrorState.NO_ERROR;
    private volatile VpnProfile profile;
    private volatile boolean usingSmartRoute;
    private boolean showNotify;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra(INIT_SHOW_NOTIFY, false)) {
            showNotify = true;
            updateNotification();
        }
        // Sticky, so the system recreates the service after it is killed, possibly with a null
        // intent, which the check above allows for.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerListener(VpnStateListener listener) {
        // Registering a listener twice is ignored. Notification iterates a copy-on-write snapshot,
        // so listeners may unregister while being told.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public State getState() {
        return state;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    public boolean isUsingSmartRoute() {
        return usingSmartRoute;
    }

    public void clearVipExpiredState() {
        // Only VIP_EXPIRED is cleared here; any other error stays until startConnection resets it.
        if (errorState == ErrorState.VIP_EXPIRED) {
            errorState = ErrorState.NO_ERROR;
        }
    }

    /** Ends the running tunnel, which then reports DISABLED; without one, only the state ends. */
    public void disconnect() {
        // The volatile profile is read once, so the null check and the use see the same object.
        VpnProfile p = profile;
        TcpConnection connection = p == null ? null : p.getTcpConnection();
        if (connection != null && connection.isAlive()) {
            setState(State.DISCONNECTING);
            connection.stopConnection(true);
        } else if (state != State.DISABLED) {
            setState(State.DISABLED);
        }
    }

    /** A new connection attempt with this profile: CONNECTING, and the last error is cleared. */
    void startConnection(VpnProfile profile, boolean smartRoute) {
        this.profile = profile;
        usingSmartRoute = smartRoute;
        errorState = ErrorState.NO_ERROR;
        setState(State.CONNECTING);
    }

    void setState(State state) {
        this.state = state;
        // Listeners read the fields when the post runs, so two quick changes can both notify with
        // the later state.
        handler.post(this::notifyListeners);
    }

    void setError(ErrorState error, boolean disable) {
        errorState = error;
        // With disable false, the current state is posted again unchanged, which still tells
        // listeners about the new error.
        setState(disable ? State.DISABLED : state);
    }

    private void notifyListeners() {
        for (VpnStateListener listener : listeners) {
            listener.stateChanged();
        }
        updateNotification();
    }

    private void updateNotification() {
        if (!showNotify) {
            return;
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel("vpn_state",
                    getString(R.string.vpn_notify_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "vpn_state");
        } else {
            builder = new Notification.Builder(this);
        }
        // Indexed by State.ordinal(), so the order here must match the enum: DISABLED, CONNECTING,
        // CONNECTED, DISCONNECTING.
        int[] texts = {R.string.vpn_idle, R.string.vpn_connecting, R.string.vpn_connected, R.string.vpn_disconnecting};
        builder.setSmallIcon(R.drawable.ic_notify).setContentTitle(getString(R.string.vpn_notify_title))
                .setContentText(getString(errorState == ErrorState.NO_ERROR ? texts[state.ordinal()] : R.string.vpn_error));
        nm.notify(1, builder.build());
    }
}

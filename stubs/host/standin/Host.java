/*
 * The host's part when the app runs under Robolectric, which does not do it by itself: it creates
 * the services that the app starts or binds, starts the activities that the app starts, and runs
 * the main looper in step with the clock.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.galvovel.core.logic.CharonVpnService;
import org.galvovel.core.logic.VpnStateService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class Host {
    public static VpnStateService stateService;
    public static CharonVpnService vpnService;
    private static int startId;

    /** Creates VpnStateService, so that the app's bindService reaches it. */
    public static VpnStateService bindStateService() {
        Application app = RuntimeEnvironment.getApplication();
        stateService = Robolectric.setupService(VpnStateService.class);
        vpnService = null;
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VpnStateService.class), stateService.onBind(null));
        return stateService;
    }

    /** Hands each start that the app asked for to its service, creating the service first. */
    public static void startServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Any start not for CharonVpnService goes to stateService, which bindStateService must
            // have set first, whereas Android would create the service that the intent names.
            Service service = stateService;
            if (intent.getComponent().getClassName().equals(CharonVpnService.class.getName())) {
                if (vpnService == null) {
                    vpnService = Robolectric.setupService(CharonVpnService.class);
                }
                service = vpnService;
            }
            // startId counts across both services and is never reset, unlike Android, where each
            // service numbers its own starts.
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Starts the activity that the app asked for last. */
    public static Activity startNextActivity() throws ClassNotFoundException {
        return launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Starts an activity as the system does: one that finishes in onCreate goes no further. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (controller.get().isFinishing()) {
            return controller.destroy().get();
        }
        return controller.start().postCreate(null).resume().visible().get();
    }

    /** Runs the main looper, the clock and the started services until the condition holds. */
    public static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(10)) {
            startServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
    }
}

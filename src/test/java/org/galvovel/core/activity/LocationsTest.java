package org.galvovel.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import net.pellafen.flashvpn.activity.R;

import org.galvovel.core.model.LocationItem;
import org.galvovel.core.model.UserVo;
import org.galvovel.core.util.AppInfo;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import standin.BackendServer;
import standin.Host;

public class LocationsTest extends AppTestBase {
    @Test
    public void firstStartRegistersTheDeviceOrLetsTheUserTryAgain() throws Exception {
        int port = backend.getPort();
        backend.close();
        assertTrue(Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).isFinishing());
        Intent intent = nextStarted();
        assertEquals(AutoRegisterActivity.class.getName(), intent.getComponent().getClassName());
        String deviceId = AppInfo.getDeviceId(RuntimeEnvironment.getApplication());
        assertEquals(deviceId, intent.getStringExtra("I_USERNAME"));
        Activity register = Host.launch(intent);
        until(() -> register.findViewById(R.id.btnRegisterRetry).isShown());
        assertEquals(register.getString(R.string.register_fail), text(register, R.id.registerStatusTxt));

        backend = new BackendServer(port, data);
        backend.start();
        register.findViewById(R.id.btnRegisterRetry).performClick();
        until(register::isFinishing);
        assertEquals(deviceId, settings.getUser().username);
        assertEquals(0, settings.getUser().vipLevel);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void locationListIsStoredAndShownOrItsFailureSaid() throws Exception {
        MainActivity a = startConnectPanel();
        assertEquals(2, a.locations.size());
        assertEquals("de1", settings.getLocations().get(1).id);
        assertTrue(a.mainWrapper.isShown());

        backend.close();
        a.fetchLocations(false);
        until(() -> a.getString(R.string.location_fail).equals(ShadowToast.getTextOfLatestToast()));
        a.refreshUserState(true);
        until(() -> a.retryWrapper.isShown());
    }

    @Test
    public void chosenLocationIsStoredAndShownButOnlyWhileDisconnected() throws Exception {
        MainActivity a = startConnectPanel();
        a.findViewById(R.id.selectLocation).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        Activity locations = Host.launch(pick);
        ((ListView) locations.findViewById(R.id.locationList)).performItemClick(null, 1, 1);
        assertTrue(locations.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(locations).getResultCode());
        assertEquals("de1", settings.getSelectedLocationId());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, null);
        a.onStart();
        assertEquals("Germany", text(a, R.id.textCountry));
        assertNotNull(((ImageView) a.findViewById(R.id.imgActionFlag)).getDrawable());

        settings.preferences.edit().putBoolean("KEY_FAKE_MODE", true).commit();
        a.findViewById(R.id.btnConnectCommon).performClick();
        until(() -> text(a, R.id.textStatus).equals(a.getString(R.string.vpn_connected)));
        a.findViewById(R.id.selectLocation).performClick();
        assertEquals(a.getString(R.string.disconnect_first), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectedLocationFallsBackToTheFirstWhenGone() throws Exception {
        MainActivity a = startConnectPanel();
        settings.setSelectedLocation("de1", "Germany");
        assertEquals("de1", ReflectionHelpers.callInstanceMethod(a, "getSelectedLocation"));
        settings.setSelectedLocation("gone", "Gone");
        assertEquals("us1", ReflectionHelpers.callInstanceMethod(a, "getSelectedLocation"));
    }

    @Test
    public void locationItemsEqualByIdAndSurviveSerializing() throws Exception {
        LocationItem us = new LocationItem();
        us.id = "us1";
        us.nation = "us";
        us.name = "United States";
        us.server = "127.0.0.1:1 127.0.0.1:2";
        us.status = 1;
        LocationItem probe = new LocationItem();
        probe.id = "us1";
        assertEquals(us, probe);
        probe.id = "de1";
        assertNotEquals(us, probe);

        List<LocationItem> back = LocationItem.parse(new JSONArray(LocationItem.serialize(Arrays.asList(us, probe))));
        assertEquals(Arrays.asList(us, probe), back);
        LocationItem u = back.get(0);
        assertEquals(Arrays.asList("us", "United States", "127.0.0.1:1 127.0.0.1:2", 1),
                Arrays.asList(u.nation, u.name, u.server, u.status));
    }

    @Test
    public void vipTimeLeftNeverGoesBelowZero() {
        UserVo user = new UserVo();
        user.vipExpireTime = System.currentTimeMillis() + 60000;
        assertTrue(user.getVipTimeLeft() > 59000 && user.getVipTimeLeft() <= 60000);
        user.vipExpireTime = System.currentTimeMillis();
        assertEquals(0, user.getVipTimeLeft());
        user.vipExpireTime -= 1000;
        assertEquals(0, user.getVipTimeLeft());
    }
}

/*
 * Robolectric tests that drive MainActivity's connect button and watch its status text through a
 * working tunnel, gateway fallback, two error paths and fake mode. Each test starts the connect
 * panel, picks a location by name and polls with until for the status it expects, since status
 * changes come after the click. Packets travel over the device channel from
 * ShadowVpnBuilder.last().
 */
package org.galvovel.core.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import net.pellafen.flashvpn.activity.R;

import org.galvovel.core.model.UserVo;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

import standin.ShadowVpnBuilder;

public class VpnTest extends AppTestBase {
    private void untilStatus(MainActivity a, int status) throws InterruptedException {
        until(() -> text(a, R.id.textStatus).equals(a.getString(status)));
    }

    @Test
    public void connectCarriesPacketsAndDisconnectEndsTheTunnel() throws Exception {
        MainActivity a = connect(startConnectPanel(), "us1");
        untilStatus(a, R.string.vpn_connected);
        DatagramChannel device = ShadowVpnBuilder.last().device();
        byte[] echo = {0x45, 0, 0, 28, 0, 1, 0, 0, 64, 1, 0, 0, 10, 8, 0, 2, 10, 8, 0, 1,
                8, 0, (byte) 0xf7, (byte) 0xfd, 0, 1, 0, 1};
        device.write(ByteBuffer.wrap(echo));
        ByteBuffer reply = ByteBuffer.allocate(1500);
        // Non-blocking, so a read with nothing arrived returns 0 at once and until can try again
        // instead of the test hanging.
        device.configureBlocking(false);
        until(() -> {
            try {
                return device.read(reply) > 0;
            } catch (java.io.IOException e) {
                // The checked IOException cannot leave the lambda, so it becomes a test failure.
                throw new AssertionError(e);
            }
        });
        // Absolute gets read from the start of the buffer even though read advanced its position.
        assertEquals(0, reply.get(20));
        assertEquals(1, reply.get(15));
        assertEquals(2, reply.get(19));

        a.findViewById(R.id.btnConnectCommon).performClick();
        untilStatus(a, R.string.vpn_idle);
        assertEquals(a.getString(R.string.btn_connect), text(a, R.id.btnConnectCommon));
    }

    @Test
    public void unreachableFirstGatewayFallsBackToTheNext() throws Exception {
        MainActivity a = connect(startConnectPanel(), "de1");
        untilStatus(a, R.string.vpn_connected);
        assertEquals("[10.8.0.2/32]", ShadowVpnBuilder.last().getAddresses().toString());
    }

    @Test
    public void unreachableOrRefusedGatewayShowsErrorAndErrorButtonConnectsAgain() throws Exception {
        // Made before connecting, so this connect tries the changed server for the first location.
        data.getJSONArray("locations").getJSONObject(0).put("server", "127.0.0.1:" + closedPort);
        MainActivity a = connect(startConnectPanel(), "us1");
        untilStatus(a, R.string.vpn_error);
        assertEquals(a.getString(R.string.btn_retry), text(a, R.id.btnConnectCommon));

        UserVo user = settings.getUser();
        // A wrong stored password makes the next connect fail on the gateway's login check rather
        // than on reaching the gateway.
        user.password = "wrong";
        settings.setUser(user);
        connect(a, "de1");
        untilStatus(a, R.string.vpn_error);
        // In the error state a click connects again at once, so connecting shows without waiting.
        a.findViewById(R.id.btnConnectCommon).performClick();
        assertEquals(a.getString(R.string.vpn_connecting), text(a, R.id.textStatus));
    }

    @Test
    public void fakeModeConnectsWithoutTunnel() throws Exception {
        MainActivity a = startConnectPanel();
        settings.preferences.edit().putBoolean("KEY_FAKE_MODE", true).commit();
        a.findViewById(R.id.btnConnectCommon).performClick();
        assertEquals(a.getString(R.string.vpn_connecting), text(a, R.id.textStatus));
        untilStatus(a, R.string.vpn_connected);
        assertEquals(null, ShadowVpnBuilder.last());
    }
}

/*
 * Robolectric tests of the OpenVPN path. They check that a login builds one OpenVPN profile for
 * the first server, that successive connects alternate between the two servers, that disconnecting
 * also stops the engine, and that the engine's traffic counts and state levels reach the screen.
 * Each test starts a fresh Host with the screen open and closes it afterwards.
 */
package com.talrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.utils.UserDefaults;

import com.talrivio.pro.R;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenVpnTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
        host.start();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void connectsToTheFirstServerWithOneProfile() throws Exception {
        host.press("1234");
        assertTrue(host.shows(R.string.connected));
        assertEquals(R.drawable.ic_power_green, host.icon(R.id.iv_power));
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.data_view).getVisibility());
        // The profile is found by the name zem-vpn and must carry the first server's address, port
        // 1194 and the PIN as its user name.
        VpnProfile profile = ProfileManager.getInstance(host.activity).getProfileByName("zem-vpn");
        assertEquals("127.0.0.1", profile.mServerName);
        assertEquals("1194", profile.mServerPort);
        assertEquals("1234", profile.mUsername);

        host.press(null);
        assertTrue(host.shows(R.string.demo_status));
        UserDefaults userDefaults = new UserDefaults(host.activity);
        // Resetting the position to -1 makes the next connect pick the first server again, which
        // must build a new profile and remove the old one.
        userDefaults.setSelectedServerPosition(-1);
        userDefaults.save();
        host.press(null);
        assertTrue(host.shows(R.string.connected));
        // The old profile's UUID no longer resolves, and the profile now named zem-vpn is a
        // different object.
        assertNull(ProfileManager.get(host.activity, profile.getUUID().toString()));
        assertTrue(ProfileManager.getInstance(host.activity).getProfileByName("zem-vpn") != profile);
    }

    @Test
    public void eachConnectTakesTheNextServer() throws Exception {
        UserDefaults userDefaults = new UserDefaults(host.activity);
        // With no stored choice, the first press takes position 0, the next takes 1 and the third
        // goes back to 0; only position 1 sets isOpenConnect.
        int[] positions = {0, 1, 0};
        for (int position : positions) {
            host.press("1234");
        assertTrue(host.shows(R.string.connected));
            assertEquals(position, userDefaults.getSelectedServerPosition());
            assertEquals(position == 1, Application.isOpenConnect);
            host.press(null);
        assertTrue(host.shows(R.string.demo_status));
        }
    }

    @Test
    public void disconnectStopsTheService() throws Exception {
        host.press("1234");
        assertTrue(host.shows(R.string.connected));
        host.press(null);
        assertTrue(host.shows(R.string.demo_status));
        assertEquals(R.drawable.ic_power_red, host.icon(R.id.iv_power));
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.login_view).getVisibility());
        assertFalse(Application.isConnected || Application.isConnectAttempted);
        // The engine's own status must also report that no VPN is active.
        assertFalse(VpnStatus.isVPNActive());
    }

    @Test
    public void showsTheEnginesTraffic() throws Exception {
        host.press("1234");
        assertTrue(host.shows(R.string.connected));
        // Two byte-count updates in a row give totals of 4096 in and 1536 out, and the speeds
        // shown equal the differences between them, 2048 and 512 bytes.
        VpnStatus.updateByteCount(2048, 1024);
        VpnStatus.updateByteCount(4096, 1536);
        assertEquals("0:00:00", host.text(R.id.tv_session_time));
        assertEquals("4.0 KB", host.text(R.id.tv_down_vol));
        assertEquals("1.5 KB", host.text(R.id.tv_up_vol));
        assertEquals("2.0 KB/s", host.text(R.id.tv_down_speed));
        assertEquals("512 B/s", host.text(R.id.tv_up_speed));
        assertEquals("4.0 KB", host.text(R.id.tv_session_data));
    }

    @Test
    public void showsEachState() throws Exception {
        // Each engine level is paired with the status string it must show; after the last level, a
        // start, the power icon is golden.
        ConnectionStatus[] levels = {ConnectionStatus.LEVEL_AUTH_FAILED, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
                ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED, ConnectionStatus.LEVEL_NONETWORK,
                ConnectionStatus.LEVEL_VPNPAUSED, ConnectionStatus.LEVEL_START};
        int[] texts = {R.string.auth_failed, R.string.no_reply_yet, R.string.got_reply, R.string.no_network,
                R.string.vpn_paused, R.string.connecting};
        for (int i = 0; i < levels.length; i++) {
            // The state goes straight into the engine's status and must appear on the screen at
            // once, without running the looper.
            VpnStatus.updateStateString("", "", 0, levels[i]);
            assertEquals(host.activity.getString(texts[i]), host.text(R.id.tv_status));
        }
        assertEquals(R.drawable.ic_power_golden, host.icon(R.id.iv_power));
    }
}

/*
 * Robolectric tests of the screen's connect path through the app's own OpenVpnService, the consent
 * screen, the display helpers and two view toggles. Each test starts a fresh Host with the screen
 * open. connect() stores server position 0 and then logs in with PIN 1234, expecting the connected
 * status.
 */
package com.talrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.utils.UserDefaults;

import com.talrivio.activity.GrantPermissionsActivity;
import com.talrivio.pro.R;
import com.talrivio.service.OpenVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class AnyConnectTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
        host.start();
    }

    private void connect() throws Exception {
        UserDefaults userDefaults = new UserDefaults(host.activity);
        // Storing 0 makes the next press move on to the second server, the one that OpenVpnTest
        // shows sets isOpenConnect, so the connect runs through OpenVpnService.
        userDefaults.setSelectedServerPosition(0);
        userDefaults.save();
        host.press("1234");
        assertTrue(host.shows(R.string.connected));
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void connectsThroughTheAppsService() throws Exception {
        List<String> shown = new ArrayList<>();
        ((TextView) host.activity.findViewById(R.id.tv_status)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        connect();
        List<String> expected = new ArrayList<>();
        for (int text : new int[]{R.string.authenticating, R.string.authenticated, R.string.connecting, R.string.connected}) {
            expected.add(host.activity.getString(text));
        }
        // The last four texts must be the service's four states in order, each shown when the
        // service runs its listeners.
        assertEquals(expected, shown.subList(shown.size() - 4, shown.size()));
        assertEquals("127.0.0.2", new UserDefaults(host.activity).getAnyConnectServer());
        assertEquals(R.drawable.ic_power_green, host.icon(R.id.iv_power));
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.data_view).getVisibility());

        // Moves the looper's clock a second ahead; the session time may read zero or one second,
        // so both values are accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Arrays.asList("0:00:00", "0:00:01").contains(host.text(R.id.tv_session_time)));
    }

    @Test
    public void disconnectStopsTheService() throws Exception {
        connect();
        // A null PIN presses power without typing anything, which ends the running session.
        host.press(null);
        assertTrue(host.shows(R.string.demo_status));
        assertEquals(R.drawable.ic_power_red, host.icon(R.id.iv_power));
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.login_view).getVisibility());
        // The disconnect must clear both static flags.
        assertFalse(Application.isConnected || Application.isConnectAttempted);
    }

    @Test
    public void grantWaitsForTheUsersAnswer() {
        Intent consent = new Intent("consent");
        // A non-null prepare result means the system still needs the user's consent, so the
        // activity must wait for the answer.
        ShadowVpnService.setPrepareResult(consent);
        ShadowApplication app = shadowOf(host.activity.getApplication());
        // Drains the starts queued so far, so later checks see only the starts caused by the
        // consent screen.
        while (app.getNextStartedService() != null) {
            // the screen's bindings
        }
        Intent intent = new Intent(host.activity, GrantPermissionsActivity.class).putExtra("com.talrivio.pro.UUID", "uuid-1");
        // The first round is refused and the second accepted; each round must finish the activity.
        for (int answer : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            GrantPermissionsActivity grant = Robolectric.buildActivity(GrantPermissionsActivity.class, intent).setup().get();
            // No service may start while the consent dialog is still open.
            assertNull(app.getNextStartedService());
            shadowOf(grant).receiveResult(consent, answer, null);
            assertTrue(grant.isFinishing());
        }
        // Only the accepted round starts a service, and that start carries the UUID extra through
        // unchanged.
        Intent started = app.getNextStartedService();
        assertEquals(OpenVpnService.class.getName(), started.getComponent().getClassName());
        assertEquals("uuid-1", started.getStringExtra("com.talrivio.pro.UUID"));
    }

    @Test
    public void countsAndTimesAreFormatted() {
        // 999 is under the SI unit and stays in bytes; 1500 in SI gives exp 1 and prints as 1.5
        // kB.
        assertEquals("999 B", OpenVpnService.humanReadableByteCount(999, true));
        assertEquals("1.5 kB", OpenVpnService.humanReadableByteCount(1500, true));
        assertEquals("1.5 KiB", OpenVpnService.humanReadableByteCount(1536, false));
        // 2 << 20 is 2,097,152 bytes; log base 1024 gives exp 2, so it prints as 2.0 MiB.
        assertEquals("2.0 MiB", OpenVpnService.humanReadableByteCount(2 << 20, false));
        // 3,661,000 ms ago is 1 hour, 1 minute and 1 second.
        assertEquals("1:01:01", OpenVpnService.formatElapsedTime(System.currentTimeMillis() - 3661000));
    }

    @Test
    public void eyeShowsAndHidesThePin() {
        View eye = host.activity.findViewById(R.id.iv_vision);
        TextView pin = host.activity.findViewById(R.id.et_pin);
        // Each click switches between the shown and hidden PIN and swaps the eye icon with it.
        eye.performClick();
        assertEquals(HideReturnsTransformationMethod.getInstance(), pin.getTransformationMethod());
        assertEquals(R.drawable.ic_vision_on, host.icon(R.id.iv_vision));
        eye.performClick();
        assertEquals(PasswordTransformationMethod.getInstance(), pin.getTransformationMethod());
        assertEquals(R.drawable.ic_vision_off, host.icon(R.id.iv_vision));
    }

    @Test
    public void detailsOpenAndClose() {
        ViewGroup on = host.activity.findViewById(R.id.detail_view_on);
        ViewGroup off = host.activity.findViewById(R.id.detail_view_off);
        // The first child of the closed panel opens the details, and the last child of the open
        // panel closes them.
        off.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, on.getVisibility());
        assertEquals(View.GONE, off.getVisibility());
        on.getChildAt(on.getChildCount() - 1).performClick();
        assertEquals(View.GONE, on.getVisibility());
        assertEquals(View.VISIBLE, off.getVisibility());
    }
}

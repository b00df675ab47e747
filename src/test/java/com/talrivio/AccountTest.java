/*
 * Robolectric tests of logging in on the demo screen against the login server that Host starts.
 * They cover a saved PIN logging in by itself, the status text for each login failure, reading the
 * saved credential and device id files on a first start, and refreshing the servers on resume.
 * Each test builds a fresh Host and closes its screen afterwards.
 */
package com.talrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;

import app.utils.UserDefaults;

import com.talrivio.pro.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The sultan folders on external storage and under the app's files directory, where
     * Application writes the device id and credential files.
     */
    private final File sultan = new File(Environment.getExternalStorageDirectory(), "sultan");
    private final File own = new File(context.getFilesDir(), "sultan");
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    private void saveUserName(String userName) {
        UserDefaults userDefaults = new UserDefaults(context);
        userDefaults.setUserName(userName);
        userDefaults.save();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void savedPinLogsInByItself() throws Exception {
        saveUserName("1234");
        host.start();
        assertEquals("Getting User Info", host.text(R.id.tv_status));
        assertEquals("1234", host.text(R.id.et_pin));
        UserDefaults userDefaults = new UserDefaults(context);
        // Login finishes asynchronously, so the test keeps running the looper until the flag is
        // stored, for up to ten seconds.
        assertTrue(host.settle(userDefaults::isLoggedIn, 10000));
        assertTrue(userDefaults.getServerList().contains("127.0.0.2"));
        // Remaining days are counted from today to the account's expiry, so the expected number
        // changes with each day the test runs.
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2099, 12, 31));
        assertEquals(String.valueOf(days), userDefaults.getRemainingDays());
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.usage_view).getVisibility());
        assertEquals("Remaining Days : " + days, host.text(R.id.tv_remaining_days));
        assertEquals("Expiry : 2099-12-31", host.text(R.id.tv_total_time));
    }

    @Test
    public void loginErrorsShowOnTheStatus() throws Exception {
        host.start();
        host.press("");
        // A blank PIN gives nothing to wait for, so the test runs the looper briefly and then
        // checks that the status still shows R.string.demo_status.
        host.settle(() -> false, 300);
        assertEquals(context.getString(R.string.demo_status), host.text(R.id.tv_status));
        host.press("9999");
        assertTrue(host.shows("Unknown PIN"));
        host.press("5678");
        assertTrue(host.shows("Your account expired on 2020-01-31"));
        host.press("4321"); // its one server lacks the note
        assertTrue(host.shows("Could not read the server list."));

        // commit() stores the login URL synchronously before the press; getConfigURL then returns
        // it instead of the resource.
        context.getSharedPreferences("user_defaults", 0).edit().putString("config_url", "http://localhost:9/login").commit();
        host.press("1234");
        assertTrue(host.shows("Could not connect to server."));

        // Clearing the active network makes Connectivity report offline, so the screen asks the
        // user to check the internet.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.press("1234");
        assertEquals("Please check your internet", host.text(R.id.tv_status));
    }

    @Test
    public void firstStartReadsTheSavedFiles() throws Exception {
        // Granting the storage permission lets the first start read both files; the next test
        // shows that nothing is read without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        own.mkdirs();
        sultan.mkdirs();
        // The file holds only a PIN, with no ~~ separator, yet the app still fills the PIN field
        // from it.
        Files.write(new File(own, "cred.txt").toPath(), "1234".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(sultan, "udid.txt").toPath(), "udid-7".getBytes(StandardCharsets.UTF_8));
        host.start();
        assertEquals("1234", host.text(R.id.et_pin).trim());
        UserDefaults userDefaults = new UserDefaults(context);
        assertTrue(host.settle(userDefaults::isLoggedIn, 10000));
        assertEquals("udid-7", userDefaults.getUdid().trim());
        // After the login the app rewrites the file as username~~password, here the same PIN
        // twice.
        assertEquals("1234~~1234", new String(Files.readAllBytes(new File(own, "cred.txt").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(sultan, "cred.txt").exists()); // other apps can read the shared storage
    }

    @Test
    public void firstStartWithoutPermissionWaitsForAPin() throws Exception {
        own.mkdirs();
        Files.write(new File(own, "cred.txt").toPath(), "1234".getBytes(StandardCharsets.UTF_8));
        host.start();
        // Nothing should happen, so the looper runs briefly before the test checks that the PIN
        // field, the status and the device id are untouched.
        host.settle(() -> false, 300);
        assertEquals("", host.text(R.id.et_pin));
        assertEquals(context.getString(R.string.demo_status), host.text(R.id.tv_status));
        assertEquals("", new UserDefaults(context).getUdid());
    }

    @Test
    public void resumeRefreshesTheServersAndReturnsToLoginWhenRejected() throws Exception {
        ActivityController<?> controller = host.start();
        host.press("1234");
        assertTrue(host.shows(R.string.connected));
        UserDefaults userDefaults = new UserDefaults(context);
        userDefaults.setServerList("[]");
        userDefaults.save();
        controller.pause().resume();
        assertTrue(host.settle(() -> userDefaults.getServerList().contains("127.0.0.2"), 10000));

        // 5678 is the expired account from the error test, so the server refuses it and the next
        // resume must return the screen to the login view.
        saveUserName("5678");
        controller.pause().resume();
        assertTrue(host.shows(R.string.demo_status));
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.login_view).getVisibility());
        assertEquals(View.GONE, host.activity.findViewById(R.id.data_view).getVisibility());
    }
}

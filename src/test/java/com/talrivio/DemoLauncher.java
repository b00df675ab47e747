/*
 * Runs the screen from a command line by handing work to JUnit through system properties. main
 * passes the optional PIN in one property and uses another to mark the login server as already
 * running, so Host does not start its own. It prints any failure traces and exits with 0 on
 * success and 1 otherwise.
 */
package com.talrivio;

import android.view.View;

import com.talrivio.pro.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's screen with Robolectric as its host, presses the power button with the PIN given, if any,
 * and prints what the screen shows. The login server stand-in runs on its own (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class DemoLauncher {
    public static void main(String[] args) {
        System.setProperty("demo.pin", args.length > 0 ? args[0] : "");
        // Any non-null value here stops Host from starting its own login server.
        System.setProperty("loginserver.started", "on its own");
        Result result = JUnitCore.runClasses(DemoLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Host host = new Host();
        host.start();
        String pin = System.getProperty("demo.pin");
        if (!pin.isEmpty()) {
            host.press(pin);
        }
        // Waits up to ten seconds for the status to leave the fetching text, then runs a little
        // longer so follow-up updates land before printing.
        host.settle(() -> !host.text(R.id.tv_status).equals("Getting User Info"), 10000);
        host.settle(() -> false, 300);
        System.out.println("Status: " + host.text(R.id.tv_status));
        System.out.println(host.text(R.id.tv_version));
        System.out.println(host.text(R.id.tv_remaining_days));
        System.out.println(host.text(R.id.tv_total_time));
        boolean login = host.activity.findViewById(R.id.login_view).getVisibility() == View.VISIBLE;
        boolean data = host.activity.findViewById(R.id.data_view).getVisibility() == View.VISIBLE;
        System.out.println("Login view " + (login ? "shown" : "hidden") + ", data view " + (data ? "shown" : "hidden"));
        host.close();
    }
}

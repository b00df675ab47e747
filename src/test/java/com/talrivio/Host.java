package com.talrivio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivio.activity.DemoActivity;
import com.talrivio.pro.R;
import com.talrivio.service.OpenVpnService;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import loginserver.LoginServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Plays Android's part around the app under Robolectric: it creates the services that the app binds,
 * opens the activities and delivers the service starts that the app asks for, and runs the main looper.
 */
public class Host {
    /**
     * Created services, keyed by class name, so that starts reach the same instances the screen
     * bound to.
     */
    private final Map<String, Service> services = new HashMap<>();
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    public DemoActivity activity;
    private ActivityController<DemoActivity> controller;

    /** Starts the login server stand-in once for all tests, and leaves the app's static state as at a first start. */
    public Host() throws IOException {
        if (System.getProperty("loginserver.started") == null) {
            // Tests rely on this accounts file for PINs such as 1234, 5678, 4321 and 9999.
            LoginServer.start(8089, "stubs/loginserver/accounts.txt");
            System.setProperty("loginserver.started", "true");
        }
        // Statics outlive a single test in the same JVM, so they are reset here.
        Application.isConnected = false;
        Application.isConnectAttempted = false;
        Application.isOpenConnect = false;
        VpnStatus.mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
        ShadowVpnService.setPrepareResult(null); // the user has allowed the app's VPN before
    }

    public ActivityController<DemoActivity> start() {
        // Both services are created before the activity so that its bindings find them during
        // setup.
        Intent openVpn = new Intent(RuntimeEnvironment.getApplication(), OpenVPNService.class);
        create(openVpn.setAction(OpenVPNService.START_SERVICE));
        create(new Intent(RuntimeEnvironment.getApplication(), OpenVpnService.class));
        controller = Robolectric.buildActivity(DemoActivity.class).setup();
        activity = controller.get();
        return controller;
    }

    /** Closes the screen, so that it hears no more of the VPN states. */
    public void close() {
        // Pauses, stops and destroys in lifecycle order, as Android does.
        controller.pause().stop().destroy();
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Types the PIN, unless it is null, and presses the power button, as a user does. */
    public void press(String pin) {
        if (pin != null) {
            ((TextView) activity.findViewById(R.id.et_pin)).setText(pin);
        }
        activity.findViewById(R.id.iv_power).performClick();
    }

    private void create(Intent intent) {
        ComponentName component = intent.getComponent();
        // The binder from onBind is what the app's bindService receives for this intent.
        Service service = Robolectric.buildService(classOf(component), intent).create().get();
        services.put(component.getClassName(), service);
        app.setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
    }

    /** Runs the app until the status shows the text, for ten seconds at most; tells whether it does. */
    public boolean shows(String status) throws InterruptedException {
        return settle(() -> text(R.id.tv_status).equals(status), 10000);
    }

    public boolean shows(int status) throws InterruptedException {
        return shows(activity.getString(status));
    }

    /** Runs the app until done holds, or until the time is up; tells whether done holds. */
    public boolean settle(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Activities the app started, such as GrantPermissionsActivity, are built and set up
            // here.
            while ((intent = app.getNextStartedActivity()) != null) {
                Robolectric.buildActivity(classOf(intent.getComponent()), intent).setup();
            }
            while ((intent = app.getNextStartedService()) != null) {
                // Robolectric lists the bindings among the started services; a start names its profile in an extra.
                if (intent.getExtras() != null) {
                    // Starts go to the instance already created rather than a new service, so
                    // bound screens see its state.
                    services.get(intent.getComponent().getClassName()).onStartCommand(intent, 0, 1);
                }
            }
            // done is checked again for the return value, so a condition met right at the deadline
            // still counts.
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                return done.getAsBoolean();
            }
            // A short real sleep lets network threads and the login server make progress.
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> classOf(ComponentName component) {
        try {
            return (Class<T>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

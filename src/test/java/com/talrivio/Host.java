package com.talrivio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;


import com.talrivio.activity.DemoActivity;
import com.talrivio.service.OpenVpnService;

import de.blinkt.openvpn.core.OpenVPNService;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays Android's part around the app under Robolectric: it creates the services that the app binds,
 * opens the activities and delivers the service starts that the app asks for, and runs the main looper.
 */
public class Host {
    private final Map<String, Service> services = new HashMap<>();
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    public ActivityController<DemoActivity> start() {
        Intent openVpn = new Intent(RuntimeEnvironment.getApplication(), OpenVPNService.class);
        create(openVpn.setAction(OpenVPNService.START_SERVICE));
        create(new Intent(RuntimeEnvironment.getApplication(), OpenVpnService.class));
        return Robolectric.buildActivity(DemoActivity.class).setup();
    }

    private void create(Intent intent) {
        ComponentName component = intent.getComponent();
        Service service = Robolectric.buildService(classOf(component), intent).create().get();
        services.put(component.getClassName(), service);
        app.setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
    }

    /** Runs the app until done holds, or until the time is up; tells whether done holds. */
    public boolean settle(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = app.getNextStartedActivity()) != null) {
                Robolectric.buildActivity(classOf(intent.getComponent()), intent).setup();
            }
            while ((intent = app.getNextStartedService()) != null) {
                services.get(intent.getComponent().getClassName()).onStartCommand(intent, 0, 1);
            }
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                return done.getAsBoolean();
            }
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

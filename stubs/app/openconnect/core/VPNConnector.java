// Stand-in for the OpenConnect client library's connector: it binds to the app's VPN service and calls
// onUpdate after each change that the service reports and, while bound, once a second.
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.talrivio.service.OpenVpnService;

public abstract class VPNConnector {
    public OpenVpnService service;
    public boolean statsValid;
    // The stand-in tunnel carries no traffic, so its counts stay 0.
    public final Stats newStats = new Stats();
    public final Stats deltaStats = new Stats();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable listener = this::update;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            update();
            handler.postDelayed(this, 1000);
        }
    };
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.addListener(listener);
            handler.postDelayed(tick, 1000);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public VPNConnector(Context context, boolean isActivity) {
        this.context = context;
        context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    private void update() {
        statsValid = service.getConnectionState() == OpenVpnService.CONNECTED;
        onUpdate(service);
    }

    // No dialog of the service is shown by this stand-in.
    public void stopActiveDialog() {
    }

    public void unbind() {
        handler.removeCallbacks(tick);
        if (service != null) {
            service.removeListener(listener);
        }
        context.unbindService(connection);
    }

    public static class Stats {
        public long rxBytes;
        public long txBytes;
    }
}

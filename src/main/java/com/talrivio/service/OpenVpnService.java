/*
 * Runs as a VpnService that a screen can also bind to locally, to read its connection state and
 * register listeners. Each start looks up a profile by the package-prefixed UUID extra and stops
 * the service if none is found. Otherwise it steps the state through authenticating,
 * authenticated, connecting and connected, records the start time, and runs every listener after
 * each change. stopVPN only sets the state back to disconnected. Two static helpers format elapsed
 * time and byte counts.
 */
package com.talrivio.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import app.openconnect.VpnProfile;
import app.openconnect.core.ProfileManager;
import app.utils.UserDefaults;

public class OpenVpnService extends VpnService {
    public static final int AUTHENTICATING = 1;
    public static final int AUTHENTICATED = 3;
    public static final int CONNECTING = 4;
    public static final int CONNECTED = 5;
    public static final int DISCONNECTED = 6;

    public Date startTime;
    private int connectionState = DISCONNECTED;
    /**
     * A copy-on-write list, so listeners can be added or removed while a state change is iterating
     * over it.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind with SERVICE_INTERFACE gets the VpnService binder; any other bind gets the local
        // binder.
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        if (profile == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String server = new UserDefaults(this).getAnyConnectServer();
        Log.i("OpenVpnService", "Connecting to " + server);
        setConnectionState(AUTHENTICATING);
        setConnectionState(AUTHENTICATED);
        setConnectionState(CONNECTING);
        // Stand-in step: the native OpenConnect library would bring the tunnel to the server up here.
        startTime = new Date();
        setConnectionState(CONNECTED);
        // START_STICKY asks the system to restart the service if it is killed.
        return START_STICKY;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void stopVPN() {
        setConnectionState(DISCONNECTED);
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private void setConnectionState(int state) {
        connectionState = state;
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    public static String formatElapsedTime(long start) {
        long seconds = (System.currentTimeMillis() - start) / 1000;
        // For 3661 seconds: 3661/3600 = 1 hour, 61 % 60 = 1 minute and 1 second, giving 1:01:01.
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the unit power: 1536 bytes with unit 1024 gives exp 1 and prefix Ki, and
        // 1536/1024 prints as 1.5 KiB.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}

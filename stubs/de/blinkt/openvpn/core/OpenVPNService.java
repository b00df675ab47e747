// Stand-in for the OpenVPN engine library's service. The engine's native binary and the VPN server are
// not here: started for a profile, it reports the connection up at once where the engine would build it.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.IBinder;

import java.util.Locale;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    public static long mConnecttime;

    private final IBinder binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public void stopVPN(boolean replaceConnection) {
            VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        VpnStatus.updateStateString("START", profile.mServerName, 0, ConnectionStatus.LEVEL_START);
        // Stand-in step: the engine would bring the tunnel up to profile.mServerName here.
        mConnecttime = System.currentTimeMillis();
        VpnStatus.updateStateString("CONNECTED", profile.mServerName, 0, ConnectionStatus.LEVEL_CONNECTED);
        return START_STICKY;
    }

    // The engine takes its unit names from resources; this stand-in writes them plainly.
    public static String humanReadableByteCount(long bytes, boolean speed, Resources res) {
        // With speed set this gives bytes per second in 1024 steps; the engine shows bits per
        // second in 1000 steps.
        String suffix = speed ? "/s" : "";
        if (bytes < 1024) {
            return bytes + " B" + suffix;
        }
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB%s", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1), suffix);
    }
}

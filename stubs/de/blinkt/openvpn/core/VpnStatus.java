// Stand-in for the OpenVPN engine library's status hub: the engine reports states and byte counts here,
// and the listeners hear of them.
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static long lastIn;
    private static long lastOut;

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    /**
     * A listener added here waits for the next change; the library passes it the last state at
     * once.
     */
    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    public static synchronized void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        mLastLevel = level;
        if (level == ConnectionStatus.LEVEL_START) {
            lastIn = 0;
            lastOut = 0;
        }
        for (StateListener listener : stateListeners) {
            listener.updateState(state, message, resId, level);
        }
    }

    public static synchronized void updateByteCount(long in, long out) {
        long diffIn = in - lastIn;
        long diffOut = out - lastOut;
        lastIn = in;
        lastOut = out;
        for (ByteCountListener listener : byteCountListeners) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }

    public static boolean isVPNActive() {
        return mLastLevel != ConnectionStatus.LEVEL_AUTH_FAILED && mLastLevel != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    /**
     * Only the Android log gets the exception here; the library also adds it to its in-app log.
     */
    public static void logException(Exception e) {
        Log.e("VpnStatus", "VPN error", e);
    }
}

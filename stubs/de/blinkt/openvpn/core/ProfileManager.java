// Stand-in for the OpenVPN engine library's profile store: the profiles live in memory only.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {
    private static ProfileManager instance;
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public static VpnProfile get(Context context, String uuid) {
        return getInstance(context).profiles.get(uuid);
    }

    // This stand-in keeps no record of the last connected profile (nothing here reconnects one at start),
    // so there is none to clear.
    public static void setConntectedVpnProfileDisconnected(Context context) {
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (name.equals(profile.mName)) {
                return profile;
            }
        }
        return null;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUID().toString());
    }

    // The store is in memory, so a saved profile is one that is in it, and there is no list file to write.
    public void saveProfile(Context context, VpnProfile profile) {
        addProfile(profile);
    }

    public void saveProfileList(Context context) {
    }
}

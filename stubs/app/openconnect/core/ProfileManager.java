// Stand-in for the OpenConnect client library's profile store: the profiles live in memory only.
package app.openconnect.core;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import app.openconnect.VpnProfile;

public class ProfileManager {
    private static final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized Collection<VpnProfile> getProfiles() {
        return profiles.values();
    }

    public static synchronized VpnProfile create(String hostName) {
        VpnProfile profile = new VpnProfile(hostName);
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static synchronized VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }
}

// Stand-in for the OpenConnect client library's profile (no registry reachable here serves that library).
package app.openconnect;

import java.util.UUID;

public class VpnProfile {
    private final UUID uuid = UUID.randomUUID();
    public final String hostName;

    public VpnProfile(String hostName) {
        this.hostName = hostName;
    }

    public UUID getUUID() {
        return uuid;
    }
}

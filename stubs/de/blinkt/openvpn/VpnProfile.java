// Stand-in for the OpenVPN engine library's profile (no registry reachable here serves that library).
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {
    private final UUID uuid = UUID.randomUUID();
    public String mName;
    public String mUsername;
    public String mPassword;
    public String mServerName;
    public String mServerPort;

    public VpnProfile(String name) {
        mName = name;
    }

    public UUID getUUID() {
        return uuid;
    }
}

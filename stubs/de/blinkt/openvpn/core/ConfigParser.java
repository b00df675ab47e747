// Stand-in for the OpenVPN engine library's config parser: it reads option lines and takes the remote
// host and port from them.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {
    private final List<String[]> options = new ArrayList<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith(";")) {
                options.add(line.split("\\s+"));
            }
        }
    }

    /**
     * Only the first remote line's host and port reach the profile, where the library's parser
     * also carries over the other options.
     */
    public VpnProfile convertProfile() throws ConfigParseError {
        for (String[] option : options) {
            if (option[0].equals("remote") && option.length > 1) {
                VpnProfile profile = new VpnProfile("converted Profile");
                profile.mServerName = option[1];
                profile.mServerPort = option.length > 2 ? option[2] : "1194";
                return profile;
            }
        }
        throw new ConfigParseError("No remote host in the config");
    }

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }
}

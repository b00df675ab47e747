// Stand-in for the OpenVPN engine library's launcher: asks the system for the VPN right, then starts
// OpenVPNService for the profile named by its extra, and finishes.
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";
    private VpnProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profile = ProfileManager.get(this, getIntent().getStringExtra(EXTRA_KEY));
        if (profile == null) {
            finish();
            return;
        }
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            startActivityForResult(prepare, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUUID().toString());
            startService(intent);
        }
        finish();
    }
}

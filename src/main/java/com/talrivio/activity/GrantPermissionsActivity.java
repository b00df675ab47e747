/*
 * Asks for the system's VPN consent when it is needed and, once consent is granted, starts
 * OpenVpnService with the UUID extra this activity received; it finishes whatever the answer.
 */
package com.talrivio.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.talrivio.service.OpenVpnService;

public class GrantPermissionsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            startActivityForResult(prepare, 0);
        } else {
            // When consent was already given, this takes the result path directly, as if the user
            // had accepted.
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            String key = getPackageName() + ".UUID";
            Intent intent = new Intent(this, OpenVpnService.class);
            intent.putExtra(key, getIntent().getStringExtra(key));
            startService(intent);
        }
        finish();
    }
}

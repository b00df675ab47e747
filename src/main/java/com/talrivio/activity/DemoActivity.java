/*
 * Drives a VPN client screen that restores a saved user PIN, logs it in against a remote API
 * together with a device identifier, and stores the returned server list and account details in
 * UserDefaults. A tap on the power control either starts a login that moves on to the next server
 * in the list, or disconnects. A server of type 1 goes through the OpenVPN library and any other
 * type through the OpenConnect path, and Application.isOpenConnect records which one is active.
 * Status reaches the screen two ways: VPNConnector.onUpdate for OpenConnect, and the VpnStatus
 * state and byte-count listeners for OpenVPN. Each handler returns early unless its path is the
 * active one. onResume creates mConn, binds the OpenVPN service, registers the listeners and
 * refreshes the server list, and onPause undoes all of that.
 */
package com.talrivio.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.openconnect.VpnProfile;
import app.openconnect.core.VPNConnector;
import app.utils.Connectivity;
import app.utils.UserDefaults;

import com.airbnb.lottie.LottieAnimationView;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.talrivio.Application;
import com.talrivio.model.Server;
import com.talrivio.pro.R;
import com.talrivio.requestHandler.ApiUtils;
import com.talrivio.service.OpenVpnService;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements both VpnStatus listener interfaces so the OpenVPN library can push traffic counts and
 * state changes here. They are registered in onResume and removed in onPause.
 */
public class DemoActivity extends AppCompatActivity implements VpnStatus.ByteCountListener, VpnStatus.StateListener {
    private AppCompatEditText etPin;
    private TextView tvTotalTime;
    private TextView tvRemainingDays;
    private TextView tvSessionData;
    private TextView tvSessionTime;
    private TextView tvDownVolume;
    private TextView tvUpVolume;
    private TextView tvDownSpeed;
    private TextView tvUpSpeed;
    private TextView tvStatus;
    private RelativeLayout loginView;
    private LinearLayout usageView;
    private LottieAnimationView connectView;
    private RelativeLayout dataView;
    private ImageView ivPower;
    private ImageView ivVision;
    private LinearLayout detailViewOn;
    private LinearLayout detailViewOff;
    /**
     * Device identifier sent with every login. It comes from the UDID file, from UserDefaults, or
     * is created in startLogin when it is still null or empty.
     */
    String udid;

    /**
     * Set only by connectVPN, so that a successful login response goes on to connect or
     * disconnect. getSavedUsername clears it, which means the automatic login at start only
     * refreshes the usage panel.
     */
    private boolean shouldConnect = false;
    /**
     * Keeps the golden connecting animation from restarting on each repeated CONNECTING or
     * LEVEL_START update. It is cleared again when the state becomes connected or disconnected.
     */
    private boolean isConnecting = false;
    /**
     * Replaced each time parseServerArray runs. connectNextServer indexes it using the position
     * saved in UserDefaults.
     */
    private ArrayList<Server> allServers = new ArrayList<>();
    /**
     * Created anew in every onResume and used by onPause, so onPause depends on onResume having
     * run first.
     */
    VPNConnector mConn;
    /**
     * Binder interface to the OpenVPN service. It is null until onServiceConnected and again after
     * a disconnect, and disconnectVpn checks for that before calling stopVPN.
     */
    private IOpenVPNServiceInternal mService;
    /**
     * Bound in onResume and unbound in onPause. It only keeps mService up to date with the
     * connection state.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Turns the raw IBinder into the AIDL proxy so stopVPN can be called across the
            // process boundary.
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that disconnectVpn skips the remote stop call while the service is gone.
            mService = null;
        }

    };

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);
        TextView tvVersion = findViewById(R.id.tv_version);
        connectView = findViewById(R.id.connect_button_view);
        ivPower = findViewById(R.id.iv_power);
        ivVision = findViewById(R.id.iv_vision);
        etPin = findViewById(R.id.et_pin);
        tvTotalTime = findViewById(R.id.tv_total_time);
        tvRemainingDays = findViewById(R.id.tv_remaining_days);
        tvSessionData = findViewById(R.id.tv_session_data);
        tvSessionTime = findViewById(R.id.tv_session_time);
        tvDownVolume = findViewById(R.id.tv_down_vol);
        tvUpVolume = findViewById(R.id.tv_up_vol);
        tvDownSpeed = findViewById(R.id.tv_down_speed);
        tvUpSpeed = findViewById(R.id.tv_up_speed);
        loginView = findViewById(R.id.login_view);
        dataView = findViewById(R.id.data_view);
        usageView = findViewById(R.id.usage_view);
        detailViewOn = findViewById(R.id.detail_view_on);
        detailViewOff = findViewById(R.id.detail_view_off);
        tvStatus = findViewById(R.id.tv_status);

        // Shows the installed version name. If the package lookup fails, a string resource is
        // shown in its place.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            tvVersion.setText("Version: " + packageInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            tvVersion.setText(R.string.demo_version);
        }

        // Tries an automatic login on start. Because getSavedUsername clears shouldConnect, this
        // only refreshes usage data and never starts a tunnel.
        getSavedUsername();
    }

    /**
     * Builds a stable identifier from device build fields and a serial string. The length of each
     * of five Build fields, taken mod 10, is concatenated as a digit. For example, lengths 7, 6,
     * 9, 8 and 5 give "76985". That string's hashCode becomes the high 64 bits of the UUID and the
     * serial's hashCode the low 64 bits, so the same device and serial always give the same
     * result.
     */
    public static String uniqueDeviceId(String serial) {

        // The empty string in front forces string concatenation. Without it, the int remainders
        // would be added together numerically.
        String devIdShort = "" +
                Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                Build.DEVICE.length() % 10 + Build.MANUFACTURER.length() % 10 +
                Build.PRODUCT.length() % 10;
        String uniqueDeviceIdWeb;
        // The catch covers a null serial, whose hashCode call throws. In that case the hash of a
        // fixed literal is used, so a UUID is still returned.
        try {
            UUID deviceUuid = new UUID(devIdShort.hashCode(), serial.hashCode());
            uniqueDeviceIdWeb = deviceUuid.toString();

        } catch (Exception e) {
            UUID deviceUuid = new UUID(devIdShort.hashCode(), "serial".hashCode());
            uniqueDeviceIdWeb = deviceUuid.toString();
        }
        return uniqueDeviceIdWeb;
    }

    /**
     * Looks for a saved username in three places, in order: UserDefaults, then the credentials
     * file if storage permission is granted. If permission is denied, it falls back to
     * UserDefaults again. Any username it finds is put in the PIN field, and a login starts only
     * when the field is not blank and the network is up.
     */
    private void getSavedUsername() {
        shouldConnect = false;
        final UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        // This branch runs only when UserDefaults holds no username. The storage permission prompt
        // is shown only in that case.
        if (userDefaults.getUserName().isEmpty()) {
            Permissions.check(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
                @Override
                public void onGranted() {
                    // readFile returns null when the folder or file is missing, and the null check
                    // below then skips the login. The UDID is read in the same step so that
                    // startLogin can reuse a saved identifier.
                    String creds = readFile();
                    udid = readFileForUDID();
                    if (creds != null && !creds.isEmpty()) {
                        // readFile adds a newline after every line, so newlines are stripped
                        // before splitting. For example, "abc~~xyz\n" becomes "abc~~xyz", which
                        // splits to ["abc", "xyz"], and the username is "abc". A file with no
                        // separator yields its whole text as the username.
                        creds = creds.replace("\n", "");
                        String[] credentials = creds.split("~~");
                        String userName = credentials[0];
                        etPin.setText(userName);
                        if (!etPin.getText().toString().trim().isEmpty()) {
                            if (Connectivity.isConnected(getApplicationContext())) {
                                startLogin();
                            } else {
                                tvStatus.setText("Please check your internet");
                            }
                        }
                    }
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    // The UserDefaults username was already found empty on this path, so the PIN
                    // field stays blank and the blank check stops any login.
                    super.onDenied(context, deniedPermissions);
                    etPin.setText(userDefaults.getUserName());
                    udid = userDefaults.getUdid();
                    if (!etPin.getText().toString().trim().isEmpty()) {
                        if (Connectivity.isConnected(getApplicationContext())) {
                            startLogin();
                        } else {
                            tvStatus.setText("Please check your internet");
                        }
                    }
                }
            });

        } else {
            // A username is already saved, so no permission prompt is needed and the stored UDID
            // is reused.
            etPin.setText(userDefaults.getUserName());
            udid = userDefaults.getUdid();
            if (!etPin.getText().toString().trim().isEmpty()) {
                if (Connectivity.isConnected(getApplicationContext())) {
                    startLogin();
                } else {
                    tvStatus.setText("Please check your internet");
                }
            }
        }
    }

    /**
     * Sends the login request on the io scheduler and handles the reply on the main thread, since
     * the handler touches views. The password gets a fixed suffix before sending, and two constant
     * arguments go with it. On success, the account data is persisted, and then the code either
     * connects, disconnects or just refreshes the usage panel, depending on shouldConnect.
     */
    final void login(String url, final String username, final String pass, final String udid) {
        ApiUtils
                .getAPIService()
                .login(url, username, pass + "-44991221", udid, "3", "4")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                               @Override
                               public void onNext(String response) {
                                   // A null or empty body is treated the same as a network
                                   // failure.
                                   if (response != null && !response.equalsIgnoreCase("")) {


                                       try {
                                           JSONObject jsonObject = new JSONObject(response);
                                           // Only a response_code of "1" counts as success. A
                                           // missing key makes getString throw, and the outer
                                           // catch logs the error without showing any message to
                                           // the user.
                                           if (jsonObject.getString("response_code").equals("1")) {
                                               String server = jsonObject.getString("server_ip");
                                               String duServer = jsonObject.getString("server_ip_du");
                                               String remainingDays = jsonObject.getString("expire_in_days");
                                               JSONArray serverList = jsonObject.getJSONArray("ip_bundle");
                                               String validityData = jsonObject.getString("validity_date");
                                               // Nothing is saved and nothing happens next unless
                                               // ip_bundle has at least one entry. A success reply
                                               // with an empty bundle leaves the screen as it was.
                                               if (serverList != null && serverList.length() > 0) {
                                                   UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                                                   userDefaults.setUserName(username);
                                                   userDefaults.setPassword(username);
                                                   userDefaults.setServerList(serverList.toString());
                                                   userDefaults.setServer(server);
                                                   userDefaults.setDuServer(duServer);
                                                   userDefaults.setRemainingDays(remainingDays);
                                                   userDefaults.setValidity(validityData);
                                                   userDefaults.setLoggedIn(true);
                                                   userDefaults.save();
                                                   // The credentials file is written only when storage
                                                   // permission is already held. It is the same file
                                                   // getSavedUsername reads on a later start.
                                                   if (Application.hasPermissions(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                                       Application.getInstance().writeCredentialsFile(username, pass);
                                                   }

                                                   // shouldConnect is reset before acting, so a later
                                                   // login reply, such as one from updateServerList's
                                                   // refresh on resume, cannot trigger a second
                                                   // connect. With no attempt in progress and no tunnel
                                                   // up, the code rotates to the next server; otherwise
                                                   // it stops the current tunnel.
                                                   if (shouldConnect) {
                                                       shouldConnect = false;
                                                       if (!Application.isConnectAttempted && !Application.isConnected) {
                                                           connectNextServer();
                                                       } else {
                                                           disconnectVpn();
                                                       }
                                                   } else {
                                                       setUsageView();
                                                   }
                                               }
                                           } else {
                                               // The server's failure text is shown in the status
                                               // line. A reply without a message key is only
                                               // logged.
                                               try {
                                                   String message = jsonObject.getString("message");
                                                   tvStatus.setText(message);
                                                   Log.e("Login : ", message);
                                               } catch (Exception e) {
                                                   e.printStackTrace();
                                               }
                                           }
                                       } catch (Exception e) {
                                           Log.e("Login : ", e.getLocalizedMessage());
                                       }
                                   } else {
                                       tvStatus.setText("Could not connect to server.");

                                   }

                               }

                               @Override
                               public void onError(Throwable e) {

                                   // Transport errors such as a timeout or an HTTP failure end up
                                   // here and show the same text as an empty reply.
                                   tvStatus.setText("Could not connect to server.");
                                   e.printStackTrace();
                               }

                               @Override
                               public void onComplete() {
                               }
                           }
                );
    }

    /**
     * Builds Server objects from the stored JSON array. Every object must have all eight keys. If
     * any key is missing, getString or getInt throws, the catch runs, and the caller gets a new
     * empty list rather than a partial one.
     */
    private ArrayList<Server> parseServerArray(String allServersString) {
        allServers = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(allServersString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject != null) {
                    Server server = new Server();
                    server.ip = jsonObject.getString("ip");
                    server.bundleName = jsonObject.getString("bundleName");
                    server.ipName = jsonObject.getString("ipName");
                    server.note = jsonObject.getString("note");
                    server.typeTxt = jsonObject.getString("typeTxt");
                    server.priority = jsonObject.getString("priority");
                    server.type = jsonObject.getInt("type");
                    server.config = jsonObject.getString("config");

                    allServers.add(server);
                }
            }
            // On success, the returned list is the same object as the allServers field.
            return allServers;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Reads cred.txt from a subfolder of the app's private files directory. It returns null when
     * the folder or the file does not exist. Each line is followed by a newline in the result, and
     * an IOException partway through returns whatever was read before it.
     */
    private String readFile() {
        File root = new File(getFilesDir().getAbsolutePath() + "/sultan");
        if (!root.exists()) {
            return null;
        }
        final File file = new File(root, "cred.txt");
        if (!file.exists()) {
            return null;
        }
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text.toString();
    }

    /**
     * Reads udid.txt from a subfolder of external storage. It returns null when the folder or file
     * is missing, and otherwise the trimmed text, which is empty for an empty file. startLogin
     * treats an empty value the same as null and creates a new identifier.
     */
    private String readFileForUDID() {
        File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/sultan");
        if (!root.exists()) {
            return null;
        }
        final File file = new File(root, "udid.txt");
        if (!file.exists()) {
            return null;
        }
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text.toString().trim();
    }

    @SuppressLint("SetTextI18n")
    private void setUsageView() {
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());

        if (userDefaults.isLoggedIn()) {
            try {
                usageView.setVisibility(View.VISIBLE);
                String remainingDays = userDefaults.getRemainingDays();
                tvRemainingDays.setText("Remaining Days : " + remainingDays);
                String validity = userDefaults.getValidity();
                tvTotalTime.setText("Expiry : " + validity);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes the OpenConnect profile's UUID to GrantPermissionsActivity. The extra key is the
     * package name plus ".UUID", and that activity is expected to read it under the same key.
     */
    private void startOpenConnectVpn(VpnProfile vpnProfile) {
        Intent intent = new Intent(this, GrantPermissionsActivity.class);
        intent.putExtra(getPackageName() + ".UUID", vpnProfile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Maps the OpenConnect service state to the status text, power icon, ripple animation and
     * which panel is shown. It does nothing when the OpenVPN path is active, or before the
     * connector has bound to its service.
     */
    final void updateOpenConnectUI(OpenVpnService vpnService) {


        if (!Application.isOpenConnect) {
            return;
        }
        if (mConn != null && mConn.service!= null) {
            switch (mConn.service.getConnectionState()) {
                case OpenVpnService.CONNECTED:
                    tvStatus.setText(R.string.connected);
                    isConnecting = false;
                    try {
                        // The green ripple is started only on the change into the connected state.
                        // Repeated CONNECTED updates therefore do not restart the animation.
                        if (!Application.isConnected) {
                            Application.isConnected = true;
                            ivPower.setImageResource(R.drawable.ic_power_green);
                            connectView.cancelAnimation();
                            connectView.setAnimation(R.raw.connect_ripple_green);
                            connectView.playAnimation();
                        }

                        loginView.setVisibility(View.GONE);
                        dataView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Application.isConnected = true;
                    break;
                // Clearing both shared flags makes the next press of the power control start a
                // login and connect, instead of calling disconnectVpn.
                case OpenVpnService.DISCONNECTED:
                    isConnecting = false;
                    Application.isConnected = false;
                    Application.isConnectAttempted = false;
                    tvStatus.setText(R.string.demo_status);
                    try {
                        ivPower.setImageResource(R.drawable.ic_power_red);
                        connectView.cancelAnimation();
                        connectView.setAnimation(R.raw.connect_ripple_golden);
                        connectView.playAnimation();

                        dataView.setVisibility(View.GONE);
                        loginView.setVisibility(View.VISIBLE);
                        setUsageView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // The authenticating and authenticated states keep the login panel visible and
                // only change the status text. The traffic panel stays hidden until the state is
                // CONNECTED.
                case OpenVpnService.AUTHENTICATING:
                    Application.isConnected = false;
                    tvStatus.setText(R.string.authenticating);
                    try {
                        dataView.setVisibility(View.GONE);
                        loginView.setVisibility(View.VISIBLE);
                        setUsageView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case OpenVpnService.AUTHENTICATED:
                    Application.isConnected = false;

                    tvStatus.setText(R.string.authenticated);
                    try {
                        dataView.setVisibility(View.GONE);
                        loginView.setVisibility(View.VISIBLE);
                        setUsageView();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case OpenVpnService.CONNECTING:
                    Application.isConnected = false;
                    tvStatus.setText(R.string.connecting);
                    try {
                        // The golden ripple is started once per connection attempt, and
                        // isConnecting suppresses restarts on repeated CONNECTING updates.
                        if (!isConnecting) {
                            isConnecting = true;
                            ivPower.setImageResource(R.drawable.ic_power_golden);
                            connectView.cancelAnimation();
                            connectView.setAnimation(R.raw.connect_ripple_golden);
                            connectView.playAnimation();
                        }

                        dataView.setVisibility(View.GONE);
                        loginView.setVisibility(View.VISIBLE);
                        setUsageView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    /**
     * Rotates to the next saved server, wrapping around to the first. For example, with 3 servers
     * and a saved position of 2, the position becomes 3, which is not below the size, so it resets
     * to 0. The new position is saved before connecting, so each call moves one server further
     * even if the previous attempt failed.
     */
    void connectNextServer() {
        if (Connectivity.isConnected(getApplicationContext())) {
            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            allServers = parseServerArray(userDefaults.getServerList());
            // An empty list here also covers a stored list that failed to parse.
            if (allServers.isEmpty()) {
                tvStatus.setText("Could not read the server list.");
                return;
            }
            int currentServerId = userDefaults.getSelectedServerPosition();
            currentServerId++;
            if (currentServerId >= allServers.size()) {
                currentServerId = 0;
            }
            userDefaults.setSelectedServerPosition(currentServerId);
            userDefaults.save();
            Server server = allServers.get(currentServerId);
            // Set before the connection is started, so that a tap during the attempt is treated as
            // a disconnect request by connectVPN.
            Application.isConnectAttempted = true;
            // Type 1 selects OpenVPN and any other value selects OpenConnect. isOpenConnect is set
            // first so that only the matching status callbacks update the screen.
            if (server.type == 1) {
                Application.isOpenConnect = false;
                connectOpenVpnServer(server);
            } else {
                Application.isOpenConnect = true;
                connectAnyConnect(server.ip);
            }
        } else {
            tvStatus.setText("Please check your internet connection");
        }
    }

    /**
     * Repeats the login with the stored username, password and UDID to refresh the server list,
     * server addresses, remaining days and validity. It does not change the logged-in flag or the
     * username.
     */
    void updateServerList() {

        final UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        ApiUtils
                .getAPIService()
                .login(userDefaults.getConfigURL(), userDefaults.getUserName(), userDefaults.getPassword(), userDefaults.getUdid(), "3", "4")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                               @Override
                               public void onNext(String response) {
                                   if (response != null && !response.equalsIgnoreCase("")) {


                                       try {
                                           JSONObject jsonObject = new JSONObject(response);
                                           if (jsonObject.getString("response_code").equals("1")) {
                                               String server = jsonObject.getString("server_ip");
                                               String duServer = jsonObject.getString("server_ip_du");
                                               String remainingDays = jsonObject.getString("expire_in_days");
                                               String validityData = jsonObject.getString("validity_date");
                                               JSONArray serverList = jsonObject.getJSONArray("ip_bundle");
                                               // The stored values are overwritten only when the
                                               // new bundle has entries, so an empty bundle keeps
                                               // the previous list.
                                               if (serverList != null && serverList.length() > 0) {
                                                   UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                                                   userDefaults.setServerList(serverList.toString());
                                                   userDefaults.setServer(server);
                                                   userDefaults.setDuServer(duServer);
                                                   userDefaults.setRemainingDays(remainingDays);
                                                   userDefaults.setValidity(validityData);
                                                   userDefaults.save();
                                               }
                                           } else {
                                               String message = jsonObject.getString("message");
                                               Log.e("Update Server : ", message);
                                               // A non-success reply, such as an expired account,
                                               // stops any running tunnel and returns the screen to
                                               // the login panel.
                                               resetToLogin();
                                           }
                                       } catch (Exception e) {
                                           e.printStackTrace();
                                       }
                                   }

                               }

                               @Override
                               public void onError(Throwable e) {
                                   // Network errors during the refresh are only logged, and the
                                   // cached server list stays in use.
                                   e.printStackTrace();
                               }

                               @Override
                               public void onComplete() {
                               }
                           }
                );
    }


    /**
     * Builds and starts an OpenVPN profile from a server entry. Any profile with the same fixed
     * name is removed first, so only one exists at a time. The Base64 config is decoded as UTF-8,
     * its remoteIP token is replaced with the server address, and the result is parsed, given the
     * stored credentials, saved, and launched. Parse and I/O failures are only logged, and no
     * tunnel starts.
     */
    void connectOpenVpnServer(Server server) {
        try {
            ProfileManager pm = ProfileManager.getInstance(this);

            de.blinkt.openvpn.VpnProfile old = pm.getProfileByName("zem-vpn");
            if (old != null)
                pm.removeProfile(this, old);
            byte[] valueDecoded = Base64.decode(server.config, Base64.DEFAULT);
            String config = new String(valueDecoded, "UTF-8");
            final UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            // The chosen OpenVPN address is recorded in UserDefaults before parsing, so it is
            // saved even if the config later fails to parse.
            userDefaults.setOpenvpnServer(server.ip);
            userDefaults.save();


            String remote = server.ip;
            if (remote.contains(":")) {
                remote = remote.replace(":", " ");
            }
            config = config.replace("remoteIP", remote);
            BufferedReader br = new BufferedReader(new StringReader(config));
            ConfigParser configParser = new ConfigParser();
            try {

                configParser.parseConfig(br);
                de.blinkt.openvpn.VpnProfile vp = configParser.convertProfile();
                // The fixed name lets the next call find this profile and remove it.
                vp.mName = "zem-vpn";
                vp.mUsername = userDefaults.getUserName();
                vp.mPassword = userDefaults.getPassword();
                pm.addProfile(vp);
                pm.saveProfile(this, vp);
                // The profile list is saved together with the profile itself, so the library's
                // profile manager can find it by UUID when LaunchVPN starts.
                pm.saveProfileList(this);

                startVpnProfile(vp);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ConfigParser.ConfigParseError configParseError) {
                configParseError.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows OpenConnect traffic while connected: elapsed session time, per-update speeds from
     * deltaStats, and running totals from newStats. The session data field repeats the download
     * total. It reads mConn without a null check, so it must only be called once onResume has
     * created the connector.
     */
    void updateConnectedUi(OpenVpnService vpnService) {
        if (Application.isConnected && mConn.statsValid) {
            try {
                loginView.setVisibility(View.GONE);
                dataView.setVisibility(View.VISIBLE);
                tvSessionTime.setText(OpenVpnService.formatElapsedTime(vpnService.startTime.getTime()));
                tvUpSpeed.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.txBytes, true));
                tvUpVolume.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, false));
                tvDownSpeed.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.rxBytes, true));
                tvDownVolume.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, false));
                tvSessionData.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, false));

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                loginView.setVisibility(View.VISIBLE);
                setUsageView();
                dataView.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Starts the OpenVPN library's launcher, which looks up the profile by the UUID passed under
     * its shortcut-profile extra key.
     */
    void startVpnProfile(de.blinkt.openvpn.VpnProfile vp) {
        Intent intent = new Intent(getApplicationContext(), LaunchVPN.class);
        intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", vp.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Saves the server address and then starts the first existing OpenConnect profile, or a newly
     * created one if none exists. Only one OpenConnect profile is ever used.
     */
    void connectAnyConnect(String anyConnectServer) {
        final UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        userDefaults.setAnyConnectServer(anyConnectServer);
        userDefaults.save();
        VpnProfile vpnProfile;
        if (app.openconnect.core.ProfileManager.getProfiles().size() > 0)
            vpnProfile = app.openconnect.core.ProfileManager.getProfiles().iterator().next();
        else
            vpnProfile = app.openconnect.core.ProfileManager.create("1.1.1.1");

        startOpenConnectVpn(vpnProfile);
    }

    /**
     * Click handler for the power control. When idle, it requires a non-blank PIN and network
     * access, and sets shouldConnect so the login reply goes on to connect. In any other state,
     * the press disconnects.
     */
    public void connectVPN(View view) {
        if (!Application.isConnectAttempted && !Application.isConnected) {
            if (!etPin.getText().toString().trim().isEmpty()) {
                if (Connectivity.isConnected(getApplicationContext())) {
                    shouldConnect = true;
                    startLogin();
                } else {
                    tvStatus.setText("Please check your internet");
                }
            }
        } else {
            disconnectVpn();
        }
    }

    /**
     * Stops both paths, since either one may be running. The OpenConnect service is stopped
     * through the connector. The OpenVPN tunnel is stopped through the bound binder, but only
     * while VpnStatus reports it active. Remote call failures go to the VPN log rather than being
     * thrown.
     */
    void disconnectVpn() {
        if (mConn!=null && mConn.service!=null) {
            mConn.service.stopVPN();
        }
        if (VpnStatus.isVPNActive()) {
            // The connected profile is marked as disconnected before the stop call.
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            if (mService != null) {
                try {
                    mService.stopVPN(false);
                } catch (RemoteException e) {
                    VpnStatus.logException(e);
                }
            }
        }
    }

    /**
     * Disconnects and shows the login and usage panels. Any exception from the view updates is
     * caught and logged.
     */
    void resetToLogin() {
        try {
            disconnectVpn();
            dataView.setVisibility(View.GONE);
            loginView.setVisibility(View.VISIBLE);
            setUsageView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("HardwareIds")
    void startLogin() {
        tvStatus.setText("Getting User Info");
        final String pin = etPin.getText().toString().trim();
        if (udid == null || udid.length() == 0) {
            String androidId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // When ANDROID_ID is not available, uniqueDeviceId produces a stable substitute, so
            // the request never carries an empty identifier.
            udid = (androidId == null) ? uniqueDeviceId("sultan") : androidId;
            final UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            userDefaults.setUdid(udid);
            userDefaults.save();
            // The permission result only decides whether the UDID is also written to external
            // storage. Either way, the login still runs.
            Permissions.check(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
                @Override
                public void onGranted() {
                    // The file write runs in the background so that storage I/O does not block the
                    // main thread before login.
                    Application.getInstance().runInBackground(() -> {
                        Application.getInstance().writeUDIDToSDFile(udid);
                    });

                    UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                    login(userDefaults.getConfigURL(), pin, pin, udid);
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);
                    UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                    login(userDefaults.getConfigURL(), pin, pin, udid);
                }
            });


        } else {
            // A UDID that came from the file or from UserDefaults is saved again, so
            // updateServerList sends the same identifier later.
            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            userDefaults.setUdid(udid);
            userDefaults.save();
            login(userDefaults.getConfigURL(), pin, pin, udid);
        }
    }

    /**
     * Collapses the detail section by swapping the expanded and collapsed layouts.
     */
    public void hideDetailView(View view) {
        try {
            detailViewOn.setVisibility(View.GONE);
            detailViewOff.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Undoes onResume: stops the connector's dialog, unbinds the connector, removes both
        // VpnStatus listeners and unbinds the OpenVPN service. Without this, callbacks would keep
        // reaching a paused activity.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
        VpnStatus.removeStateListener(this);
        VpnStatus.removeByteCountListener(this);
        unbindService(mConnection);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new connector is made on each resume. onUpdate may arrive off the main thread, so its
        // work is posted to the UI thread.
        mConn = new VPNConnector(this, true) {
           @Override
            public void onUpdate(final OpenVpnService vpnService) {

                runOnUiThread(() -> {
                    // Traffic figures are drawn only on the OpenConnect path while connected.
                    // Status and panels are then handled by updateOpenConnectUI, which itself
                    // returns early on the OpenVPN path.
                    if (Application.isOpenConnect && mConn.service.getConnectionState() == OpenVpnService.CONNECTED) {
                        updateConnectedUi(vpnService);
                    }
                    updateOpenConnectUI(vpnService);
                });
            }
        };
        // BIND_AUTO_CREATE starts the OpenVPN service if it is not already running, so mService
        // can be obtained even when no tunnel is up.
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);

        // Refreshes the cached server list and account data every time the screen returns to the
        // foreground.
        updateServerList();
    }

    /**
     * Expands the detail section, the reverse of hideDetailView.
     */
    public void openDetailView(View view) {
        try {
            detailViewOff.setVisibility(View.GONE);
            detailViewOn.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setConnectedVPN(String s) {
    }

    public void showHidePassword(View view) {
        // Compares with the shared PasswordTransformationMethod instance to tell whether the PIN
        // is currently masked, and then switches to the other mode and icon.
        if (etPin.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
            ivVision.setImageResource(R.drawable.ic_vision_on);
            //Show Password
            etPin.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            ivVision.setImageResource(R.drawable.ic_vision_off);
            //Hide Password
            etPin.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    @Override
    public void updateByteCount(final long in, final long out, final long diffIn, final long diffOut) {
        if (!Application.isOpenConnect) {
            runOnUiThread(() -> {
                // Traffic is shown only while the library reports an active VPN and the shared
                // connected flag is set. Otherwise the login and usage panels come back.
                if (VpnStatus.isVPNActive() && Application.isConnected) {
                    try {
                        loginView.setVisibility(View.GONE);
                        dataView.setVisibility(View.VISIBLE);
                        tvSessionTime.setText(OpenVpnService.formatElapsedTime(OpenVPNService.mConnecttime));
                        tvDownVolume.setText(OpenVPNService.humanReadableByteCount(in, false, getResources()));
                        tvUpVolume.setText(OpenVPNService.humanReadableByteCount(out, false, getResources()));
                        tvDownSpeed.setText(OpenVPNService.humanReadableByteCount(diffIn, true, getResources()));
                        tvUpSpeed.setText(OpenVPNService.humanReadableByteCount(diffOut, true, getResources()));
                        tvSessionData.setText(OpenVPNService.humanReadableByteCount(in, false, getResources()));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        dataView.setVisibility(View.GONE);
                        loginView.setVisibility(View.VISIBLE);
                        setUsageView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            });
        }
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        if (Application.isOpenConnect) {
            return;
        }

        runOnUiThread(() -> {

            // Authentication failure clears the connected flag but keeps isConnectAttempted. A
            // later tap therefore goes to disconnectVpn and not to a new login.
            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_AUTH_FAILED) {
                Application.isConnected = false;
                tvStatus.setText(R.string.auth_failed);
                try {
                    dataView.setVisibility(View.GONE);
                    loginView.setVisibility(View.VISIBLE);
                    setUsageView();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_CONNECTED) {
                tvStatus.setText(R.string.connected);
                isConnecting = false;
                try {
                    // The same single-transition guard as the OpenConnect CONNECTED case: the
                    // green ripple starts only when the connected flag changes.
                    if (!Application.isConnected) {
                        Application.isConnected = true;
                        ivPower.setImageResource(R.drawable.ic_power_green);
                        connectView.cancelAnimation();
                        connectView.setAnimation(R.raw.connect_ripple_green);
                        connectView.playAnimation();
                    }

                    loginView.setVisibility(View.GONE);
                    dataView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Application.isConnected = true;
            }

            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET) {
                tvStatus.setText(R.string.no_reply_yet);
                try {
                    dataView.setVisibility(View.GONE);
                    loginView.setVisibility(View.VISIBLE);
                    setUsageView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED) {
                tvStatus.setText(R.string.got_reply);
                try {
                    dataView.setVisibility(View.GONE);
                    loginView.setVisibility(View.VISIBLE);
                    setUsageView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_NONETWORK) {
                tvStatus.setText(R.string.no_network);
                try {
                    dataView.setVisibility(View.GONE);
                    loginView.setVisibility(View.VISIBLE);
                    setUsageView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Not connected resets every connection flag and the red and golden visuals, so the
            // next tap starts a fresh login and connect.
            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_NOTCONNECTED) {
                tvStatus.setText(R.string.demo_status);
                isConnecting = false;
                Application.isConnected = false;
                Application.isConnectAttempted = false;
                try {
                    ivPower.setImageResource(R.drawable.ic_power_red);
                    connectView.cancelAnimation();
                    connectView.setAnimation(R.raw.connect_ripple_golden);
                    connectView.playAnimation();

                    dataView.setVisibility(View.GONE);
                    loginView.setVisibility(View.VISIBLE);
                    setUsageView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_VPNPAUSED) {
                tvStatus.setText(R.string.vpn_paused);
                try {
                    dataView.setVisibility(View.GONE);
                    loginView.setVisibility(View.VISIBLE);
                    setUsageView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The OpenVPN start level is shown as connecting, and isConnecting guards the
            // animation restart, just as the OpenConnect CONNECTING case does.
            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_START) {
                tvStatus.setText(R.string.connecting);
                try {
                    if (!isConnecting) {
                        isConnecting = true;
                        ivPower.setImageResource(R.drawable.ic_power_golden);
                        connectView.cancelAnimation();
                        connectView.setAnimation(R.raw.connect_ripple_golden);
                        connectView.playAnimation();
                    }

                    dataView.setVisibility(View.GONE);
                    loginView.setVisibility(View.VISIBLE);
                    setUsageView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

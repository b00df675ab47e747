/*
 * Wraps one private SharedPreferences file holding the login, device id, server list, account
 * dates and chosen servers. Setters only stage values in a single shared editor, and nothing is
 * stored until save() applies them. Callers must call save() after their setters, and getters on
 * the same instance see the new values only after that. Missing string keys read as empty, the
 * login flag as false and the server position as -1. The config URL falls back to a string
 * resource.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.talrivio.pro.R;

public class UserDefaults {
    /**
     * Name of the preferences file; tests also read and write it directly under this name.
     */
    private static final String PREFS = "user_defaults";
    private static final String USER_NAME = "user_name";
    private static final String PASSWORD = "password";
    private static final String UDID = "udid";
    private static final String SERVER_LIST = "server_list";
    private static final String SERVER = "server";
    private static final String DU_SERVER = "du_server";
    private static final String REMAINING_DAYS = "remaining_days";
    private static final String VALIDITY = "validity";
    private static final String LOGGED_IN = "logged_in";
    private static final String SELECTED_SERVER_POSITION = "selected_server_position";
    private static final String ANY_CONNECT_SERVER = "any_connect_server";
    private static final String OPENVPN_SERVER = "openvpn_server";
    private static final String CONFIG_URL = "config_url";

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * One editor is kept for the object's lifetime, so changes staged by several setters are
     * applied together by one save().
     */
    private final SharedPreferences.Editor editor;

    public UserDefaults(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public void save() {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously,
        // without reporting a failed write.
        editor.apply();
    }

    public String getUserName() {
        return preferences.getString(USER_NAME, "");
    }

    public void setUserName(String userName) {
        editor.putString(USER_NAME, userName);
    }

    public String getPassword() {
        return preferences.getString(PASSWORD, "");
    }

    public void setPassword(String password) {
        editor.putString(PASSWORD, password);
    }

    public String getUdid() {
        return preferences.getString(UDID, "");
    }

    public void setUdid(String udid) {
        editor.putString(UDID, udid);
    }

    public String getServerList() {
        return preferences.getString(SERVER_LIST, "");
    }

    public void setServerList(String serverList) {
        editor.putString(SERVER_LIST, serverList);
    }

    public void setServer(String server) {
        editor.putString(SERVER, server);
    }

    public void setDuServer(String duServer) {
        editor.putString(DU_SERVER, duServer);
    }

    public String getRemainingDays() {
        return preferences.getString(REMAINING_DAYS, "");
    }

    public void setRemainingDays(String remainingDays) {
        editor.putString(REMAINING_DAYS, remainingDays);
    }

    public String getValidity() {
        return preferences.getString(VALIDITY, "");
    }

    public void setValidity(String validity) {
        editor.putString(VALIDITY, validity);
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean(LOGGED_IN, false);
    }

    public void setLoggedIn(boolean loggedIn) {
        editor.putBoolean(LOGGED_IN, loggedIn);
    }

    public int getSelectedServerPosition() {
        // Defaults to -1 when nothing was saved; tests also store -1 to reset the choice.
        return preferences.getInt(SELECTED_SERVER_POSITION, -1);
    }

    public void setSelectedServerPosition(int position) {
        editor.putInt(SELECTED_SERVER_POSITION, position);
    }

    public String getAnyConnectServer() {
        return preferences.getString(ANY_CONNECT_SERVER, "");
    }

    public void setAnyConnectServer(String anyConnectServer) {
        editor.putString(ANY_CONNECT_SERVER, anyConnectServer);
    }

    public void setOpenvpnServer(String openvpnServer) {
        editor.putString(OPENVPN_SERVER, openvpnServer);
    }

    public String getConfigURL() {
        // Uses the config_url string resource when no URL is stored, so a stored value lets a test
        // send logins elsewhere.
        return preferences.getString(CONFIG_URL, context.getString(R.string.config_url));
    }
}

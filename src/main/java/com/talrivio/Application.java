/*
 * Holds process-wide state: the last created Application instance, static connection flags shared
 * across the app, and a single-thread executor that runs queued tasks one at a time in submission
 * order. It also checks runtime permissions and writes small text files into a sultan folder under
 * internal or external storage.
 */
package com.talrivio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Application extends android.app.Application {
    public static boolean isConnected = false;
    public static boolean isConnectAttempted = false;
    public static boolean isOpenConnect = false;

    private static Application instance;
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only here, so getInstance() returns null until onCreate has run.
        instance = this;
    }

    public static Application getInstance() {
        return instance;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // The first missing permission returns false; an empty list returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void runInBackground(Runnable runnable) {
        background.execute(runnable);
    }

    /** Keeps the PIN, which is also the password, in the app's own storage, where no other app reads it. */
    public void writeCredentialsFile(String username, String pass) {
        // Joins username and password with a literal ~~ and overwrites any earlier file.
        writeFile(getFilesDir(), "cred.txt", username + "~~" + pass);
    }

    public void writeUDIDToSDFile(String udid) {
        writeFile(Environment.getExternalStorageDirectory(), "udid.txt", udid);
    }

    private void writeFile(File storage, String name, String text) {
        File root = new File(storage, "sultan");
        // The mkdirs result is ignored; if the folder can't be made, the writer fails and the
        // error is only printed.
        root.mkdirs();
        try (FileWriter writer = new FileWriter(new File(root, name))) {
            writer.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

// Stand-in for Firebase Remote Config, a Google service this build can't reach: reads published
// values from the local .properties file named by the system property "remote.config".
package com.google.firebase.remoteconfig;

import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private Properties values = new Properties();
    private long fetchIntervalMillis;
    private long lastFetchTime;
    private boolean fetched;

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        fetchIntervalMillis = settings.minimumFetchInterval * 1000L;
        return Tasks.forResult(null);
    }

    /** Completes with true when values were read (or are still fresh), false otherwise. */
    public synchronized Task<Boolean> fetchAndActivate() {
        long now = SystemClock.elapsedRealtime();
        if (fetched && now - lastFetchTime < fetchIntervalMillis) {
            return Tasks.forResult(true);
        }
        String path = System.getProperty("remote.config");
        boolean ok = false;
        if (path != null) {
            Properties read = new Properties();
            try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
                read.load(reader);
                values = read;
                fetched = true;
                lastFetchTime = now;
                ok = true;
            } catch (Exception e) {
                // unreadable file: keep the values we have
            }
        }
        return Tasks.forResult(ok);
    }

    public synchronized String getString(String key) {
        return values.getProperty(key, "");
    }

    public synchronized boolean getBoolean(String key) {
        return Boolean.parseBoolean(values.getProperty(key));
    }
}

// Stand-in for the remote config service: reads published values from the local .properties file
// named by the system property "remote.config".
package unnamed;

import android.os.SystemClock;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class RemoteConfig {

    private static final RemoteConfig INSTANCE = new RemoteConfig();

    private Properties values = new Properties();
    private long fetchIntervalMillis;
    private long lastFetchTime;
    private boolean fetched;

    private RemoteConfig() {
    }

    public static RemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized void setConfigSettings(ConfigSettings settings) {
        fetchIntervalMillis = settings.fetchInterval * 1000L;
    }

    /** Completes with true when values were read (or are still fresh), false otherwise. */
    public synchronized Task<Boolean> fetch() {
        long now = SystemClock.elapsedRealtime();
        if (fetched && now - lastFetchTime < fetchIntervalMillis) {
            return new Task<>(true);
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
        return new Task<>(ok);
    }

    public synchronized String getString(String key) {
        return values.getProperty(key, "");
    }

    public synchronized boolean getBoolean(String key) {
        return Boolean.parseBoolean(values.getProperty(key));
    }
}

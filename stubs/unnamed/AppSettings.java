// Stand-in for the app-wide SDK settings switch: only keeps the enabled flag.
package unnamed;

public class AppSettings {

    private static final AppSettings INSTANCE = new AppSettings();

    private boolean enabled;

    private AppSettings() {
    }

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

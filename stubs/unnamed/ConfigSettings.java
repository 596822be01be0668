// Stand-in for the remote config service's settings: only the minimum fetch interval.
package unnamed;

public class ConfigSettings {

    final long fetchInterval;

    private ConfigSettings(long fetchInterval) {
        this.fetchInterval = fetchInterval;
    }

    public static class Builder {
        private long fetchInterval;

        /** Seconds during which a successful fetch is reused. */
        public Builder setFetchInterval(long seconds) {
            fetchInterval = seconds;
            return this;
        }

        public ConfigSettings build() {
            return new ConfigSettings(fetchInterval);
        }
    }
}

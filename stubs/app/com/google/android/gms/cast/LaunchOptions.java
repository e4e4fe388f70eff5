// Stand-in for the cast library's LaunchOptions: how the receiver app is launched.
package com.google.android.gms.cast;

public class LaunchOptions {

    /**
     * No getter here, unlike the library's getRelaunchIfRunning.
     */
    private final boolean relaunchIfRunning;

    private LaunchOptions(boolean relaunchIfRunning) {
        this.relaunchIfRunning = relaunchIfRunning;
    }

    public static final class Builder {

        private boolean relaunchIfRunning;

        public Builder setRelaunchIfRunning(boolean relaunchIfRunning) {
            this.relaunchIfRunning = relaunchIfRunning;
            return this;
        }

        public LaunchOptions build() {
            return new LaunchOptions(relaunchIfRunning);
        }
    }
}

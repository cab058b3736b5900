// Stand-in for UXCam's UXConfig: the app key and recording options UXCam starts with.
package com.uxcam.datamodel;

public class UXConfig {

    public final String appKey;
    public final boolean automaticScreenNameTagging;
    public final boolean improvedScreenCapture;

    private UXConfig(Builder builder) {
        appKey = builder.appKey;
        automaticScreenNameTagging = builder.automaticScreenNameTagging;
        improvedScreenCapture = builder.improvedScreenCapture;
    }

    /**
     * This builder offers only the two switches below, while the real UXConfig.Builder takes more
     * options, such as multi-session recording and crash handling.
     */
    public static class Builder {
        private final String appKey;
        private boolean automaticScreenNameTagging = true;
        private boolean improvedScreenCapture;

        public Builder(String appKey) {
            this.appKey = appKey;
        }

        public Builder enableAutomaticScreenNameTagging(boolean enable) {
            automaticScreenNameTagging = enable;
            return this;
        }

        public Builder enableImprovedScreenCapture(boolean enable) {
            improvedScreenCapture = enable;
            return this;
        }

        public UXConfig build() {
            return new UXConfig(this);
        }
    }
}

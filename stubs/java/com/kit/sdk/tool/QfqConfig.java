// Stand-in for the app's ad SDK (com.kit.sdk.tool), which is not served (README).
package com.kit.sdk.tool;

public class QfqConfig {

    public final String appId, appName, appChannel, componentVersion, appPackage, secret;
    public final boolean debug;

    private QfqConfig(Builder builder) {
        appId = builder.appId;
        appName = builder.appName;
        appChannel = builder.appChannel;
        componentVersion = builder.componentVersion;
        appPackage = builder.appPackage;
        secret = builder.secret;
        debug = builder.debug;
    }

    public static class Builder {

        private String appId, appName, appChannel, componentVersion, appPackage, secret;
        private boolean debug;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder appChannel(String appChannel) {
            this.appChannel = appChannel;
            return this;
        }

        public Builder componentVersion(String componentVersion) {
            this.componentVersion = componentVersion;
            return this;
        }

        public Builder appPackage(String appPackage) {
            this.appPackage = appPackage;
            return this;
        }

        public Builder secret(String secret) {
            this.secret = secret;
            return this;
        }

        public Builder isDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public QfqConfig build() {
            return new QfqConfig(this);
        }
    }
}

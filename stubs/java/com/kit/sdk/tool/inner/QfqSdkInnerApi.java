// Stand-in for the app's ad SDK (com.kit.sdk.tool), which is not served (README).
package com.kit.sdk.tool.inner;

import com.kit.sdk.tool.QfqConfig;

public class QfqSdkInnerApi {

    private static final QfqSdkInnerApi API_MANAGER = new QfqSdkInnerApi();
    private QfqConfig startedConfig;
    private boolean sdkReady;

    public static QfqSdkInnerApi getApiManager() {
        return API_MANAGER;
    }

    /**
     * QfqAdSdk's record of a start: the config of a successful one, or null.
     */
    public void started(QfqConfig config, boolean fullMode) {
        startedConfig = config;
        sdkReady = config != null && fullMode;
    }

    public QfqConfig getStartedConfig() {
        return startedConfig;
    }

    public boolean isSdkReady() {
        return sdkReady;
    }
}

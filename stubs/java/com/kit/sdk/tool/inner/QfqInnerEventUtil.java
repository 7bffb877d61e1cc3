// Stand-in for the app's ad SDK (com.kit.sdk.tool), which is not served (README).
package com.kit.sdk.tool.inner;

import android.util.Log;

import com.kit.sdk.tool.QfqConfig;

public class QfqInnerEventUtil {

    private static final String TAG = "QfqInnerEventUtil";

    public static void eventStatistics(String event, String value) {
        Log.i(TAG, event + " " + value);
    }

    public static String getChannelId() {
        QfqConfig config = QfqSdkInnerApi.getApiManager().getStartedConfig();
        return config == null ? null : config.appChannel;
    }

    public static String getAppId() {
        QfqConfig config = QfqSdkInnerApi.getApiManager().getStartedConfig();
        return config == null ? null : config.appId;
    }
}

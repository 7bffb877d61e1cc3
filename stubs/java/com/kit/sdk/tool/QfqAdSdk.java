// Stand-in for the app's ad SDK (com.kit.sdk.tool), which is not served (README).
package com.kit.sdk.tool;

import android.app.Application;
import android.text.TextUtils;

import com.kit.sdk.tool.inner.QfqSdkInnerApi;

public class QfqAdSdk {

    private static final QfqUserManager USER_MANAGER = new QfqUserManager();
    private static QfqConfig config;

    /**
     * A start succeeds when the config has an app id and a secret; the config is kept for reloadSdk.
     */
    public static void init(Application application, QfqConfig qfqConfig, boolean fullMode, QfqInitializeCallback callback) {
        config = qfqConfig;
        QfqSdkInnerApi.getApiManager().started(null, false);
        if (qfqConfig == null || TextUtils.isEmpty(qfqConfig.appId) || TextUtils.isEmpty(qfqConfig.secret)) {
            callback.onQfqInitFailed("appId and secret are required");
            return;
        }
        QfqSdkInnerApi.getApiManager().started(qfqConfig, fullMode);
        callback.onQfqInitSucceed();
    }

    public static void reloadSdk(boolean fullMode, QfqInitializeCallback callback) {
        init(null, config, fullMode, callback);
    }

    public static QfqUserManager getUserManager() {
        return USER_MANAGER;
    }
}

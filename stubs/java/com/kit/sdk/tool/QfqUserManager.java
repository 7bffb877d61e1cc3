// Stand-in for the app's ad SDK (com.kit.sdk.tool), which is not served (README).
package com.kit.sdk.tool;

import android.text.TextUtils;

import com.kit.sdk.tool.inner.QfqSdkInnerApi;
import com.kit.sdk.tool.model.QfqUserInfo;

public class QfqUserManager {

    public interface UserListener {

        void loginFailed(String errorMsg);

        void loginSucceed(QfqUserInfo qfqUserInfo);
    }

    /**
     * Called when the user opens a WeChat mini program from the SDK.
     */
    public interface WxBindListener {

        void onWxBind(String userName, String path);
    }

    private WxBindListener wxBindListener;

    public WxBindListener getWxBindListener() {
        return wxBindListener;
    }

    public void setWxBindListener(WxBindListener listener) {
        wxBindListener = listener;
    }

    public void login(UserListener listener) {
        loginAs(null, listener);
    }

    public void login(String openId, UserListener listener) {
        if (TextUtils.isEmpty(openId)) {
            listener.loginFailed("openId is empty");
        } else {
            loginAs(openId, listener);
        }
    }

    private static void loginAs(String openId, UserListener listener) {
        if (QfqSdkInnerApi.getApiManager().getStartedConfig() == null) {
            listener.loginFailed("the sdk has not started");
        } else {
            listener.loginSucceed(new QfqUserInfo(openId));
        }
    }
}

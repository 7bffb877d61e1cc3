/*
 * Holds the host app's settings that QfqManager reads while starting the SDK. The builder fills
 * the fixed fields, while appChannel and wechatId are set later by QfqManager: the channel during
 * init and the WeChat id lazily from the template. The app id and channel getters prefer non-empty
 * values from QfqInnerEventUtil over the stored ones, so a value set here is not always the one
 * returned.
 */
package vip.qfq.component.sdk;

import android.text.TextUtils;

import com.kit.sdk.tool.inner.QfqInnerEventUtil;

public class QfqSdkConfig {
    private String appId;
    private String appName;
    private String appChannel;
    private String md5;
    private String umengSecret;
    private String pushActivityName;
    private boolean debug;
    private boolean wechatLogin;
    private String wechatId;

    public String getAppChannel() {
        String channelId = QfqInnerEventUtil.getChannelId();
        // If the inner util gives an empty channel, the value QfqManager.init stored from the
        // manifest or HumeSDK is returned instead.
        return TextUtils.isEmpty(channelId) ? appChannel : channelId;
    }

    public String getAppId() {
        String innerAppId = QfqInnerEventUtil.getAppId();
        // Same rule as the channel: a non-empty app id from QfqInnerEventUtil overrides the one
        // set through the builder.
        return TextUtils.isEmpty(innerAppId) ? appId : innerAppId;
    }

    public String getAppName() {
        return appName;
    }

    public String getMd5() {
        return md5;
    }

    public String getPushActivityName() {
        return pushActivityName;
    }

    public String getUmengSecret() {
        return umengSecret;
    }

    public String getWechatId() {
        return wechatId;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isWechatLogin() {
        return wechatLogin;
    }

    public void setAppChannel(String appChannel) {
        this.appChannel = appChannel;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setPushActivityName(String pushActivityName) {
        this.pushActivityName = pushActivityName;
    }

    public void setUmengSecret(String umengSecret) {
        this.umengSecret = umengSecret;
    }

    public void setWechatId(String wechatId) {
        this.wechatId = wechatId;
    }

    public void setWechatLogin(boolean wechatLogin) {
        this.wechatLogin = wechatLogin;
    }

    /**
     * Covers every field except appChannel and wechatId; each build creates a new config, so one
     * builder can produce several independent configs.
     */
    public final static class Builder {
        private String appId;
        private String appName;
        private String md5;
        private String umengSecret;
        private String pushActivityName;
        private boolean wechatLogin;
        private boolean debug;

        public Builder() {
        }

        public QfqSdkConfig build() {
            QfqSdkConfig config = new QfqSdkConfig();
            config.setAppName(appName);
            config.setAppId(appId);
            config.setMd5(md5);
            config.setDebug(debug);
            config.setUmengSecret(umengSecret);
            config.setPushActivityName(pushActivityName);
            config.setWechatLogin(wechatLogin);
            return config;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setMd5(String md5) {
            this.md5 = md5;
            return this;
        }

        public Builder setPushActivityName(String pushActivityName) {
            this.pushActivityName = pushActivityName;
            return this;
        }

        public Builder setUmengSecret(String umengSecret) {
            this.umengSecret = umengSecret;
            return this;
        }

        public Builder setWechatLogin(boolean wechatLogin) {
            this.wechatLogin = wechatLogin;
            return this;
        }
    }
}

// Stand-in for the app's ad SDK (com.kit.sdk.tool), which is not served (README).
package com.kit.sdk.tool.model;

public class QfqUserInfo {

    public final String openId;

    public QfqUserInfo(String openId) {
        this.openId = openId;
    }
}

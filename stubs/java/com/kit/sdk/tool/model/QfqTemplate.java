// Stand-in for the app's ad SDK (com.kit.sdk.tool), which is not served (README).
package com.kit.sdk.tool.model;

public class QfqTemplate {

    private final String weChatAppID;

    public QfqTemplate(String weChatAppID) {
        this.weChatAppID = weChatAppID;
    }

    public String getWeChatAppID() {
        return weChatAppID;
    }
}

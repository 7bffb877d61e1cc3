// Stand-in for the app's ad SDK (com.kit.sdk.tool), which is not served (README).
package com.kit.sdk.tool;

public interface QfqInitializeCallback {

    void onQfqInitFailed(String reason);

    void onQfqInitSucceed();
}

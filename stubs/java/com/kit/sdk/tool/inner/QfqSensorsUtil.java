// Stand-in for the app's ad SDK (com.kit.sdk.tool), which is not served (README).
package com.kit.sdk.tool.inner;

import android.util.Log;

public class QfqSensorsUtil {

    private static final String TAG = "QfqSensorsUtil";

    public static void profileSetOnce(boolean value) {
        Log.i(TAG, "profileSetOnce " + value);
    }

    public static void trackAppInstall() {
        Log.i(TAG, "trackAppInstall");
    }
}

// Stand-in for the ad-attribution channel SDK (HumeSDK), which is not served: reads the channel that
// a channel packer writes into the app's APK as its zip comment.
package com.bytedance.hume.readapk;

import android.content.Context;
import android.text.TextUtils;

import java.util.zip.ZipFile;

public class HumeSDK {

    /**
     * The APK's zip comment, or null when it has none or can't be read.
     */
    public static String getChannel(Context context) {
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            String comment = apk.getComment();
            return TextUtils.isEmpty(comment) ? null : comment;
        } catch (Exception e) {
            return null;
        }
    }
}

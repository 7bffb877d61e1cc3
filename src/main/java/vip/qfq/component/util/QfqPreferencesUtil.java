/*
 * Static getters and setters over one private preferences file, looked up through the given
 * context on each call.
 */
package vip.qfq.component.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 千帆圈的本地存储，全部放在同一个 SharedPreferences 文件里
 */
public class QfqPreferencesUtil {

    private static final String FILE_NAME = "qfq_component";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply updates memory at once and writes to disk later, so a read straight after this
        // already sees the new value.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key) {
        // An absent key gives null.
        return getString(context, key, null);
    }

    public static String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }
}

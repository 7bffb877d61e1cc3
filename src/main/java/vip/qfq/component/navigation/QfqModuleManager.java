/*
 * Keeps one process-wide instance that reads the app's template asset on the first request and
 * caches the result. The loaded flag is set before the read. A missing file or bad JSON is
 * therefore logged once, and null is returned on every later call. synchronized keeps two threads
 * from reading at once.
 */
package vip.qfq.component.navigation;

import android.content.Context;
import android.util.Log;

import com.kit.sdk.tool.model.QfqTemplate;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

public class QfqModuleManager {

    private static final String TAG = "QfqModuleManager";
    private static final QfqModuleManager INSTANCE = new QfqModuleManager();
    private boolean templateLoaded;
    private QfqTemplate template;

    private QfqModuleManager() {
    }

    public static QfqModuleManager getInstance() {
        return INSTANCE;
    }

    /**
     * 应用的模板，第一次调用时从 assets/qfq_template.json 读取；应用没有提供时为 null
     */
    public synchronized QfqTemplate getTemplate(Context context) {
        if (!templateLoaded) {
            templateLoaded = true;
            try (InputStream in = context.getAssets().open("qfq_template.json")) {
                // The \\A delimiter makes the whole stream a single token.
                JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                template = new QfqTemplate(json.optString("weChatAppID"));
            } catch (Exception e) {
                Log.w(TAG, "no template: " + e);
            }
        }
        return template;
    }
}

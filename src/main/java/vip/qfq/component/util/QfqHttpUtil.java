/*
 * post joins the root and the path into the URL, params collects the form fields, and send runs
 * request on a new thread. The reply body is parsed as JSON. Code 0 casts its data field to the
 * callback's class and calls onSuccess. Any other or missing code, a failed cast or any exception
 * calls onError with the msg field or the exception text. Both callbacks are posted to the main
 * looper.
 */
package vip.qfq.component.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * 表单 POST 请求：在子线程发出，结果回到主线程。应答为 {"code":0,"msg":"…","data":{…}}
 */
public class QfqHttpUtil {

    private static final String TAG = "QfqHttpUtil";
    private final String url;
    private final Map<String, Object> params = new LinkedHashMap<>();

    private QfqHttpUtil(String url) {
        this.url = url;
    }

    public static QfqHttpUtil post(String api, String path) {
        return new QfqHttpUtil(api + path);
    }

    /**
     * A repeated key replaces the value but keeps its first place in the form, as LinkedHashMap
     * does.
     */
    public QfqHttpUtil params(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public <T> void send(QfqHttpCallback<T> callback) {
        // The handler is bound to the main looper, not the caller's, so results arrive on the main
        // thread whichever thread calls send.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                JSONObject reply = new JSONObject(request());
                if (reply.optInt("code", -1) == 0) {
                    // opt gives null for an absent data field, and cast lets null through. A JSON
                    // type other than T throws ClassCastException and ends in onError.
                    T data = callback.type.cast(reply.opt("data"));
                    main.post(() -> callback.onSuccess(data));
                } else {
                    String msg = reply.optString("msg");
                    main.post(() -> callback.onError(msg));
                }
            } catch (Exception e) {
                main.post(() -> callback.onError(e.toString()));
            }
        }).start();
    }

    private String request() throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            Object value = param.getValue();
            // A null value is sent as an empty field: key unionId with value null gives
            // "unionId=".
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Status 400 and above reads the error stream, so an error body in the same JSON shape
            // still reaches the code check.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                // An empty body returns "", which JSONObject rejects, so that case also ends in
                // onError.
                return scanner.hasNext() ? scanner.next() : "";
            }
        } finally {
            connection.disconnect();
        }
    }

    public static class QfqHttpCallback<T> {

        private final Class<T> type;

        public QfqHttpCallback(Class<T> type) {
            this.type = type;
        }

        public void onError(String msg) {
            Log.w(TAG, "request failed: " + msg);
        }

        public void onSuccess(T data) {
            Log.d(TAG, "request succeeded: " + data);
        }
    }
}

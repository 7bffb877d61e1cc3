// Stand-in for the data API server (share/bindwechat), which can't be had: a small working
// replacement on loopback. Start it with `java stubs/DataApiServer.java PORT` and point the app at it
// with the system property qfq.data.api=http://127.0.0.1:PORT/ (README).

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public class DataApiServer {

    public static void main(String[] args) throws IOException {
        Map<String, Map<String, String>> bound = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/share/bindwechat", exchange -> {
            Map<String, String> form = new LinkedHashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
                }
            }
            String openId = form.get("openId");
            String reply;
            if (openId == null || openId.isEmpty()) {
                reply = "{\"code\":1,\"msg\":\"openId is required\"}";
            } else if (bound.putIfAbsent(openId, form) != null) {
                reply = "{\"code\":2,\"msg\":\"该微信号已绑定，无需重复绑定\"}";
            } else {
                StringBuilder data = new StringBuilder();
                form.forEach((key, value) -> data.append(data.length() == 0 ? "" : ",").append(quote(key)).append(':').append(quote(value)));
                reply = "{\"code\":0,\"msg\":\"ok\",\"data\":{" + data + "}}";
            }
            System.out.println(form + " -> " + reply);
            byte[] bytes = reply.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("data API on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }
}

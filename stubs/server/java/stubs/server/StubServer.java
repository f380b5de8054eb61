package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the servers the visitor app talks to: the property API (wuye), app-api, park and
 * talkback hosts. One HTTP server on 127.0.0.1:18080 (where src/main/res/values/config.xml points
 * every host); each endpoint is a handler registered under its path, answering from the data file
 * server-data.json (units, doors, buildings, rooms, owners, the current app version) and from
 * what earlier requests stored.
 */
public class StubServer {

    public static final int PORT = 18080;

    /** One endpoint: reads the request, writes the answer. */
    public interface Endpoint {
        void answer(Request request) throws IOException;
    }

    private static final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static JsonObject data;

    /** Registers an endpoint under its path; a path ending in "/" takes every path below it. */
    public static void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** Starts the server (or, if it runs, resets it) with the data file and no stored state. */
    public static synchronized void start() throws IOException {
        data = JsonParser.parseReader(new InputStreamReader(
                StubServer.class.getResourceAsStream("/server-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        endpoints.clear();
        PropertyApi.register();
        PushHost.register();
        UploadHost.register();
        OwnerPhone.register();
        AppUpdateApi.register();
        ParkApi.register();
        TalkbackApi.register();
        if (server == null) {
            // Another run on this machine may hold the port for a while: wait for it (up to 3 minutes).
            for (int tries = 0; server == null; tries++) {
                try {
                    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
                } catch (BindException e) {
                    if (tries == 360) {
                        throw e;
                    }
                    sleep(500);
                }
            }
            server.createContext("/", StubServer::dispatch);
            server.start();
        }
    }

    private static void sleep(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The data the server answers from; a test may change it. */
    public static JsonObject data() {
        return data;
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        try {
            String path = exchange.getRequestURI().getPath();
            Endpoint endpoint = endpoints.get(path);
            for (Map.Entry<String, Endpoint> e : endpoints.entrySet()) {
                if (endpoint == null && e.getKey().endsWith("/") && path.startsWith(e.getKey())) {
                    endpoint = e.getValue();
                }
            }
            if (endpoint == null) {
                request.reply(404, "text/plain", ("no endpoint " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                endpoint.answer(request);
            }
        } catch (RuntimeException e) {
            request.reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    // ---- data look-ups ----

    static JsonObject unit(String unitId) {
        for (JsonElement unit : data.getAsJsonArray("units")) {
            if (unit.getAsJsonObject().get("unitId").getAsString().equals(unitId)) {
                return unit.getAsJsonObject();
            }
        }
        return null;
    }

    /** The unit of the request's unitId; when there is none, answers so and gives null. */
    static JsonObject unit(Request request) throws IOException {
        JsonObject unit = unit(request.param("unitId"));
        if (unit == null) {
            request.json(answer("404", "单元不存在"));
        }
        return unit;
    }

    /** The area code of a unit id, by the app's rule: characters 2 to 5 of ids longer than five. */
    static JsonObject unitByAreaCode(String areaCode) {
        for (JsonElement unit : data.getAsJsonArray("units")) {
            String unitId = unit.getAsJsonObject().get("unitId").getAsString();
            if ((unitId.length() > 5 ? unitId.substring(2, 6) : unitId).equals(areaCode)) {
                return unit.getAsJsonObject();
            }
        }
        return null;
    }

    /** The entry of unit's list whose key has the given value, or null. */
    static JsonObject find(JsonObject unit, String list, String key, String value) {
        for (JsonElement e : unit.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static String str(JsonObject object, String key) {
        return object.get(key).getAsString();
    }

    static JsonArray array(JsonObject object, String key) {
        return object.getAsJsonArray(key);
    }

    // ---- answers ----

    /** {"code":"200","desc":"成功","data":data} */
    static Map<String, Object> ok(Object data) {
        Map<String, Object> answer = answer("200", "成功");
        answer.put("data", data);
        return answer;
    }

    static Map<String, Object> answer(String code, String desc) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("desc", desc);
        return answer;
    }

    /** The request and its reply. */
    public static class Request {
        private final HttpExchange exchange;
        private final Map<String, String> params = new HashMap<>();
        private byte[] bytes;

        Request(HttpExchange exchange) {
            this.exchange = exchange;
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        public String method() {
            return exchange.getRequestMethod();
        }

        public String path() {
            return exchange.getRequestURI().getPath();
        }

        /** The query parameter, or null when absent. */
        public String param(String name) {
            return params.get(name);
        }

        /** The host the client asked for, e.g. "127.0.0.1:18080". */
        public String host() {
            return exchange.getRequestHeaders().getFirst("Host");
        }

        public String body() throws IOException {
            return new String(bytes(), StandardCharsets.UTF_8);
        }

        public byte[] bytes() throws IOException {
            if (bytes == null) {
                try (InputStream in = exchange.getRequestBody()) {
                    bytes = in.readAllBytes();
                }
            }
            return bytes;
        }

        public void json(Object answer) throws IOException {
            reply(200, "application/json; charset=UTF-8", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
        }

        public void reply(int status, String type, byte[] bytes) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}

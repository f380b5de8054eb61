package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the talkback push host: a socket server on 127.0.0.1 speaking the protocol of the
 * app's CloudPushManager (one JSON object a line: login with device id and token, pushed messages,
 * and the app's received/processed reports), and the park host's getuser endpoint, which gives a
 * device (by MAC) its push host, id and token.
 */
public class PushHost {

    static final String GETUSER = "/yihao01-switch-api/publishcard/talkback/device/getuser";

    /** device id → token */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** device id → its logged-in connection */
    private static final Map<String, Socket> connections = new ConcurrentHashMap<>();
    /** message id → {deviceId, uid, sent, received, processed} */
    public static final Map<Integer, Map<String, Object>> messages = new ConcurrentHashMap<>();
    private static final AtomicInteger messageIds = new AtomicInteger();
    private static final SecureRandom random = new SecureRandom();
    private static ServerSocket server;

    static synchronized void register() throws IOException {
        tokens.clear();
        messages.clear();
        for (Socket s : connections.values()) {
            s.close();
        }
        connections.clear();
        if (server == null) {
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(PushHost::accept, "push-host");
            accept.setDaemon(true);
            accept.start();
        }

        StubServer.on(GETUSER, request -> {
            String mac = request.param("mac");
            if (mac == null || mac.isEmpty()) {
                request.json(StubServer.answer("400", "缺少MAC"));
                return;
            }
            String id = deviceId(mac);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("host", server.getInetAddress().getHostAddress());
            data.put("port", server.getLocalPort());
            data.put("privateKey", hex(16));
            data.put("id", id);
            data.put("token", tokens.computeIfAbsent(id, k -> hex(16)));
            data.put("type", 1);
            request.json(StubServer.ok(data));
        });
    }

    public static boolean isConnected(String mac) {
        return connections.containsKey(deviceId(mac));
    }

    static String deviceId(String mac) {
        return "D" + mac.toUpperCase().replace(":", "");
    }

    /**
     * Pushes {"operator":operator, extra...} to the device of mac; a device that is not connected gets
     * it in the push list of its next login. Gives the message id.
     */
    public static int send(String mac, int operator, Map<String, Object> extra) {
        Map<String, Object> uid = new LinkedHashMap<>(extra);
        uid.put("operator", operator);
        int id = messageIds.incrementAndGet();
        Map<String, Object> message = new ConcurrentHashMap<>();
        message.put("deviceId", deviceId(mac));
        message.put("uid", new Gson().toJson(uid));
        message.put("sent", System.currentTimeMillis());
        messages.put(id, message);
        Socket s = connections.get(deviceId(mac));
        if (s != null) {
            Map<String, Object> push = new LinkedHashMap<>();
            push.put("cmd", "push");
            push.put("id", id);
            push.put("uid", message.get("uid"));
            push.put("status", 0);
            push.put("sendTime", message.get("sent"));
            push.put("effectTime", message.get("sent"));
            push.put("expireTime", (Long) message.get("sent") + 60000);
            write(s, push);
        }
        return id;
    }

    private static void accept() {
        while (true) {
            try {
                Socket s = server.accept();
                Thread reader = new Thread(() -> serve(s), "push-host-connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                JsonObject json = JsonParser.parseString(line).getAsJsonObject();
                String cmd = json.get("cmd").getAsString();
                if (cmd.equals("login")) {
                    login(s, json.get("deviceId").getAsString(), json.get("token").getAsString());
                } else if (cmd.equals("received") || cmd.equals("processed")) {
                    Map<String, Object> message = messages.get(json.get("id").getAsInt());
                    if (message != null && connections.get(message.get("deviceId")) == s) {
                        message.put(cmd, json.get("time").getAsLong());
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // the connection ended
        } finally {
            connections.values().remove(s);
        }
    }

    /**
     * A known token logs the device in and gets the messages it has not processed as its push list;
     * any other is refused and the connection closed.
     */
    private static void login(Socket s, String deviceId, String token) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("cmd", "login");
        if (!token.equals(tokens.get(deviceId))) {
            answer.putAll(StubServer.answer("401", "token无效"));
            write(s, answer);
            s.close();
            return;
        }
        connections.put(deviceId, s);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<Map<String, Object>> pushList = new ArrayList<>();
        for (Map.Entry<Integer, Map<String, Object>> e : messages.entrySet()) {
            Map<String, Object> message = e.getValue();
            if (deviceId.equals(message.get("deviceId")) && !message.containsKey("processed")) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("action", message.get("uid"));
                item.put("effectTime", format.format(new Date((Long) message.get("sent"))));
                item.put("expireTime", format.format(new Date((Long) message.get("sent") + 60000)));
                item.put("createTime", format.format(new Date((Long) message.get("sent"))));
                item.put("id", e.getKey());
                item.put("state", 0);
                pushList.add(item);
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("pushList", pushList);
        answer.putAll(StubServer.ok(data));
        write(s, answer);
    }

    private static void write(Socket s, Map<String, Object> json) {
        try {
            synchronized (s) {
                OutputStream out = s.getOutputStream();
                out.write((new Gson().toJson(json) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            connections.values().remove(s);
        }
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return UploadHost.hex(b);
    }
}

/*
 * Keeps one line-based JSON connection to the push host on a background thread. getInstance
 * creates the single instance and starts connect, which logs in and then reads lines until the
 * socket ends. Each login answer or push line becomes a deliver call, which hands it to the
 * listener or queues it in pending until setPushListener supplies one. The socket field is shared
 * under the instance lock by connect, close, send and isConnected, so reports sent from other
 * threads write through the same socket the reader uses.
 */
package com.torsano.visitor.ui.component.push;

import android.content.Context;

import com.torsano.visitor.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the push host: one TCP connection carrying a JSON object per line. It logs in with the
 * device id and token ({"cmd":"login",...}); the answer goes to the listener's onNext as a JSONObject,
 * each {"cmd":"push",...} to its onProgress as a PushMessage. reportReceived and reportProcessed tell
 * the host what became of a message. Connecting and reading run on a thread of their own.
 */
public class CloudPushManager {

    /**
     * Also used as the name of the connection thread.
     */
    private static final String TAG = "CloudPushManager";
    private static CloudPushManager instance;

    private final PushConfig config;
    private Socket socket;
    private NoOpCallback listener;
    /**
     * Holds JSONObject and PushMessage items in arrival order while no listener is set; guarded by
     * the instance lock.
     */
    private final List<Object> pending = new ArrayList<>();

    private CloudPushManager(PushConfig config) {
        this.config = config;
    }

    /**
     * The context is not used, and only the first call's config counts: later calls return the
     * existing instance and ignore theirs.
     */
    public static synchronized CloudPushManager getInstance(Context context, PushConfig config) {
        if (instance == null) {
            instance = new CloudPushManager(config);
            instance.reconnect();
        }
        return instance;
    }

    public synchronized boolean isConnected() {
        // Socket.isConnected stays true after close, so isClosed is checked too.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * Drops the connection, if any, and connects anew.
     */
    public void reconnect() {
        // Closing first makes the old reader's readLine fail, so its thread ends; until the new
        // thread publishes its socket, send fails with "not connected".
        close();
        new Thread(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        }, TAG).start();
    }

    public void reconnectNetwork() {
        reconnect();
    }

    private synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }

    private void connect() {
        Socket s = new Socket();
        try {
            // Blocks up to 10000 ms (10 s); the socket is published only after this succeeds, so
            // send never writes to an unconnected socket.
            s.connect(new InetSocketAddress(config.getHostName(), config.getPort()), 10000);
            synchronized (this) {
                socket = s;
            }
            // If close ran since the socket was published, send throws IOException and the finally
            // block closes s.
            send(new JSONObject().put("cmd", "login").put("deviceId", config.getDeviceId()).put("token", config.getToken()));
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // readLine returns null when the host closes the stream, which ends the loop normally.
            while ((line = in.readLine()) != null) {
                JSONObject json = new JSONObject(line);
                if ("login".equals(json.optString("cmd"))) {
                    deliver(json);
                } else if ("push".equals(json.optString("cmd"))) {
                    PushMessage message = new PushMessage();
                    // A push without an integer id throws JSONException and ends the whole
                    // connection; missing times become 0, which is the epoch.
                    message.setId(json.getInt("id"));
                    message.setUid(json.optString("uid"));
                    message.setStatus(json.optInt("status"));
                    message.setSendTime(new Timestamp(json.optLong("sendTime")));
                    message.setEffectTime(new Timestamp(json.optLong("effectTime")));
                    message.setExpireTime(new Timestamp(json.optLong("expireTime")));
                    deliver(message);
                }
            }
        } catch (IOException | JSONException e) {
            // Nothing here reconnects; the connection stays down until reconnect runs again.
            LogUtils.error(TAG, "connection to " + config.getHostName() + ":" + config.getPort() + " ended: " + e);
        } finally {
            synchronized (this) {
                // A reconnect may already have installed a newer socket, and only this thread's
                // own socket is cleared.
                if (socket == s) {
                    socket = null;
                }
            }
            try {
                // Also covers a failed connect, where s was never published.
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * What arrives before a listener is set waits for it.
     */
    private void deliver(Object message) {
        NoOpCallback target;
        synchronized (this) {
            // The listener is read under the lock but called outside it, on the connection thread.
            target = listener;
            if (target == null) {
                pending.add(message);
                return;
            }
        }
        if (message instanceof PushMessage) {
            target.onProgress(message);
        } else {
            target.onNext(message);
        }
    }

    public void setPushListener(NoOpCallback listener) {
        List<Object> waiting;
        synchronized (this) {
            this.listener = listener;
            // Copying and clearing under the lock lets the replay run unlocked; if the new
            // listener is null, deliver puts the messages back in pending.
            waiting = new ArrayList<>(pending);
            pending.clear();
        }
        for (Object message : waiting) {
            deliver(message);
        }
    }

    public void reportReceived(PushMessage message) {
        report("received", message, message.getValidFrom());
    }

    public void reportProcessed(PushMessage message) {
        report("processed", message, message.getValidUntil());
    }

    private void report(String cmd, PushMessage message, Timestamp time) {
        try {
            // Sends for example {"cmd":"received","id":7,"time":0} when the timestamp is null.
            send(new JSONObject().put("cmd", cmd).put("id", message.getId()).put("time", time == null ? 0 : time.getTime()));
        } catch (JSONException | IOException e) {
            LogUtils.error(TAG, cmd + " " + message.getId() + " not reported: " + e);
        }
    }

    private synchronized void send(JSONObject json) throws IOException {
        if (socket == null) {
            throw new IOException("not connected");
        }
        OutputStream out = socket.getOutputStream();
        // The trailing newline ends the line, the same framing the reader expects.
        out.write((json.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}

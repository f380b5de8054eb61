package stubs.server;

import com.google.gson.JsonObject;

import java.io.IOException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the park host's visible-talk call service: who answers a room and how (call
 * query), and the call's notice, finish and shutdown.
 */
public class ParkApi {

    static final String BASE = "/yihao01-switch-api/app/visibletalk/call/";

    /** callId → {unitId, roomCode, sipAccount, state ("calling", "connected", "finished", "shutdown"), ...} */
    public static final Map<String, Map<String, Object>> calls = new ConcurrentHashMap<>();
    private static final AtomicInteger callIds = new AtomicInteger();

    static void register() {
        calls.clear();

        // The room's owner and call mode for a registered client of the unit; opens a call.
        StubServer.on(BASE + "query", request -> {
            JsonObject unit = StubServer.unit(request);
            JsonObject room = unit == null ? null : StubServer.find(unit, "rooms", "roomCode", String.valueOf(request.param("roomCode")));
            if (unit == null) {
                return;
            }
            if (!PropertyApi.isClient(StubServer.str(unit, "unitId"), request.param("sipAccount"))) {
                request.json(StubServer.answer("401", "终端未登记"));
            } else if (room == null) {
                request.json(StubServer.answer("440", "房号不存在"));
            } else {
                String callId = String.valueOf(System.currentTimeMillis() / 1000) + callIds.incrementAndGet();
                Map<String, Object> call = new LinkedHashMap<>();
                call.put("unitId", StubServer.str(unit, "unitId"));
                call.put("roomCode", StubServer.str(room, "roomCode"));
                call.put("sipAccount", request.param("sipAccount"));
                call.put("mac", request.param("mac"));
                call.put("state", "calling");
                calls.put(callId, call);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("firstCall", StubServer.str(room, "telephone"));
                data.put("isCall", room.get("isCall").getAsInt());
                data.put("callId", callId);
                data.put("callList", StubServer.array(room, "callList"));
                request.json(StubServer.ok(data));
            }
        });

        // The call was answered by telephone; it is over (with callAccount); the visitor hung up first.
        StubServer.on(BASE + "notice", request -> update(request, "432", "connected", "telephone", "imageUrl"));
        StubServer.on(BASE + "finish", request -> update(request, "440", "finished", "callAccount", "imageUrl"));
        StubServer.on(BASE + "shutdown", request -> update(request, "440", "shutdown"));
    }

    /** Moves the call to state and keeps the named parameters; an unknown callId gets missingCode. */
    private static void update(StubServer.Request request, String missingCode, String state, String... params) throws IOException {
        Map<String, Object> call = calls.get(String.valueOf(request.param("callId")));
        if (call == null) {
            request.json(StubServer.answer(missingCode, "呼叫不存在"));
            return;
        }
        call.put("state", state);
        for (String name : params) {
            call.put(name, request.param(name));
        }
        request.json(StubServer.answer("200", "成功"));
    }
}

package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.torsano.visitor.utils.SignUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the property API (the app's "wuye" host, AppApi): client accounts, a door's
 * buildings, door names, visitor pass codes and open-door records.
 */
public class PropertyApi {

    static final String BASE = "/yihao01-switch-api/visibletalk/app/";

    /** unitId + "/" + deviceId → client (SIP) account */
    public static final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** pass code → {unitId, doorCode, roomCode, expireTime} */
    public static final Map<String, Map<String, Object>> passes = new ConcurrentHashMap<>();
    /** uploaded open-door records, as sent */
    public static final List<JsonObject> records = new CopyOnWriteArrayList<>();

    private static final SecureRandom random = new SecureRandom();

    static boolean isClient(String unitId, String account) {
        for (Map.Entry<String, String> e : accounts.entrySet()) {
            if (e.getKey().startsWith(unitId + "/") && e.getValue().equals(account)) {
                return true;
            }
        }
        return false;
    }

    static void register() {
        accounts.clear();
        passes.clear();
        records.clear();

        // Registers this phone as a client of the unit: one account per unit and device.
        StubServer.on(BASE + "account/add", request -> {
            JsonObject unit = StubServer.unit(request);
            String deviceId = request.param("deviceId");
            if (unit == null) {
                return;
            }
            if (deviceId == null || deviceId.isEmpty()) {
                request.json(StubServer.answer("400", "缺少终端编号"));
            } else {
                String unitId = StubServer.str(unit, "unitId");
                String account;
                synchronized (accounts) {
                    account = accounts.get(unitId + "/" + deviceId);
                    if (account == null) {
                        account = (unitId.length() > 5 ? unitId.substring(2, 6) : unitId) + "9" + String.format("%03d", accounts.size() + 1);
                        accounts.put(unitId + "/" + deviceId, account);
                    }
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("account", account);
                request.json(StubServer.ok(data));
            }
        });

        // The buildings a door of the unit leads to.
        StubServer.on(BASE + "building/list", request -> {
            JsonObject unit = StubServer.unit(request);
            if (unit == null) {
                return;
            }
            JsonObject door = StubServer.find(unit, "doors", "doorCode", String.valueOf(request.param("doorCode")));
            List<JsonObject> list = new ArrayList<>();
            if (door != null) {
                for (JsonElement code : StubServer.array(door, "buildings")) {
                    list.add(StubServer.find(unit, "buildings", "buildingCode", code.getAsString()));
                }
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("count", list.size());
            data.put("list", list);
            request.json(StubServer.ok(data));
        });

        // The named doors among the door codes asked for ("3,5").
        StubServer.on(BASE + "doorcontrol/list", request -> {
            JsonObject unit = StubServer.unit(request);
            if (unit == null) {
                return;
            }
            String codes = request.param("doorCodeStr");
            List<Map<String, Object>> list = new ArrayList<>();
            for (String code : (codes == null ? "" : codes).split(",")) {
                JsonObject door = StubServer.find(unit, "doors", "doorCode", code);
                if (door != null) {
                    Map<String, Object> info = new LinkedHashMap<>();
                    info.put("unitId", StubServer.str(unit, "unitId"));
                    info.put("unitName", StubServer.str(unit, "unitName"));
                    info.put("doorCode", code);
                    info.put("doorName", StubServer.str(door, "doorName"));
                    info.put("doorPublic", StubServer.str(door, "doorPublic"));
                    info.put("createPwd", StubServer.str(door, "createPwd"));
                    list.add(info);
                }
            }
            request.json(StubServer.ok(list));
        });

        // Issues a visitor pass code for a room behind a door that may create one; valid 10 minutes.
        // An empty room code (a call by the owner's phone number) gets a pass for the door alone.
        StubServer.on(BASE + "visitor/pwd", request -> {
            String roomCode = request.param("roomCode") == null ? "" : request.param("roomCode");
            JsonObject unit = StubServer.unit(request.param("unitId"));
            JsonObject door = unit == null ? null : StubServer.find(unit, "doors", "doorCode", String.valueOf(request.param("doorCode")));
            JsonObject room = unit == null ? null : StubServer.find(unit, "rooms", "roomCode", roomCode);
            if (door == null) {
                request.json(StubServer.answer("404", "门口机不存在"));
            } else if (room == null && !roomCode.isEmpty()) {
                request.json(StubServer.answer("440", "房号不存在"));
            } else if (!"1".equals(StubServer.str(door, "createPwd"))) {
                request.json(StubServer.answer("441", "该门口机不能生成访客密码"));
            } else {
                String code = String.format("%06d", random.nextInt(1000000));
                Map<String, Object> pass = new LinkedHashMap<>();
                pass.put("unitId", StubServer.str(unit, "unitId"));
                pass.put("doorCode", StubServer.str(door, "doorCode"));
                pass.put("roomCode", roomCode);
                pass.put("expireTime", System.currentTimeMillis() + 10 * 60 * 1000);
                passes.put(code, pass);
                request.json(StubServer.ok(code));
            }
        });

        // Stores the uploaded records after checking the sign the way the app makes it.
        StubServer.on(BASE + "open/record/upload", request -> {
            Map<String, Object> fields = new Gson().fromJson(request.body(), new TypeToken<Map<String, Object>>() { }.getType());
            Object sign = fields.remove("sign");
            if (sign == null || !sign.equals(SignUtils.sign(fields, 1))) {
                request.reply(403, "text/plain", "签名错误".getBytes("UTF-8"));
                return;
            }
            JsonArray list = JsonParser.parseString(String.valueOf(fields.get("recordListStr"))).getAsJsonArray();
            for (JsonElement record : list) {
                records.add(record.getAsJsonObject());
            }
            request.json(StubServer.ok(list.size()));
        });
    }
}

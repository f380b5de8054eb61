package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the talkback host: whether a phone number owns a room of the unit, and the SIP
 * server of an area.
 */
public class TalkbackApi {

    static void register() {
        // roomno is the app's device code ("12_34_01_01_00_00_05"): its first two parts are the area code.
        StubServer.on("/yihao01-switch-api/dhome/query/mobile/exists", request -> {
            String[] parts = String.valueOf(request.param("roomno")).split("_");
            JsonObject unit = parts.length < 2 ? null : StubServer.unitByAreaCode(parts[0] + parts[1]);
            JsonObject room = unit == null ? null : StubServer.find(unit, "rooms", "telephone", String.valueOf(request.param("telephone")));
            if (room == null) {
                request.json(StubServer.answer("435", "该手机号在此没有授权房屋"));
            } else if (room.get("isCall").getAsInt() == 3) {
                request.json(StubServer.answer("440", "业主未开通可视对讲"));
            } else {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("roomNo", StubServer.str(room, "roomCode"));
                data.put("version", room.get("version").getAsInt());
                request.json(StubServer.ok(data));
            }
        });

        // cmd=query_voipserverinfo: the SIP server, as flat fields.
        StubServer.on("/dhome/cmd", request -> {
            if (!"query_voipserverinfo".equals(request.param("cmd"))) {
                request.json(StubServer.answer("404", "命令不存在"));
            } else if (StubServer.unitByAreaCode(String.valueOf(request.param("areacode"))) == null) {
                request.json(StubServer.answer("404", "区域不存在"));
            } else {
                Map<String, Object> answer = StubServer.answer("200", "成功");
                for (Map.Entry<String, JsonElement> e : StubServer.data().getAsJsonObject("sip").entrySet()) {
                    answer.put(e.getKey(), e.getValue().getAsString());
                }
                request.json(answer);
            }
        });
    }
}

package stubs.server;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the app-api host's version service (VersionApi): the current app version and
 * the download of its package.
 */
public class AppUpdateApi {

    static final String BASE = "/yihao01-app-api/app/";

    static void register() {
        // The current version of the app type asked for, with where to download it.
        StubServer.on(BASE + "getVersion", request -> {
            JsonObject app = StubServer.data().getAsJsonObject("app");
            if (!StubServer.str(app, "appType").equals(request.param("appType"))) {
                request.json(StubServer.answer("404", "应用类型不存在"));
                return;
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("version", StubServer.str(app, "version"));
            data.put("versionCode", StubServer.str(app, "versionCode"));
            data.put("forceUpgrade", StubServer.str(app, "forceUpgrade"));
            data.put("content", StubServer.str(app, "content"));
            data.put("downloadUrl", "http://" + request.host() + BASE + "download/" + new File(StubServer.str(app, "apk")).getName());
            request.json(StubServer.ok(data));
        });

        // The package file named in the data (a path from the project directory).
        StubServer.on(BASE + "download/", request -> {
            File apk = new File(StubServer.str(StubServer.data().getAsJsonObject("app"), "apk"));
            if (!apk.isFile() || !request.path().endsWith("/" + apk.getName())) {
                request.reply(404, "text/plain", "文件不存在".getBytes("UTF-8"));
                return;
            }
            request.reply(200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
        });
    }
}

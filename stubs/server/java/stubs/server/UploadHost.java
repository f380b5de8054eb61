/*
 * Hands out random hex upload tokens, takes multipart uploads that carry one of them, keeps each
 * file under the hex SHA-1 of its bytes and serves it back below FILES; register drops earlier
 * files and tokens.
 */
package stubs.server;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the upload host (a form upload of token and file, as FileUploader sends it; the
 * app's pref_default_host_upload setting points at UPLOAD) and the app-api host's qiniu endpoints
 * that hand out an upload token and the domain the files are then served from (FILES).
 */
public class UploadHost {

    static final String TOKEN = "/yihao01-app-api/app/qiniu/getImgUploadTokenAndDomain";
    static final String UPLOAD = "/upload";
    static final String FILES = "/files/";

    /** key → the uploaded file */
    public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static final SecureRandom random = new SecureRandom();

    static void register() {
        files.clear();
        tokens.clear();

        StubServer.Endpoint token = request -> {
            byte[] b = new byte[12];
            random.nextBytes(b);
            String uploadToken = hex(b);
            tokens.add(uploadToken);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("domain", "http://" + request.host() + FILES);
            data.put("uploadToken", uploadToken);
            request.json(StubServer.ok(data));
        };
        StubServer.on(TOKEN, token);
        StubServer.on(TOKEN + "NoXid", token);

        // The file is kept under the hex SHA-1 of its content, which is the key answered.
        StubServer.on(UPLOAD, request -> {
            Map<String, byte[]> form = form(request.bytes());
            byte[] file = form.get("file");
            Map<String, Object> answer = new LinkedHashMap<>();
            // Any token this stub issued is accepted for any number of uploads and never expires,
            // whereas a real upload token is a signed policy with a deadline.
            if (form.get("token") == null || !tokens.contains(new String(form.get("token"), StandardCharsets.UTF_8))) {
                answer.put("error", "bad token");
                request.reply(401, "application/json", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
            } else if (file == null || file.length == 0) {
                answer.put("error", "no file");
                request.reply(400, "application/json", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
            } else {
                String key = sha1(file);
                files.put(key, file);
                answer.put("key", key);
                answer.put("hash", key);
                request.json(answer);
            }
        });

        StubServer.on(FILES, request -> {
            byte[] file = files.get(request.path().substring(FILES.length()));
            if (file == null) {
                request.reply(404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            } else {
                // Every stored file is sent as image/jpeg whatever its bytes, unlike a real file
                // host, which sends the type kept for the file.
                request.reply(200, "image/jpeg", file);
            }
        });
    }

    /**
     * The parts of a multipart/form-data body by name; the body's first line is its delimiter.
     */
    static Map<String, byte[]> form(byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int eol = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (eol < 0) {
            return parts;
        }
        byte[] delimiter = ("\r\n" + new String(body, 0, eol, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        int start = eol + 2;
        int end;
        while ((end = indexOf(body, delimiter, start)) >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || headersEnd > end) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int name = headers.indexOf("name=\"");
            if (name >= 0) {
                parts.put(headers.substring(name + 6, headers.indexOf('"', name + 6)), Arrays.copyOfRange(body, headersEnd + 4, end));
            }
            start = end + delimiter.length + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String sha1(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}

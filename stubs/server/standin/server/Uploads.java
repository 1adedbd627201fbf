/*
 * Stand-in for the Qiniu upload host: the form upload (POST multipart "token", "file", optional "key" and "crc32")
 * that the Qiniu Android SDK's UploadManager performs for UploadApi and the chat image, voice and file senders,
 * answering {"url": ...} as the app reads it; and for the public file host that serves the uploaded files back
 * under /files/<key>. upload_token makes the token the SDK expects: "<access key>:<signature>:<URL-safe base64 of
 * the JSON policy with scope and deadline>", signed with a key made for this run and checked on upload.
 */
package standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import okio.ByteString;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.server.Api.Fail;

import static standin.server.Store.n;
import static standin.server.Store.s;

class Uploads {
    private final Store st;
    private final byte[] secret = new byte[32];
    /** http://127.0.0.1:<port> of the file host, set once the server listens. */
    String baseUrl;

    Uploads(Store st) {
        this.st = st;
        new SecureRandom().nextBytes(secret);
    }

    /** The upload token for the signed-in user; the policy keeps what the app asked to upload. */
    String token(String user, Map<String, String> params) {
        JsonObject policy = new JsonObject();
        policy.addProperty("scope", "standin");
        policy.addProperty("deadline", System.currentTimeMillis() / 1000 + 3600);
        policy.addProperty("user_id", user);
        for (String f : new String[] {"create_type", "module", "access", "filename", "filetype", "category"}) {
            policy.addProperty(f, params.getOrDefault(f, ""));
        }
        String encoded = Base64.getUrlEncoder().encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
        return "standin:" + sign(encoded) + ":" + encoded;
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject policy(String token) {
        String[] parts = token == null ? new String[0] : token.split(":");
        if (parts.length != 3 || !sign(parts[2]).equals(parts[1])) {
            throw new Fail(401, "bad token");
        }
        JsonObject policy = new JsonParser().parse(new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8)).getAsJsonObject();
        if (n(policy, "deadline") < System.currentTimeMillis() / 1000) {
            throw new Fail(401, "token out of date");
        }
        return policy;
    }

    /** POST /upload: stores the file under its key and answers its public URL. */
    JsonObject formUpload(HttpExchange ex, byte[] body) {
        Map<String, byte[]> fields = new HashMap<>();
        Map<String, String> names = new HashMap<>();
        multipart(ex.getRequestHeaders().getFirst("Content-Type"), body, fields, names);
        JsonObject policy = policy(text(fields.get("token")));
        byte[] file = fields.get("file");
        if (file == null) {
            throw new Fail(400, "file is missing");
        }
        if (fields.containsKey("crc32")) {
            CRC32 crc = new CRC32();
            crc.update(file);
            if (crc.getValue() != Long.parseLong(text(fields.get("crc32")).trim())) {
                throw new Fail(406, "crc32 not match");
            }
        }
        String name = names.getOrDefault("file", s(policy, "filename")).replaceAll("[^\\w.\\-]", "_");
        String key = fields.containsKey("key") ? text(fields.get("key"))
                : s(policy, "module") + "/" + UUID.randomUUID().toString().replace("-", "") + "_" + name;
        synchronized (st) {
            st.files.put(key, file);
        }
        ex.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
        JsonObject out = new JsonObject();
        out.addProperty("key", key);
        out.addProperty("hash", ByteString.of(file).sha256().hex());
        out.addProperty("size", file.length);
        out.addProperty("url", baseUrl + "/files/" + key);
        return out;
    }

    /** GET /files/<key>: the stored bytes. */
    void serve(HttpExchange ex, String key) throws IOException {
        byte[] file;
        synchronized (st) {
            file = st.files.get(key);
        }
        if (file == null) {
            throw new Fail(404, "file not found");
        }
        String type = URLConnection.guessContentTypeFromName(key);
        Api.send(ex, 200, type != null ? type : "application/octet-stream", file);
    }

    private static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /** multipart/form-data: each part's bytes by field name, and the file name of parts that carry one. */
    private static void multipart(String contentType, byte[] body, Map<String, byte[]> fields, Map<String, String> names) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) {
            throw new Fail(400, "not multipart/form-data");
        }
        byte[] delim = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        ByteString search = ByteString.of(data);
        int at = search.indexOf(delim, 0);
        while (at >= 0 && at + delim.length + 2 <= data.length && data[at + delim.length] != '-') {
            int head = at + delim.length;
            int start = search.indexOf(blank, head);
            int end = start < 0 ? -1 : search.indexOf(delim, start + blank.length);
            if (end < 0) {
                break;
            }
            String headers = new String(data, head, start - head, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                fields.put(name.group(1), Arrays.copyOfRange(data, start + blank.length, end));
                if (file.find()) {
                    names.put(name.group(1), file.group(1));
                }
            }
            at = end;
        }
    }
}

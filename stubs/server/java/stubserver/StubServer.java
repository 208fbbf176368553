// Stand-in for the app's API server and file server. The tests and the README's
// start command run it on 127.0.0.1 (a free port); it keeps its state in memory
// and serves files (uploads, answer reports) from a local folder.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes /files/ PUT, GET and DELETE onto paths below root, and parses /api/ bodies as JSON; while
 * expired is set, every API call gets an expired reply. Otherwise each call runs under a lock on
 * the instance: GetAnswerData appends a record to its session, creating one for an unknown id, and
 * writes a CSV report under reports; GetHisList pages non-empty sessions ten at a time, newest
 * last record first; GetOneHistory copies one session's records. NewSendData keeps one signature
 * and one photo list shared by all sessions, and unknown names get 404.
 */
public class StubServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    public volatile boolean expired;

    private final HttpServer http;
    private final Path root;
    private final Map<Integer, List<JsonObject>> sessions = new LinkedHashMap<>();
    private int nextSessionId = 1;
    private String farmerSign = "";
    private String photos = "";

    private StubServer(File root) throws IOException {
        this.root = root.toPath();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/files/", this::handleFile);
        http.createContext("/api/", this::handleApi);
    }

    public static StubServer start(File root) throws IOException {
        StubServer s = new StubServer(root);
        s.http.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // ---- files ----

    private void handleFile(HttpExchange ex) throws IOException {
        try (ex) {
            String rest = ex.getRequestURI().getPath().substring("/files/".length()).replaceAll("^/+", "");
            Path file = root.resolve(rest).normalize();
            switch (ex.getRequestMethod()) {
                case "PUT":
                    byte[] body = ex.getRequestBody().readAllBytes();
                    Files.createDirectories(file.getParent());
                    Files.write(file, body);
                    send(ex, 200, new byte[0], null);
                    break;
                case "GET":
                    if (Files.isRegularFile(file)) send(ex, 200, Files.readAllBytes(file), null);
                    else send(ex, 404, new byte[0], null);
                    break;
                case "DELETE":
                    send(ex, Files.deleteIfExists(file) ? 200 : 404, new byte[0], null);
                    break;
                default:
                    send(ex, 405, new byte[0], null);
            }
        }
    }

    // ---- api ----

    private void handleApi(HttpExchange ex) throws IOException {
        try (ex) {
            String name = ex.getRequestURI().getPath().substring("/api/".length());
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = text.isBlank() ? new JsonObject() : GSON.fromJson(text, JsonObject.class);
            JsonObject reply;
            if (expired) {
                reply = new JsonObject();
                reply.addProperty("isExpired", true);
                reply.addProperty("isSuccess", false);
                reply.addProperty("message", "登录已过期，请重新登录");
            } else {
                synchronized (this) {
                    switch (name) {
                        case "GetNewSession": reply = newSession(); break;
                        case "GetAnswerData": reply = answer(body); break;
                        case "GetHisList": reply = hisList(body); break;
                        case "GetOneHistory": reply = oneHistory(body); break;
                        case "NewSendData": reply = sendData(body); break;
                        default: reply = null;
                    }
                }
            }
            if (reply == null) {
                send(ex, 404, new byte[0], null);
            } else {
                send(ex, 200, GSON.toJson(reply).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
            }
        }
    }

    private JsonObject newSession() {
        int id = nextSessionId++;
        sessions.put(id, new ArrayList<>());
        JsonObject r = ok("新建对话成功");
        r.addProperty("session_id", id);
        r.addProperty("myModel", "");
        return r;
    }

    private JsonObject answer(JsonObject body) throws IOException {
        JsonObject data = body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : new JsonObject();
        String question = str(data, "message");
        if (question == null || question.isEmpty()) {
            return base(false, "问题为空");
        }
        int sid = num(body, "session_id", -1);
        if (!sessions.containsKey(sid)) {
            sid = nextSessionId++;
            sessions.put(sid, new ArrayList<>());
        }
        List<JsonObject> records = sessions.get(sid);
        String answer = "关于「" + question + "」：共" + question.codePointCount(0, question.length()) + "个字。";

        String fileName = "report_" + sid + "_" + (records.size() + 1) + ".csv";
        Path report = root.resolve("reports").resolve(fileName);
        Files.createDirectories(report.getParent());
        Files.write(report, ("\"问题\"," + csv(question) + "\n\"回答\"," + csv(answer) + "\n").getBytes(StandardCharsets.UTF_8));
        JsonArray files = new JsonArray();
        JsonObject f = new JsonObject();
        f.addProperty("name", fileName);
        f.addProperty("url", url() + "/files/reports/" + fileName);
        files.add(f);

        JsonObject rec = new JsonObject();
        rec.addProperty("session_id", sid);
        rec.addProperty("message", question);
        rec.addProperty("result_message", answer);
        rec.addProperty("voice_file_path", str(data, "voice_file_path"));
        rec.addProperty("answer_file_path", GSON.toJson(files));
        rec.addProperty("time_updated", LocalDateTime.now().format(TIME));
        records.add(rec);

        JsonObject r = ok(answer);
        r.addProperty("myModel", answer);
        r.addProperty("session_id", sid);
        r.add("answer_file_path", files);
        return r;
    }

    private JsonObject hisList(JsonObject body) {
        int page = Math.max(1, num(body, "page", 1));
        List<Integer> ids = new ArrayList<>();
        for (Map.Entry<Integer, List<JsonObject>> e : sessions.entrySet()) {
            if (!e.getValue().isEmpty()) ids.add(e.getKey());
        }
        ids.sort((a, b) -> {
            int c = lastTime(b).compareTo(lastTime(a));
            return c != 0 ? c : Integer.compare(b, a);
        });
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * 10; i < Math.min(ids.size(), page * 10); i++) {
            int id = ids.get(i);
            JsonObject item = new JsonObject();
            item.addProperty("session_id", id);
            item.addProperty("message", sessions.get(id).get(0).get("message").getAsString());
            item.addProperty("time_updated", lastTime(id));
            items.add(item);
        }
        JsonObject r = ok("");
        r.add("myModel", items);
        return r;
    }

    private JsonObject oneHistory(JsonObject body) {
        JsonArray items = new JsonArray();
        for (JsonObject rec : sessions.getOrDefault(num(body, "session_id", -1), new ArrayList<>())) {
            items.add(rec.deepCopy());
        }
        JsonObject r = base(true, null);
        r.add("myModel", items);
        return r;
    }

    private JsonObject sendData(JsonObject body) {
        int type = num(body, "type", 0);
        String message;
        if (type == 4) {
            farmerSign = orEmpty(str(body, "farmerSign"));
            message = "签名已保存";
        } else if (type == 5) {
            photos = orEmpty(str(body, "immunizationFilePhoto"));
            int n = 0;
            for (String p : photos.split(",")) if (!p.isBlank()) n++;
            message = "图片已保存，共" + n + "张";
        } else {
            message = "已记录「" + orEmpty(str(body, "message")) + "」，请签名并拍照上传";
        }
        JsonObject r = ok(message);
        r.addProperty("voic_message", message);
        r.addProperty("questions_type", 1);
        r.addProperty("result_type", 1);
        JsonObject form = new JsonObject();
        form.addProperty("farmerSign", farmerSign);
        form.addProperty("immunizationFilePhoto", photos);
        r.add("myModel", form);
        return r;
    }

    // ---- helpers ----

    private String lastTime(int id) {
        List<JsonObject> recs = sessions.get(id);
        return recs.get(recs.size() - 1).get("time_updated").getAsString();
    }

    private static JsonObject ok(String message) {
        return base(true, message);
    }

    private static JsonObject base(boolean success, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("isExpired", false);
        r.addProperty("isSuccess", success);
        if (message != null) r.addProperty("message", message);
        return r;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int num(JsonObject o, String key, int def) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? def : (int) e.getAsDouble();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String csv(String s) {
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    private static void send(HttpExchange ex, int code, byte[] bytes, String type) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}

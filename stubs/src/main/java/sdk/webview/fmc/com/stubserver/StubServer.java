// Stand-in for the app's backend (the FMC server): a small HTTP server on 127.0.0.1 built on the JDK's
// HttpServer and Gson. It works from its data file (stubserver/data.json) and the requests it gets: it
// checks credentials, issues and checks tokens, stores feedback, operation logs, login history, uploads and
// profile changes, pages through projects/devices/locations and serves stored and shipped files.
// Envelope: {"code":200,"message":"success","record":...} or "records":[...]; refusals are HTTP 200 with
// another code (401 bad token, 500 refused, 404 nothing there).
package sdk.webview.fmc.com.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class StubServer {
    /** Paths answered without a token. */
    private static final Set<String> OPEN = new HashSet<String>(Arrays.asList(
            "/sys/settings/privacyContent", "/uc/message/verify", "/uc/login", "/uc/mobile/getCrcSize"));
    /** Paths that need a valid `accessToken` header. */
    private static final Set<String> AUTH = new HashSet<String>(Arrays.asList(
            "/uc/user/getUserInfo", "/pa/staff/findLastOperateLog", "/pa/staff/addStaffOperationLog",
            "/uc/mobile/sett", "/pa/common/staff/pwdEnforced", "/pa/common/staff/getPwdLevel",
            "/file/upload/uploadArray", "/file/upload/uploadVideoFile", "/uc/user/uploadIcon",
            "/file/upload/uploadLog", "/uc/user/getIcon", "/uc/mobile/getNewVersion", "/uc/user/addLoginHistory",
            "/uc/mobile/modifyPassword", "/uc/user/updateUserInfo", "/uc/user/setLang", "/sys/dict/lang",
            "/uc/user/getPermissions", "/uc/logout", "/uc/mobile/feedback",
            "/pa/common/staffStructure/listByStaffId", "/org/authProj/listpage", "/uc/user/getAuthProjs",
            "/asset/asset/listpage", "/asset/h5/getAssetBriefVOListPage", "/org/common/location/listPage",
            "/org/common/location/listtree"));

    /** A file received by one of the upload endpoints, served back under /files/&lt;id&gt;.&lt;suffix&gt;. */
    public static final class StoredFile {
        public final String id;
        public final String suffix;
        public final String type;
        public final String fileName;
        /** the endpoint's last path segment: uploadArray, uploadVideoFile, uploadIcon, uploadLog */
        public final String kind;
        public final String userId;
        public final byte[] bytes;
        /** the text parameters sent with it (e.g. ownerId, ownerObject, ownerType) */
        public final Map<String, String> params;

        StoredFile(String id, String suffix, String type, String fileName, String kind, String userId,
                   byte[] bytes, Map<String, String> params) {
            this.id = id;
            this.suffix = suffix;
            this.type = type;
            this.fileName = fileName;
            this.kind = kind;
            this.userId = userId;
            this.bytes = bytes;
            this.params = params;
        }

        public String url() {
            return "/files/" + id + "." + suffix;
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final HttpServer server;
    private final ExecutorService executor;
    private final JsonObject data;
    private final JsonObject settings;
    private final JsonObject version;
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final List<String> requests = new ArrayList<String>();
    private final List<JsonObject> feedback = new ArrayList<JsonObject>();
    private final List<JsonObject> operationLogs = new ArrayList<JsonObject>();
    private final List<JsonObject> loginHistory = new ArrayList<JsonObject>();
    private final Map<String, StoredFile> files = new LinkedHashMap<String, StoredFile>();
    private long nextFileId = 6001;
    private String agreementMode;

    private StubServer(int port) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/stubserver/data.json");
        if (in == null) {
            throw new IOException("stubserver/data.json is not on the class path");
        }
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        try {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        } finally {
            reader.close();
        }
        settings = data.getAsJsonObject("settings");
        version = data.getAsJsonObject("version");
        agreementMode = data.get("agreementMode").getAsString();
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("stub server could not start", e);
        }
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(s.baseUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- state for tests ----

    /** "METHOD /path" of every request received, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    /** The live user record (password included), or null. */
    public synchronized JsonObject user(String loginId) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("loginId").getAsString().equals(loginId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Issues a token for a user as /uc/login would. */
    public synchronized String issueToken(String loginId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, loginId);
        return token;
    }

    public synchronized List<JsonObject> feedback() {
        return new ArrayList<JsonObject>(feedback);
    }

    public synchronized List<JsonObject> operationLogs() {
        return new ArrayList<JsonObject>(operationLogs);
    }

    public synchronized List<JsonObject> loginHistory() {
        return new ArrayList<JsonObject>(loginHistory);
    }

    /** Uploaded files by id. */
    public synchronized Map<String, StoredFile> files() {
        return new LinkedHashMap<String, StoredFile>(files);
    }

    /** The live system settings record (IS_GPS, TRAJECTORY_CYCLE, ...). */
    public synchronized JsonObject settings() {
        return settings;
    }

    /** "single": one PRIVACY_CONTENT record; "custom": content, version and three titles. */
    public synchronized void setAgreementMode(String mode) {
        if (!data.getAsJsonObject("agreements").has(mode)) {
            throw new IllegalArgumentException("unknown agreement mode " + mode);
        }
        agreementMode = mode;
    }

    public synchronized void setVersion(String versionId, String apkurl) {
        version.addProperty("versionId", versionId);
        version.addProperty("apkurl", apkurl);
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            StubRequest r = StubRequest.parse(ex);
            JsonObject answer;
            synchronized (this) {
                requests.add(r.method + " " + r.path);
                if (r.path.startsWith("/files/")) {
                    serveFile(ex, URLDecoder.decode(r.path.substring("/files/".length()), "UTF-8"));
                    return;
                }
                answer = dispatch(r);
            }
            if (answer == null) {
                send(ex, 404, "application/json;charset=UTF-8", json(fail(404, "接口不存在: " + r.path)));
            } else {
                send(ex, 200, "application/json;charset=UTF-8", json(answer));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "application/json;charset=UTF-8", json(fail(500, "服务器错误: " + e)));
        } finally {
            ex.close();
        }
    }

    private byte[] json(JsonObject o) {
        return gson.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        int dot = name.indexOf('.');
        StoredFile f = files.get(dot < 0 ? name : name.substring(0, dot));
        byte[] bytes = null;
        if (f != null && name.equals(f.id + "." + f.suffix)) {
            bytes = f.bytes;
        } else if (data.getAsJsonObject("files").has(name)) {
            bytes = Base64.getDecoder().decode(data.getAsJsonObject("files").get(name).getAsString());
        }
        if (bytes == null) {
            send(ex, 404, "text/plain;charset=UTF-8", ("not found: " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String suffix = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = suffix.equals("png") ? "image/png"
                : suffix.equals("jpg") || suffix.equals("jpeg") ? "image/jpeg"
                : suffix.equals("mp4") ? "video/mp4"
                : suffix.equals("apk") ? "application/vnd.android.package-archive"
                : suffix.equals("log") || suffix.equals("txt") ? "text/plain;charset=UTF-8"
                : "application/octet-stream";
        send(ex, 200, type, bytes);
    }

    // ---- envelope ----

    private static JsonObject envelope(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject ok() {
        return envelope(200, "success");
    }

    private static JsonObject ok(JsonElement record) {
        JsonObject o = ok();
        o.add("record", record == null ? JsonNull.INSTANCE : record);
        return o;
    }

    private static JsonObject ok(String record) {
        JsonObject o = ok();
        o.addProperty("record", record);
        return o;
    }

    private static JsonObject records(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) {
            a.add(o);
        }
        JsonObject o = ok();
        o.add("records", a);
        return o;
    }

    private static JsonObject fail(int code, String message) {
        return envelope(code, message);
    }

    /** pageNum is 1-based; the answer also carries total, pageNum and pageSize. */
    private static JsonObject page(List<JsonObject> all, StubRequest r) {
        int pageNum = Math.max(1, r.intParam("pageNum", 1));
        int pageSize = Math.max(1, r.intParam("pageSize", 10));
        long from = Math.min((long) all.size(), (long) (pageNum - 1) * pageSize);
        long to = Math.min((long) all.size(), from + pageSize);
        JsonObject o = records(all.subList((int) from, (int) to));
        o.addProperty("total", all.size());
        o.addProperty("pageNum", pageNum);
        o.addProperty("pageSize", pageSize);
        return o;
    }

    // ---- data helpers ----

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private List<JsonObject> all(String key) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : data.getAsJsonArray(key)) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    private JsonObject find(String key, String field, String value) {
        for (JsonObject o : all(key)) {
            if (str(o, field).equals(value)) {
                return o;
            }
        }
        return null;
    }

    private static boolean contains(JsonArray a, String value) {
        for (JsonElement e : a) {
            if (e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** The user's staff groups. */
    private List<JsonObject> groupsOf(JsonObject user) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject g : all("groups")) {
            if (contains(g.getAsJsonArray("staffIds"), str(user, "userId"))) {
                list.add(g);
            }
        }
        return list;
    }

    /** Project ids a group is granted: all projects when grantAllProj is "1". */
    private List<String> projIdsOf(JsonObject group) {
        List<String> ids = new ArrayList<String>();
        if ("1".equals(str(group, "grantAllProj"))) {
            for (JsonObject p : all("projects")) {
                ids.add(str(p, "id"));
            }
        } else {
            for (JsonElement e : group.getAsJsonArray("projIds")) {
                ids.add(e.getAsString());
            }
        }
        return ids;
    }

    private JsonObject location(JsonObject loc) {
        JsonObject o = loc.deepCopy();
        int children = 0;
        for (JsonObject l : all("locations")) {
            if (str(l, "parentId").equals(str(loc, "id"))) {
                children++;
            }
        }
        o.addProperty("hasChildren", children > 0 ? 1 : 0);
        return o;
    }

    // ---- endpoints ----

    private JsonObject dispatch(StubRequest r) {
        String p = r.path;
        if (OPEN.contains(p)) {
            if (p.equals("/sys/settings/privacyContent")) {
                return records(copies(data.getAsJsonObject("agreements").getAsJsonArray(agreementMode)));
            } else if (p.equals("/uc/message/verify")) {
                // 找回密码要用短信/邮件验证；系统设置 MESSAGE_VERIFY 为 "0" 时未开启
                return "0".equals(str(settings, "MESSAGE_VERIFY")) ? fail(500, "未开启找回密码") : envelope(200, "ok");
            } else if (p.equals("/uc/mobile/getCrcSize")) {
                return ok(str(settings, "COMPRESSION_SIZE"));
            }
            JsonObject user = user(r.param("username"));
            if (user == null || !str(user, "password").equals(r.param("password"))) {
                return fail(500, "用户名或密码错误");
            }
            JsonObject rec = new JsonObject();
            rec.addProperty("accessToken", issueToken(str(user, "loginId")));
            return ok(rec);
        }
        if (!AUTH.contains(p)) {
            return null;
        }
        String loginId = r.token == null ? null : tokens.get(r.token);
        JsonObject user = loginId == null ? null : user(loginId);
        if (user == null) {
            return fail(401, "token失效");
        }
        String userId = str(user, "userId");
        if (p.equals("/uc/user/getUserInfo")) {
            JsonObject o = user.deepCopy();
            o.remove("password");
            return ok(o);
        } else if (p.equals("/pa/staff/findLastOperateLog")) {
            String staffId = empty(r.param("staffId")) ? userId : r.param("staffId");
            for (int i = operationLogs.size() - 1; i >= 0; i--) {
                if (staffId.equals(str(operationLogs.get(i), "staffId"))) {
                    return ok(operationLogs.get(i).deepCopy());
                }
            }
            return ok((JsonElement) null);
        } else if (p.equals("/pa/staff/addStaffOperationLog")) {
            JsonObject entity = r.json != null && r.json.has("entity") ? r.json.getAsJsonObject("entity") : null;
            if (entity == null || !entity.has("remark")) {
                return fail(500, "缺少操作日志内容");
            }
            JsonObject log = new JsonObject();
            log.addProperty("staffId", entity.has("staffId") ? entity.get("staffId").getAsString() : userId);
            log.addProperty("remark", str(entity, "remark"));
            log.addProperty("modifyContent", str(entity, "modifyContent"));
            log.addProperty("createTime", now());
            operationLogs.add(log);
            return ok();
        } else if (p.equals("/uc/mobile/sett")) {
            return ok(settings.deepCopy());
        } else if (p.equals("/pa/common/staff/pwdEnforced")) {
            String id = !empty(r.param("userId")) ? r.param("userId") : r.param("staffId");
            JsonObject target = empty(id) ? user : find("users", "userId", id);
            if (target == null) {
                return fail(500, "用户不存在");
            }
            JsonObject rec = new JsonObject();
            rec.addProperty("pwdEnforced", str(target, "pwdEnforced"));
            return ok(rec);
        } else if (p.equals("/pa/common/staff/getPwdLevel")) {
            return ok(str(user, "pwdLevel"));
        } else if (p.startsWith("/file/upload/") || p.equals("/uc/user/uploadIcon")) {
            return upload(r, p.substring(p.lastIndexOf('/') + 1), userId, user);
        } else if (p.equals("/uc/user/getIcon")) {
            StoredFile icon = user.has("iconId") ? files.get(str(user, "iconId")) : null;
            if (icon == null) {
                return fail(404, "未设置头像");
            }
            return ok(Base64.getEncoder().encodeToString(icon.bytes));
        } else if (p.equals("/uc/mobile/getNewVersion")) {
            return ok(version.deepCopy());
        } else if (p.equals("/uc/user/addLoginHistory")) {
            JsonObject h = new JsonObject();
            for (Map.Entry<String, String> e : r.params.entrySet()) {
                h.addProperty(e.getKey(), e.getValue());
            }
            h.addProperty("userId", empty(r.param("userId")) ? userId : r.param("userId"));
            h.addProperty("date", now());
            loginHistory.add(h);
            return ok();
        } else if (p.equals("/uc/mobile/modifyPassword")) {
            if (!str(user, "password").equals(r.param("oldPassword"))) {
                return fail(500, "原密码错误");
            }
            if (empty(r.param("newPassword"))) {
                return fail(500, "新密码不能为空");
            }
            user.addProperty("password", r.param("newPassword"));
            user.addProperty("pwdEnforced", "0");
            return ok();
        } else if (p.equals("/uc/user/updateUserInfo")) {
            String key = r.param("key");
            if (!"phone".equals(key) && !"email".equals(key)) {
                return fail(500, "不支持修改的字段: " + key);
            }
            user.addProperty(key, r.param("value") == null ? "" : r.param("value"));
            return ok();
        } else if (p.equals("/uc/user/setLang")) {
            for (JsonObject lang : all("langs")) {
                if (str(lang, "code").equalsIgnoreCase(r.param("lang"))) {
                    user.addProperty("defaultLang", str(lang, "code"));
                    return ok();
                }
            }
            return fail(500, "不支持的语言: " + r.param("lang"));
        } else if (p.equals("/sys/dict/lang")) {
            return records(copies(data.getAsJsonArray("langs")));
        } else if (p.equals("/uc/user/getPermissions")) {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonElement e : user.getAsJsonArray("permissions")) {
                JsonObject o = new JsonObject();
                o.addProperty("code", e.getAsString());
                list.add(o);
            }
            return records(list);
        } else if (p.equals("/uc/logout")) {
            tokens.remove(r.token);
            return ok();
        } else if (p.equals("/uc/mobile/feedback")) {
            if (empty(r.param("content"))) {
                return fail(500, "反馈内容不能为空");
            }
            JsonObject f = new JsonObject();
            f.addProperty("userId", userId);
            f.addProperty("loginId", loginId);
            f.addProperty("content", r.param("content"));
            f.addProperty("createTime", now());
            feedback.add(f);
            return ok();
        }
        return offline(r, p, user);
    }

    private static List<JsonObject> copies(JsonArray a) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : a) {
            list.add(e.getAsJsonObject().deepCopy());
        }
        return list;
    }

    /** Stores every file part under a new id: uploadArray answers a list, the others one object. */
    private JsonObject upload(StubRequest r, String kind, String userId, JsonObject user) {
        if (r.files.isEmpty()) {
            return fail(500, "没有收到文件");
        }
        JsonArray list = new JsonArray();
        for (StubRequest.FilePart part : r.files) {
            String id = String.valueOf(nextFileId++);
            int dot = part.fileName.lastIndexOf('.');
            String suffix = dot < 0 || dot == part.fileName.length() - 1 ? "bin"
                    : part.fileName.substring(dot + 1).toLowerCase();
            String type = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp").contains(suffix) ? "image"
                    : Arrays.asList("mp4", "3gp", "mov", "avi").contains(suffix) ? "video"
                    : suffix.equals("log") ? "log" : "file";
            StoredFile f = new StoredFile(id, suffix, type, part.fileName, kind, userId, part.bytes,
                    Collections.unmodifiableMap(new LinkedHashMap<String, String>(r.params)));
            files.put(id, f);
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("type", type);
            o.addProperty("suffix", suffix);
            o.addProperty("url", f.url());
            o.addProperty("thumburl", f.url());
            list.add(o);
        }
        if (kind.equals("uploadIcon")) {
            user.addProperty("iconId", list.get(list.size() - 1).getAsJsonObject().get("id").getAsString());
        }
        return kind.equals("uploadArray") ? ok(list) : ok(list.get(0));
    }

    /** Offline package chain: groups, their projects, devices and locations. */
    private JsonObject offline(StubRequest r, String p, JsonObject user) {
        if (p.equals("/pa/common/staffStructure/listByStaffId")) {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject g : groupsOf(user)) {
                JsonObject o = new JsonObject();
                for (String k : new String[]{"id", "name", "isWorkgroup", "grantAllProj"}) {
                    o.addProperty(k, str(g, k));
                }
                list.add(o);
            }
            return records(list);
        } else if (p.equals("/org/authProj/listpage")) {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject g : groupsOf(user)) {
                if (!str(g, "id").equals(r.param("groupId"))) {
                    continue;
                }
                for (String projId : projIdsOf(g)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("projId", projId);
                    o.addProperty("groupId", str(g, "id"));
                    o.addProperty("projName", str(find("projects", "id", projId), "name"));
                    list.add(o);
                }
            }
            return page(list, r);
        } else if (p.equals("/uc/user/getAuthProjs")) {
            Set<String> ids = new LinkedHashSet<String>();
            for (JsonObject g : groupsOf(user)) {
                ids.addAll(projIdsOf(g));
            }
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (String id : ids) {
                list.add(find("projects", "id", id).deepCopy());
            }
            return records(list);
        } else if (p.equals("/asset/asset/listpage") || p.equals("/asset/h5/getAssetBriefVOListPage")) {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject d : all("devices")) {
                if (str(d, "projId").equals(r.param("projId"))) {
                    list.add(d.deepCopy());
                }
            }
            return page(list, r);
        }
        // locations: /org/common/location/listPage (paged) and /org/common/location/listtree (children of parentId)
        boolean tree = p.equals("/org/common/location/listtree");
        String parentId = empty(r.param("parentId")) ? "0" : r.param("parentId");
        String description = r.param("description");
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject l : all("locations")) {
            if (!str(l, "projId").equals(r.param("projId"))
                    || (!empty(r.param("isActive")) && !str(l, "isActive").equals(r.param("isActive")))
                    || (tree && !str(l, "parentId").equals(parentId))
                    || (!empty(description) && !str(l, "description").contains(description))) {
                continue;
            }
            list.add(location(l));
        }
        return tree ? records(list) : page(list, r);
    }
}

/*
 * Stand-in for the app's backend server (the API at WehealDataService.END_POINT, called as
 * "/?m=api_app_v1&c=<module>&a=<action>" by data/service/I*Service.java), which can't be had.
 * It serves every call those services declare with real behaviour on its own in-memory store,
 * seeded from data/seed.json, and the files the store points at (images, videos, article pages,
 * the update APK, uploaded portraits) from data/files. The SMS gateway is played by printing
 * the code on the console ("SMS to <phone>: <code>"); WeChat's code exchange and Weibo's token
 * lookup are played by deriving the account id from the code or token.
 *
 * Run on its own: java -cp <classes>:gson.jar cn.lanvorio.stub.server.StubServer [port]
 * (data folder: system property lanvorio.stub.data, default stubs/server/data under the working
 * directory). Tests: StubServer.shared() starts it once per JVM on the port of lanvorio.server.
 */
package cn.lanvorio.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class StubServer {

    private static final String DATA_DIR = System.getProperty("lanvorio.stub.data", "stubs/server/data");

    private static final int DEFAULT_PORT = 18480;

    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000;

    // error codes as data/Error.java names them
    private static final int SUCCESS = 0;
    private static final int NO_AD = 110101;
    private static final int INVALID_USER_NAME = 110201;
    private static final int INVALID_CODE = 110205;
    private static final int CODE_TIMEOUT = 110206;
    private static final int NO_BIND_USER_TEL = 110208;
    private static final int DIFF_PWD = 110301;
    private static final int EMPTY_PWD = 110302;
    private static final int USER_EXIST = 110303;
    private static final int PWD_ERROR = 110304;
    private static final int LOGIN_ERROR = 110305;
    private static final int EMPTY_USER_NAME = 110306;
    private static final int INVALID_AUTHCODE = 110307;
    private static final int EMPTY_NEW_PWD = 110309;
    private static final int USER_NOT_EXIST = 110310;
    private static final int FILE_TYPE_NOT_ALLOW = 110311;
    private static final int FILE_UPLOAD_FAILD = 110312;
    private static final int USER_BEEN_BOUND = 110313;
    private static final int EMPTY_PROJECT = 110401;
    private static final int INVALID_POST = 110501;
    private static final int EMPTY_ADVICE = 110601;

    /** Keys whose values are paths under this server; replies give them as full URLs. */
    private static final List<String> URL_KEYS = Arrays.asList("project_image", "acupoint_video",
            "acupoint_videopic", "health_article_url", "health_article_image", "question_image",
            "ad_image", "app_url", "user_head");

    private static StubServer sShared;

    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom mRandom = new SecureRandom();
    private final int mPort;
    private final String mEndpoint;
    private final File mDataDir = new File(DATA_DIR).getAbsoluteFile();
    private boolean mVerbose;
    /** Out of service: every API call is answered with HTTP 503 until reset. */
    private volatile boolean mDown;

    /**
     * null while another copy of this class serves the port (a second class loader in this JVM,
     * e.g. another Robolectric sandbox, or a server started from the command line): this copy
     * then passes its test-facing calls to that one over HTTP.
     */
    private HttpServer mHttpServer;

    // the store; keys starting with "_" are the server's own and never leave it
    private JsonObject mApp;
    private JsonArray mAds;
    private JsonArray mProjects;
    private JsonArray mArticles;
    private JsonArray mQuestions;
    private JsonArray mUsers;
    private final Map<String, JsonObject> mAuthCodes = new HashMap<>();
    private final Map<String, String> mCodes = new HashMap<>();
    private final Map<String, Long> mCodeTimes = new HashMap<>();
    private final Map<String, String> mWechatTokens = new HashMap<>();
    private final Map<String, Part> mHeads = new HashMap<>();
    private final List<String> mAdvice = new ArrayList<>();
    /** Files are sent as by a plain server: whole, in chunks (no length), whatever Range asks. */
    private volatile boolean mPlainFiles;

    private static class Part {
        String fileName;
        String contentType;
        byte[] data;
    }

    private StubServer(int port, String endpoint) {
        mPort = port;
        mEndpoint = endpoint;
    }

    /** The server of this JVM, started on the port of the setting lanvorio.server. */
    public static synchronized StubServer shared() {
        if (sShared == null) {
            String setting = System.getProperty("lanvorio.server");
            int port = DEFAULT_PORT;
            String endpoint = "http://127.0.0.1:" + port;
            if (setting != null && !setting.isEmpty()) {
                URI uri = URI.create(setting);
                port = uri.getPort() > 0 ? uri.getPort() : 80;
                endpoint = setting.endsWith("/") ? setting.substring(0, setting.length() - 1) : setting;
            }
            StubServer server = new StubServer(port, endpoint);
            server.start();
            sShared = server;
        }
        return sShared;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer server = new StubServer(port, "http://127.0.0.1:" + port);
        server.mVerbose = true;
        server.start();
        if (server.mHttpServer == null) {
            System.err.println("Port " + port + " is already served by another stub server");
            System.exit(1);
        }
        System.out.println("Stub server listening on " + server.getEndpoint() + " (data: " + server.mDataDir + ")");
    }

    public String getEndpoint() {
        return mEndpoint;
    }

    /** Back to the seed: store, codes, logins, feedback and uploads; files sent with range support again. */
    public void reset() {
        control("reset");
    }

    /** The last code "sent" to this phone, or null. */
    public String lastSmsCode(String phone) {
        JsonElement code = control("sms", "phone", phone);
        return code.isJsonNull() ? null : code.getAsString();
    }

    /** The feedback texts received, oldest first. */
    public List<String> adviceTexts() {
        return strings(control("advice"));
    }

    /** The user with this phone as getinfo gives it (without authcode), or null. */
    public String userJson(String phone) {
        JsonElement user = control("user", "phone", phone);
        return user.isJsonNull() ? null : mGson.toJson(user);
    }

    /** The projects of the user with this phone on the server: project_id to my_project_time; null without such user. */
    public Map<Long, Integer> userProjects(String phone) {
        JsonElement list = control("user_projects", "phone", phone);
        if (list.isJsonNull()) {
            return null;
        }
        Map<Long, Integer> result = new LinkedHashMap<>();
        for (JsonElement e : list.getAsJsonArray()) {
            result.put(e.getAsJsonObject().get("project_id").getAsLong(), e.getAsJsonObject().get("my_project_time").getAsInt());
        }
        return result;
    }

    /** Publishes a new app version (the seed has code 1, name 1.0.0: the app's own). */
    public void setAppVersion(int code, String name, String desc) {
        control("app_version", "code", String.valueOf(code), "name", name, "desc", desc);
    }

    /** Takes the API out of service (HTTP 503 to every call) or back in; reset() brings it back. */
    public void setDown(boolean down) {
        control("down", "down", String.valueOf(down));
    }

    /** Files sent as a plain server sends them (the whole file, chunked, Range ignored), or with range support. */
    public void setPlainFiles(boolean plain) {
        control("plain_files", "on", String.valueOf(plain));
    }

    // ---------------------------------------------------------------- HTTP

    private void start() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort), 50);
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            synchronized (this) {
                loadSeed();
            }
            if (mVerbose) {
                server.start();
            } else {
                // its dispatcher thread takes the daemon flag of the thread that starts it: in-process, don't keep the JVM alive
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
            }
            mHttpServer = server;
        } catch (BindException e) {
            // someone has the port: fine if it is one of us
            if (!"lanvorio-stub".equals(remote("ping").getAsString())) {
                throw new IllegalStateException("port " + mPort + " is taken", e);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            if (path.startsWith("/files/head/")) {
                Part head;
                synchronized (this) {
                    head = mHeads.get(path.substring("/files/head/".length()));
                }
                if (head != null) {
                    sendBytes(ex, head.data, head.contentType);
                    return;
                }
            } else if (path.startsWith("/files/")) {
                File file = new File(mDataDir, path.substring(1)).getCanonicalFile();
                if (file.getPath().startsWith(new File(mDataDir, "files").getCanonicalPath()) && file.isFile()) {
                    sendBytes(ex, Files.readAllBytes(file.toPath()), contentType(file.getName()));
                    return;
                }
            } else if (path.startsWith("/question/") && path.endsWith(".html")) {
                String page;
                synchronized (this) {
                    page = questionPage(path.substring("/question/".length(), path.length() - 5));
                }
                if (page != null) {
                    send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                    return;
                }
            } else if (path.startsWith("/__stub/")) {
                JsonElement result;
                synchronized (this) {
                    result = control(path.substring("/__stub/".length()), p);
                }
                send(ex, 200, "application/json; charset=utf-8", mGson.toJson(result).getBytes(StandardCharsets.UTF_8));
                return;
            } else if (path.equals("/") && p.containsKey("c") && mDown) {
                send(ex, 503, "text/plain; charset=utf-8", "out of service".getBytes(StandardCharsets.UTF_8));
                return;
            } else if (path.equals("/") && p.containsKey("c")) {
                Map<String, Part> files = readBody(ex, p);
                JsonObject reply;
                synchronized (this) {
                    reply = api(p.get("c") + "/" + p.get("a"), p, files);
                }
                if (reply != null) {
                    if (mVerbose) {
                        System.out.println(ex.getRequestMethod() + " c=" + p.get("c") + " a=" + p.get("a") + " -> " + reply.get("errorcode"));
                    }
                    send(ex, 200, "application/json; charset=utf-8", mGson.toJson(reply).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** A file, or the part of it a Range header asks for (downloads resume with "bytes=N-"). */
    private void sendBytes(HttpExchange ex, byte[] data, String type) throws IOException {
        if (mPlainFiles) {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(data);
            return;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, type, data);
            return;
        }
        String[] bounds = range.substring(6).split("-", -1);
        int from = bounds[0].isEmpty() ? 0 : Integer.parseInt(bounds[0].trim());
        int to = bounds.length < 2 || bounds[1].trim().isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1].trim()), data.length - 1);
        if (from >= data.length || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        send(ex, 206, type, Arrays.copyOfRange(data, from, to + 1));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "mp4": return "video/mp4";
            case "html": return "text/html; charset=utf-8";
            case "css": return "text/css";
            case "js": return "application/javascript";
            case "apk": return "application/vnd.android.package-archive";
            default: return "application/octet-stream";
        }
    }

    /** Form fields of a POST go into p; the files of a multipart body are returned by part name. */
    private static Map<String, Part> readBody(HttpExchange ex, Map<String, String> p) throws IOException {
        Map<String, Part> files = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(ex.getRequestBody());
        if (type == null || body.length == 0) {
            return files;
        }
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), p);
        } else if (type.startsWith("multipart/form-data")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delimiter, headerEnd + 4);
                if (headerEnd < 0 || next < 0) {
                    break;
                }
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                Part part = new Part();
                part.data = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
                part.fileName = headerValue(headers, "filename=\"");
                part.contentType = headerValue(headers, "Content-Type: ");
                String name = headerValue(headers, "name=\"");
                if (part.fileName != null || part.contentType != null) {
                    files.put(name, part);
                } else {
                    p.put(name, new String(part.data, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }
        return files;
    }

    /** The value after key in a part's headers ("name" not matched inside "filename"), or null. */
    private static String headerValue(String headers, String key) {
        String lower = headers.toLowerCase();
        int i = lower.indexOf(key.toLowerCase());
        while (i > 0 && Character.isLetter(lower.charAt(i - 1))) {
            i = lower.indexOf(key.toLowerCase(), i + 1);
        }
        if (i < 0) {
            return null;
        }
        i += key.length();
        int end = key.endsWith("\"") ? headers.indexOf('"', i) : headers.indexOf("\r\n", i);
        return headers.substring(i, end < 0 ? headers.length() : end).trim();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> p) {
        if (form == null || form.isEmpty()) {
            return;
        }
        try {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                p.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- test-facing controls

    private JsonElement control(String op, String... keyValues) {
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            p.put(keyValues[i], keyValues[i + 1]);
        }
        if (mHttpServer == null) {
            return remote(op, keyValues);
        }
        synchronized (this) {
            return control(op, p);
        }
    }

    private JsonElement control(String op, Map<String, String> p) {
        switch (op) {
            case "ping":
                return new JsonPrimitive("lanvorio-stub");
            case "reset":
                loadSeed();
                mDown = false;
                mPlainFiles = false;
                return JsonNull.INSTANCE;
            case "down":
                mDown = Boolean.parseBoolean(p.get("down"));
                return JsonNull.INSTANCE;
            case "plain_files":
                mPlainFiles = Boolean.parseBoolean(p.get("on"));
                return JsonNull.INSTANCE;
            case "sms":
                return p.get("phone") == null || mCodes.get(p.get("phone")) == null ? JsonNull.INSTANCE : new JsonPrimitive(mCodes.get(p.get("phone")));
            case "advice":
                JsonArray advice = new JsonArray();
                for (String text : mAdvice) {
                    advice.add(text);
                }
                return advice;
            case "user":
                JsonObject user = find(mUsers, "user_tel", p.get("phone"));
                return user == null ? JsonNull.INSTANCE : userView(user, null);
            case "user_projects":
                JsonObject owner = find(mUsers, "user_tel", p.get("phone"));
                return owner == null ? JsonNull.INSTANCE : myProjects(owner);
            case "app_version":
                mApp.addProperty("app_id", p.get("code"));
                mApp.addProperty("app_version", p.get("name"));
                mApp.addProperty("app_desc", p.get("desc"));
                mApp.addProperty("app_time", now());
                return JsonNull.INSTANCE;
            default:
                throw new IllegalArgumentException("unknown control " + op);
        }
    }

    private JsonElement remote(String op, String... keyValues) {
        try {
            StringBuilder url = new StringBuilder("http://127.0.0.1:" + mPort + "/__stub/" + op + "?");
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                if (keyValues[i + 1] != null) {
                    url.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8")).append('&');
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection(Proxy.NO_PROXY);
            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return new JsonParser().parse(reader);
            }
        } catch (IOException e) {
            throw new IllegalStateException("no stub server on port " + mPort, e);
        }
    }

    private static List<String> strings(JsonElement array) {
        List<String> result = new ArrayList<>();
        for (JsonElement e : array.getAsJsonArray()) {
            result.add(e.getAsString());
        }
        return result;
    }

    // ---------------------------------------------------------------- the API

    private JsonObject api(String call, Map<String, String> p, Map<String, Part> files) {
        switch (call) {
            case "user/reg": return register(p);
            case "user/login": return login(p);
            case "user/getinfo": return getInfo(p);
            case "user/check_tel": return checkTel(p);
            case "user/losspwd": return lossPassword(p);
            case "user/update": return update(p, files);
            case "user/wechat_login": return wechatLogin(p);
            case "user/weibo_login": return weiboLogin(p);
            case "user/wechat_reg": return wechatRegister(p);
            case "user/weibo_reg": return weiboRegister(p);
            case "seccode/getseccode": return getCode(p);
            case "seccode/check": return reply(checkCode(p.get("user_tel"), p.get("seccode")), null);
            case "project/pagelist": return projectList();
            case "project/update": return projectUpdate(p);
            case "project/myprojects": return myProjects(p);
            case "project/cloudupdate": return cloudUpdate(p);
            case "question/pagelist": return questionList(p);
            case "question/add": return addQuestion(p);
            case "health/pagelist": return articleList(p);
            case "ad/getad": return getAd(p);
            case "app/update": return reply(SUCCESS, out(mApp));
            case "app/advice": return advice(p);
            default: return null;
        }
    }

    // user

    private JsonObject register(Map<String, String> p) {
        String tel = p.get("user_tel");
        String password = p.get("user_password");
        if (isEmpty(tel)) {
            return reply(EMPTY_USER_NAME, null);
        }
        if (!isPhone(tel)) {
            return reply(INVALID_USER_NAME, null);
        }
        if (find(mUsers, "user_tel", tel) != null) {
            return reply(USER_EXIST, null);
        }
        int code = checkCode(tel, p.get("seccode"));
        if (code != SUCCESS) {
            return reply(code, null);
        }
        if (isEmpty(password)) {
            return reply(EMPTY_PWD, null);
        }
        if (!password.equals(p.get("repeat_pwd"))) {
            return reply(DIFF_PWD, null);
        }
        JsonObject user = newUser(tel);
        user.addProperty("_password", password);
        mCodes.remove(tel);
        return reply(SUCCESS, new JsonPrimitive(newAuthCode(user)));
    }

    private JsonObject login(Map<String, String> p) {
        String tel = p.get("user_tel");
        String password = p.get("user_password");
        if (isEmpty(tel)) {
            return reply(EMPTY_USER_NAME, null);
        }
        if (isEmpty(password)) {
            return reply(EMPTY_PWD, null);
        }
        JsonObject user = find(mUsers, "user_tel", tel);
        if (user == null) {
            return reply(USER_NOT_EXIST, null);
        }
        if (!password.equals(str(user, "_password"))) {
            return reply(PWD_ERROR, null);
        }
        return reply(SUCCESS, new JsonPrimitive(newAuthCode(user)));
    }

    private JsonObject getInfo(Map<String, String> p) {
        JsonObject user = mAuthCodes.get(p.get("user_authcode"));
        if (user == null) {
            return reply(INVALID_AUTHCODE, null);
        }
        return reply(SUCCESS, userView(user, p.get("user_authcode")));
    }

    private JsonObject checkTel(Map<String, String> p) {
        if (!isPhone(p.get("user_tel"))) {
            return reply(INVALID_USER_NAME, null);
        }
        return reply(find(mUsers, "user_tel", p.get("user_tel")) != null ? USER_EXIST : SUCCESS, null);
    }

    private JsonObject lossPassword(Map<String, String> p) {
        String tel = p.get("user_tel");
        JsonObject user = find(mUsers, "user_tel", tel);
        if (user == null) {
            return reply(USER_NOT_EXIST, null);
        }
        int code = checkCode(tel, p.get("seccode"));
        if (code != SUCCESS) {
            return reply(code, null);
        }
        if (isEmpty(p.get("user_password"))) {
            return reply(EMPTY_PWD, null);
        }
        user.addProperty("_password", p.get("user_password"));
        mCodes.remove(tel);
        return reply(SUCCESS, null);
    }

    private JsonObject update(Map<String, String> p, Map<String, Part> files) {
        String authCode = p.get("user_authcode");
        JsonObject user = mAuthCodes.get(authCode);
        if (user == null) {
            return reply(INVALID_AUTHCODE, null);
        }
        String type = String.valueOf(p.get("update_type"));
        switch (type) {
            case "user_name": {
                String name = p.get("update_data[user_name]");
                if (isEmpty(name) || name.trim().isEmpty()) {
                    return reply(EMPTY_USER_NAME, null);
                }
                user.addProperty("user_name", name.trim());
                break;
            }
            case "user_password": {
                // the old password is asked for only where the account has one
                String old = p.get("update_data[user_password]");
                String password = p.get("update_data[new_user_password]");
                if (user.has("_password")) {
                    if (isEmpty(old)) {
                        return reply(EMPTY_PWD, null);
                    }
                    if (!old.equals(str(user, "_password"))) {
                        return reply(PWD_ERROR, null);
                    }
                }
                if (isEmpty(password)) {
                    return reply(EMPTY_NEW_PWD, null);
                }
                if (!password.equals(p.get("update_data[re_new_user_password]"))) {
                    return reply(DIFF_PWD, null);
                }
                user.addProperty("_password", password);
                break;
            }
            case "bind_user_tel": {
                String tel = p.get("update_data[user_tel]");
                String old = p.get("update_data[old_user_tel]");
                if (!isPhone(tel)) {
                    return reply(INVALID_USER_NAME, null);
                }
                int code = checkCode(tel, p.get("update_data[seccode]"));
                if (code != SUCCESS) {
                    return reply(code, null);
                }
                if (!isEmpty(old) && !old.equals(str(user, "user_tel"))) {
                    return reply(NO_BIND_USER_TEL, null);
                }
                JsonObject holder = find(mUsers, "user_tel", tel);
                if (holder != null && holder != user) {
                    return reply(USER_BEEN_BOUND, null);
                }
                user.addProperty("user_tel", tel);
                mCodes.remove(tel);
                break;
            }
            case "bind_wechat":
            case "bind_weibo": {
                boolean wechat = type.equals("bind_wechat");
                String id = wechat ? wechatOpenId(p.get("update_data[code]")) : weiboUid(p.get("update_data[access_token]"));
                if (id == null) {
                    return reply(LOGIN_ERROR, null);
                }
                JsonObject holder = find(mUsers, wechat ? "_wechat" : "_weibo", id);
                if (holder != null && holder != user) {
                    return reply(USER_BEEN_BOUND, null);
                }
                user.addProperty(wechat ? "_wechat" : "_weibo", id);
                break;
            }
            case "unbind_wechat":
            case "unbind_weibo":
                // the phone stays the way in once the social account is gone
                if (isEmpty(str(user, "user_tel"))) {
                    return reply(NO_BIND_USER_TEL, null);
                }
                user.remove(type.equals("unbind_wechat") ? "_wechat" : "_weibo");
                break;
            case "user_head": {
                Part file = files.get("user_head");
                if (file == null || file.data.length == 0) {
                    return reply(FILE_UPLOAD_FAILD, null);
                }
                if (file.contentType == null || !file.contentType.startsWith("image/")) {
                    return reply(FILE_TYPE_NOT_ALLOW, null);
                }
                String ext = file.fileName != null && file.fileName.matches(".*\\.[A-Za-z]{3,4}")
                        ? file.fileName.substring(file.fileName.lastIndexOf('.')).toLowerCase() : ".png";
                file.contentType = contentType(ext);
                String old = str(user, "user_head");
                if (old != null && old.startsWith("files/head/")) {
                    mHeads.remove(old.substring("files/head/".length()));
                }
                String name = user.get("user_id").getAsLong() + "-" + millis() + ext;
                mHeads.put(name, file);
                user.addProperty("user_head", "files/head/" + name);
                break;
            }
            default:
                return reply(INVALID_POST, null);
        }
        return reply(SUCCESS, userView(user, authCode));
    }

    private JsonObject wechatLogin(Map<String, String> p) {
        String openId = wechatOpenId(p.get("code"));
        if (openId == null) {
            return reply(INVALID_CODE, null);
        }
        JsonObject user = find(mUsers, "_wechat", openId);
        if (user != null) {
            return reply(SUCCESS, new JsonPrimitive(newAuthCode(user)));
        }
        // no account yet: the app binds a phone with these (wechat_reg)
        String token = randomHex();
        mWechatTokens.put(token, openId);
        JsonObject data = new JsonObject();
        data.addProperty("access_token", token);
        data.addProperty("openid", openId);
        return reply(USER_NOT_EXIST, data);
    }

    private JsonObject weiboLogin(Map<String, String> p) {
        String uid = weiboUid(p.get("access_token"));
        if (uid == null) {
            return reply(LOGIN_ERROR, null);
        }
        JsonObject user = find(mUsers, "_weibo", uid);
        if (user != null) {
            return reply(SUCCESS, new JsonPrimitive(newAuthCode(user)));
        }
        JsonObject data = new JsonObject();
        data.addProperty("access_token", p.get("access_token"));
        data.addProperty("uid", Long.parseLong(uid));
        return reply(USER_NOT_EXIST, data);
    }

    private JsonObject wechatRegister(Map<String, String> p) {
        String openId = p.get("openid");
        if (openId == null || !openId.equals(mWechatTokens.get(p.get("access_token")))) {
            return reply(LOGIN_ERROR, null);
        }
        return socialRegister(p, "_wechat", openId);
    }

    private JsonObject weiboRegister(Map<String, String> p) {
        String uid = weiboUid(p.get("access_token"));
        if (uid == null || !uid.equals(p.get("uid"))) {
            return reply(LOGIN_ERROR, null);
        }
        return socialRegister(p, "_weibo", uid);
    }

    /** Binds the social account to the phone's account, made here when the phone is new. */
    private JsonObject socialRegister(Map<String, String> p, String key, String id) {
        String tel = p.get("user_tel");
        if (!isPhone(tel)) {
            return reply(INVALID_USER_NAME, null);
        }
        int code = checkCode(tel, p.get("seccode"));
        if (code != SUCCESS) {
            return reply(code, null);
        }
        JsonObject user = find(mUsers, "user_tel", tel);
        if (find(mUsers, key, id) != null || (user != null && user.has(key))) {
            return reply(USER_BEEN_BOUND, null);
        }
        if (user == null) {
            user = newUser(tel);
        }
        user.addProperty(key, id);
        mCodes.remove(tel);
        return reply(SUCCESS, new JsonPrimitive(newAuthCode(user)));
    }

    // seccode

    private JsonObject getCode(Map<String, String> p) {
        String tel = p.get("user_tel");
        if (!isPhone(tel)) {
            return reply(INVALID_USER_NAME, null);
        }
        // type 4 (change the phone) is asked for by a logged-in user
        if ("4".equals(p.get("type")) && mAuthCodes.get(p.get("user_authcode")) == null) {
            return reply(INVALID_AUTHCODE, null);
        }
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mCodes.put(tel, code);
        mCodeTimes.put(tel, millis());
        // No text message is sent. The code reaches the user only through this console line and
        // the sms control behind lastSmsCode. A new request for the same phone replaces the
        // earlier code and restarts its ten minutes, so only the latest code passes checkCode.
        System.out.println("SMS to " + tel + ": " + code);
        return reply(SUCCESS, new JsonObject());
    }

    /** A code stays good for ten minutes, until the action it was sent for is done. */
    private int checkCode(String tel, String code) {
        if (tel == null || code == null || !code.equals(mCodes.get(tel))) {
            return INVALID_CODE;
        }
        if (millis() - mCodeTimes.get(tel) > CODE_LIFETIME_MS) {
            return CODE_TIMEOUT;
        }
        return SUCCESS;
    }

    // project

    private JsonObject projectList() {
        JsonObject data = new JsonObject();
        data.add("projects", out(mProjects));
        return reply(SUCCESS, data);
    }

    /** 0 when there are projects newer than the client's newest, so that it reloads the list. */
    private JsonObject projectUpdate(Map<String, String> p) {
        long last = number(p.get("last_project_id"));
        for (JsonElement project : mProjects) {
            if (project.getAsJsonObject().get("project_id").getAsLong() > last) {
                return reply(SUCCESS, null);
            }
        }
        return reply(EMPTY_PROJECT, null);
    }

    private JsonObject myProjects(Map<String, String> p) {
        JsonObject user = mAuthCodes.get(p.get("user_authcode"));
        if (user == null) {
            return reply(INVALID_AUTHCODE, null);
        }
        return reply(SUCCESS, myProjects(user));
    }

    private JsonArray myProjects(JsonObject user) {
        JsonArray list = new JsonArray();
        for (JsonElement e : projectsOf(user)) {
            JsonObject mine = new JsonObject();
            mine.add("project_id", e.getAsJsonObject().get("project_id"));
            mine.add("user_id", user.get("user_id"));
            mine.add("my_project_time", e.getAsJsonObject().get("my_project_time"));
            list.add(mine);
        }
        return list;
    }

    /** Applies the queued operations (SyncProject: add, update, delete) in order. */
    private JsonObject cloudUpdate(Map<String, String> p) {
        JsonObject user = mAuthCodes.get(p.get("user_authcode"));
        if (user == null) {
            return reply(INVALID_AUTHCODE, null);
        }
        JsonArray operations;
        try {
            operations = new JsonParser().parse(String.valueOf(p.get("data"))).getAsJsonArray();
            for (JsonElement operation : operations) {
                if (find(mProjects, "project_id", operation.getAsJsonObject().get("project_id").getAsString()) == null) {
                    return reply(EMPTY_PROJECT, null);
                }
            }
        } catch (RuntimeException e) {
            return reply(EMPTY_PROJECT, null);
        }
        JsonArray mine = projectsOf(user);
        for (JsonElement e : operations) {
            JsonObject operation = e.getAsJsonObject();
            String action = str(operation, "action");
            JsonObject current = find(mine, "project_id", operation.get("project_id").getAsString());
            if ("delete".equals(action)) {
                if (current != null) {
                    mine.remove(current);
                }
            } else if ("add".equals(action) || "update".equals(action)) {
                if (current == null) {
                    current = new JsonObject();
                    current.add("project_id", operation.get("project_id"));
                    mine.add(current);
                }
                current.addProperty("my_project_time", operation.has("my_project_time") ? operation.get("my_project_time").getAsInt() : 0);
            }
        }
        user.addProperty("user_cloudtime", now());
        return reply(SUCCESS, null);
    }

    private static JsonArray projectsOf(JsonObject user) {
        if (!user.has("_projects")) {
            user.add("_projects", new JsonArray());
        }
        return user.getAsJsonArray("_projects");
    }

    // question and health

    private JsonObject questionList(Map<String, String> p) {
        String title = p.get("question_find_title");
        int contentSize = (int) number(p.get("contentsize"));
        long[] last = {number(p.get("last_question_id"))};
        List<JsonObject> page = page(mQuestions, "question_id", "question_top",
                q -> matches(q, "question_title", title), p, last);
        JsonArray questions = new JsonArray();
        for (JsonObject q : page) {
            JsonObject o = out(q).getAsJsonObject();
            String answer = String.valueOf(str(q, "question_answer"));
            o.addProperty("question_answer", contentSize > 0 && answer.length() > contentSize ? answer.substring(0, contentSize) : answer);
            o.addProperty("question_url", mEndpoint + "/question/" + q.get("question_id").getAsLong() + ".html");
            o.addProperty("share_desc", answer.isEmpty() ? str(q, "question_title") : answer.substring(0, Math.min(50, answer.length())));
            questions.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("questions", questions);
        data.addProperty("last_question_id", last[0]);
        return reply(SUCCESS, data);
    }

    private JsonObject addQuestion(Map<String, String> p) {
        JsonObject user = mAuthCodes.get(p.get("user_authcode"));
        if (user == null) {
            return reply(INVALID_AUTHCODE, null);
        }
        String title = p.get("question_title");
        if (isEmpty(title) || title.trim().isEmpty()) {
            return reply(INVALID_POST, null);
        }
        JsonObject q = new JsonObject();
        q.addProperty("question_id", maxId(mQuestions, "question_id") + 1);
        q.addProperty("question_title", title.trim());
        q.addProperty("question_answer", "");
        q.addProperty("question_image", "");
        q.addProperty("question_top", 0);
        q.addProperty("anonymous", (int) number(p.get("anonymous")));
        q.add("_user_id", user.get("user_id"));
        mQuestions.add(q);
        return reply(SUCCESS, null);
    }

    private JsonObject articleList(Map<String, String> p) {
        String title = p.get("health_article_find_title");
        // 1 recommended, 2 tips, 0 all
        long recommend = number(p.get("health_article_recommend"));
        long[] last = {number(p.get("last_health_article_id"))};
        Predicate<JsonObject> match = a -> matches(a, "health_article_title", title)
                && (recommend == 0 || a.get("health_article_recommend").getAsLong() == recommend);
        List<JsonObject> page = page(mArticles, "health_article_id", "health_article_top", match, p, last);
        JsonArray articles = new JsonArray();
        for (JsonObject a : page) {
            articles.add(out(a));
        }
        JsonObject data = new JsonObject();
        data.add("health_articles", articles);
        data.addProperty("count", sorted(mArticles, "health_article_id", null, a -> match.test(a) && a.get("health_article_id").getAsLong() <= last[0]).size());
        data.addProperty("last_health_article_id", last[0]);
        return reply(SUCCESS, data);
    }

    /**
     * Page pagenum (from 1) of pagesize items, pinned first, then newest first. Pages are cut from
     * the items not newer than last[0], the newest id when page 1 was asked for with 0: the app
     * sends it back with later pages, so they don't shift when items are added meanwhile.
     */
    private List<JsonObject> page(JsonArray items, String idKey, String topKey, Predicate<JsonObject> match,
                                  Map<String, String> p, long[] last) {
        if (last[0] <= 0) {
            last[0] = 0;
            for (JsonObject item : sorted(items, idKey, null, match)) {
                last[0] = Math.max(last[0], item.get(idKey).getAsLong());
            }
        }
        long anchor = last[0];
        List<JsonObject> list = sorted(items, idKey, topKey, item -> match.test(item) && item.get(idKey).getAsLong() <= anchor);
        int size = (int) number(p.get("pagesize"));
        size = size > 0 ? size : 20;
        int from = (int) Math.max(0, (number(p.get("pagenum")) - 1) * size);
        return from >= list.size() ? Collections.<JsonObject>emptyList() : list.subList(from, Math.min(list.size(), from + size));
    }

    private static List<JsonObject> sorted(JsonArray items, String idKey, String topKey, Predicate<JsonObject> match) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : items) {
            if (match.test(e.getAsJsonObject())) {
                list.add(e.getAsJsonObject());
            }
        }
        list.sort((a, b) -> {
            if (topKey != null && a.get(topKey).getAsInt() != b.get(topKey).getAsInt()) {
                return b.get(topKey).getAsInt() - a.get(topKey).getAsInt();
            }
            return Long.compare(b.get(idKey).getAsLong(), a.get(idKey).getAsLong());
        });
        return list;
    }

    private static boolean matches(JsonObject item, String key, String word) {
        return isEmpty(word) || String.valueOf(str(item, key)).toLowerCase().contains(word.trim().toLowerCase());
    }

    private String questionPage(String id) {
        JsonObject q = find(mQuestions, "question_id", id);
        if (q == null) {
            return null;
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(str(q, "question_title"))
                + "</title></head><body><h1>" + html(str(q, "question_title")) + "</h1><p>"
                + html(isEmpty(str(q, "question_answer")) ? "暂无回答" : str(q, "question_answer")) + "</p></body></html>";
    }

    private static String html(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ad and app

    /** Ads newer than the client's last one and not yet over, oldest first. */
    private JsonObject getAd(Map<String, String> p) {
        long last = number(p.get("last_ad_id"));
        List<JsonObject> newest = sorted(mAds, "ad_id", null, a -> a.get("ad_id").getAsLong() > last && a.get("ad_end_time").getAsLong() >= now());
        if (newest.isEmpty()) {
            return reply(NO_AD, null);
        }
        JsonArray ads = new JsonArray();
        for (int i = newest.size() - 1; i >= 0; i--) {
            ads.add(out(newest.get(i)));
        }
        JsonObject data = new JsonObject();
        data.add("ads", ads);
        return reply(SUCCESS, data);
    }

    private JsonObject advice(Map<String, String> p) {
        String content = p.get("advice_content");
        if (isEmpty(content) || content.trim().isEmpty()) {
            return reply(EMPTY_ADVICE, null);
        }
        mAdvice.add(content);
        return reply(SUCCESS, null);
    }

    // ---------------------------------------------------------------- the store

    private void loadSeed() {
        File seed = new File(mDataDir, "seed.json");
        JsonObject data;
        try (InputStreamReader reader = new InputStreamReader(Files.newInputStream(seed.toPath()), StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("no seed at " + seed + " (set -Dlanvorio.stub.data=<folder of seed.json>)", e);
        }
        mApp = data.getAsJsonObject("app");
        mAds = data.getAsJsonArray("ads");
        mProjects = data.getAsJsonArray("projects");
        mArticles = data.getAsJsonArray("articles");
        mQuestions = data.getAsJsonArray("questions");
        mUsers = data.getAsJsonArray("users");
        mAuthCodes.clear();
        mCodes.clear();
        mCodeTimes.clear();
        mWechatTokens.clear();
        mHeads.clear();
        mAdvice.clear();
    }

    private JsonObject newUser(String tel) {
        JsonObject user = new JsonObject();
        user.addProperty("user_id", maxId(mUsers, "user_id") + 1);
        user.addProperty("user_name", "用户" + tel.substring(tel.length() - 4));
        user.addProperty("user_tel", tel);
        user.addProperty("user_head", "");
        user.addProperty("user_email", "");
        user.addProperty("user_regtime", now());
        mUsers.add(user);
        return user;
    }

    private String newAuthCode(JsonObject user) {
        String authCode = randomHex();
        mAuthCodes.put(authCode, user);
        user.addProperty("user_lasttime", now());
        return authCode;
    }

    /** The user as the app's User model reads it: booleans for a password and the bound social accounts. */
    private JsonObject userView(JsonObject user, String authCode) {
        JsonObject view = new JsonObject();
        view.add("user_id", user.get("user_id"));
        view.addProperty("user_head", url(str(user, "user_head")));
        view.addProperty("user_name", str(user, "user_name"));
        view.addProperty("user_tel", str(user, "user_tel"));
        view.addProperty("user_cloudtime", number(str(user, "user_cloudtime")));
        view.addProperty("user_lasttime", number(str(user, "user_lasttime")));
        view.addProperty("user_regtime", number(str(user, "user_regtime")));
        view.addProperty("user_password", user.has("_password"));
        view.addProperty("user_authcode", authCode);
        view.addProperty("user_email", str(user, "user_email"));
        view.addProperty("weibo_uid", user.has("_weibo"));
        view.addProperty("user_unionid", user.has("_wechat"));
        return view;
    }

    /**
     * WeChat's code exchange: the openid of the user who approved the sign-in. The stand-in SDK
     * issues each code as that openid, a '.' and a fresh one-time part.
     */
    private static String wechatOpenId(String code) {
        // WeChat's exchange accepts a code only once and only for a short time. Here the openid is
        // read from the code itself, any number of times, for any non-empty code. For example,
        // "o-stub-wechat-user.3fa9" gives "o-stub-wechat-user", and a code without a '.' is taken
        // whole as the openid.
        return isEmpty(code) ? null : code.replaceFirst("\\.[^.]*$", "");
    }

    /** Weibo's token lookup: the numeric uid the token was issued to (the stand-in SDK's uid, '.', a fresh part). */
    private static String weiboUid(String token) {
        String uid = isEmpty(token) ? "" : token.replaceFirst("\\.[^.]*$", "");
        // Weibo looks a token up on its own server. Here the uid is whatever comes before the
        // token's last '.', and it is kept only if it is 1 to 18 digits: "1234567.x" gives
        // "1234567", and "abc.x" gives null. No list of issued or revoked tokens is consulted.
        return uid.matches("\\d{1,18}") ? uid : null;
    }

    /** A copy for a reply: paths under this server become URLs, the server's own keys are left out. */
    private JsonElement out(JsonElement element) {
        if (element.isJsonArray()) {
            JsonArray array = new JsonArray();
            for (JsonElement e : element.getAsJsonArray()) {
                array.add(out(e));
            }
            return array;
        }
        if (!element.isJsonObject()) {
            return element;
        }
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            if (entry.getKey().startsWith("_")) {
                continue;
            }
            JsonElement value = entry.getValue();
            if (URL_KEYS.contains(entry.getKey()) && value.isJsonPrimitive()) {
                value = new JsonPrimitive(url(value.getAsString()));
            }
            copy.add(entry.getKey(), out(value));
        }
        return copy;
    }

    private String url(String path) {
        return isEmpty(path) || path.startsWith("http") ? path : mEndpoint + "/" + path;
    }

    private static JsonObject find(JsonArray items, String key, String value) {
        if (value == null) {
            return null;
        }
        for (JsonElement e : items) {
            if (value.equals(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static long maxId(JsonArray items, String key) {
        long max = 0;
        for (JsonElement e : items) {
            max = Math.max(max, e.getAsJsonObject().get(key).getAsLong());
        }
        return max;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject reply(int errorCode, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errorcode", errorCode);
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    private static long number(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long now() {
        return millis() / 1000;
    }

    /** The wall clock (not System.currentTimeMillis, which Robolectric replaces by its own clock in the classes it loads). */
    private static long millis() {
        return Instant.now().toEpochMilli();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static boolean isPhone(String tel) {
        return tel != null && tel.matches("1\\d{10}");
    }

    private String randomHex() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}

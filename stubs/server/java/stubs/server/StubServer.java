// Stands in for the app's server (app.example, test.example, app.sample-shop.example): one in-process
// HTTP server on port 80 and HTTPS server on port 443 of the address the hosts file beside it gives, that
// answers from the request and the files beside it in stubs/server (Weex bundles, users, update info, APK)
// and stores uploads under target/stub-server. The hosts file points the code's host names here.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** Data files (www/, users.json, update.json, the keystore); Maven runs tests in the project dir. */
    public static final File DIR = new File(System.getProperty("user.dir"), "stubs/server");
    /** Where uploaded files are stored and served from as /files/<name>. */
    public static final File STORE = new File(System.getProperty("user.dir"), "target/stub-server");

    /** One multipart part of a request. */
    public static final class Part {
        public final String name;
        public final String filename;
        public final byte[] data;

        Part(String name, String filename, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }
    }

    /** One request as the server saw it. */
    public static final class Request {
        public final boolean https;
        public final String method;
        public final String path; // with query
        public final String host;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> form;
        public final List<Part> parts;

        Request(boolean https, String method, String path, String host, String contentType, byte[] body,
                Map<String, String> form, List<Part> parts) {
            this.https = https;
            this.method = method;
            this.path = path;
            this.host = host;
            this.contentType = contentType;
            this.body = body;
            this.form = form;
            this.parts = parts;
        }

        @Override
        public String toString() {
            return method + " " + (https ? "https://" : "http://") + host + path;
        }
    }

    private static final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private static volatile String updateInfo;
    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService executor;

    private StubServer() {
    }

    /** Starts both servers; does nothing when they already run. */
    public static synchronized void start() throws Exception {
        if (http != null) {
            return;
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "stub-tls.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        // Conscrypt, not the JDK's TLS: Robolectric makes Conscrypt the first provider.
        SSLContext ssl = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        ssl.init(kmf.getKeyManagers(), null, null);

        // Binds where the hosts file beside it points the code's host names. The JDK's server sockets
        // bind with SO_REUSEADDR, so a stop/start pair can rebind at once.
        String address = readText(new File(DIR, "hosts")).trim().split("\\s+")[0];
        http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            final boolean secure = server == https;
            server.createContext("/", exchange -> handle(exchange, secure));
            server.setExecutor(executor);
            server.start();
        }
    }

    /** Stops both servers; requests then fail to connect until start() runs again. */
    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            https.stop(0);
            executor.shutdownNow();
            http = null;
            https = null;
        }
    }

    /** The requests seen so far, oldest first. */
    public static List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public static void clearRequests() {
        requests.clear();
    }

    /** The data that updateCheck reports (a JSON object); null goes back to update.json. */
    public static void setUpdateInfo(String json) {
        updateInfo = json;
    }

    private static void handle(HttpExchange ex, boolean secure) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> form = new LinkedHashMap<>();
            List<Part> parts = new ArrayList<>();
            if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                form = parseForm(new String(body, StandardCharsets.UTF_8));
            } else if (type != null && type.toLowerCase().startsWith("multipart/")) {
                parts = parseMultipart(type, body);
            }
            Request request = new Request(secure, method, ex.getRequestURI().toString(),
                    ex.getRequestHeaders().getFirst("Host"), type, body, form, parts);
            requests.add(request);
            int code = answer(ex, method, path, form, parts);
            System.out.println("stub-server: " + request + " -> " + code);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, null, new byte[0]);
        } finally {
            ex.close();
        }
    }

    private static int answer(HttpExchange ex, String method, String path, Map<String, String> form,
                              List<Part> parts) throws IOException {
        boolean post = "POST".equals(method);
        boolean get = "GET".equals(method);
        if (get && (path.startsWith("/app-weex/") || path.startsWith("/apk/"))) {
            return sendFile(ex, new File(DIR, "www" + path));
        }
        if (get && path.startsWith("/files/")) {
            return sendFile(ex, new File(STORE, path.substring("/files/".length())));
        }
        boolean upload = path.equals("/appbduser/upload");
        if (post && (upload || path.equals("/appbduser/video/uploadOssVideo") || path.equals("/appbduser/audio/uploadOssAudio"))) {
            JsonObject file = store(parts);
            if (file == null) {
                return sendJson(ex, status(1, "没有上传文件"));
            }
            JsonObject result = status(0, "成功");
            // The image upload answers file_id/file_url beside the status; the OSS uploads under "data".
            if (upload) {
                result.add("file_id", file.get("file_id"));
                result.add("file_url", file.get("file_url"));
            } else {
                result.add("data", file);
            }
            return sendJson(ex, result);
        }
        if (post && path.startsWith("/appbduser/mem/selectMemBaseinfo/")) {
            String accno = path.substring("/appbduser/mem/selectMemBaseinfo/".length());
            JsonObject users = JsonParser.parseString(readText(new File(DIR, "users.json"))).getAsJsonObject();
            if (!users.has(accno)) {
                return sendJson(ex, status(1, "用户不存在"));
            }
            JsonObject result = status(0, "成功");
            result.add("data", users.get(accno));
            return sendJson(ex, result);
        }
        if (post && path.equals("/appbduser/updateCheck")) {
            if (form.get("systemcode") == null) {
                return sendJson(ex, status(1, "缺少systemcode"));
            }
            String info = updateInfo;
            JsonElement data = JsonParser.parseString(info != null ? info : readText(new File(DIR, "update.json")));
            JsonObject result = status(0, "成功");
            result.add("data", data);
            return sendJson(ex, result);
        }
        return send(ex, 404, null, new byte[0]);
    }

    /** Stores the "files" parts; answers file_id/file_url of the first one, or null when there is none. */
    private static JsonObject store(List<Part> parts) throws IOException {
        JsonObject first = null;
        for (Part part : parts) {
            if (!"files".equals(part.name) || part.filename == null) {
                continue;
            }
            String id = UUID.randomUUID().toString().replace("-", "");
            String name = id + "_" + new File(part.filename).getName().replaceAll("[^A-Za-z0-9._-]", "_");
            STORE.mkdirs();
            Files.write(new File(STORE, name).toPath(), part.data);
            if (first == null) {
                first = new JsonObject();
                first.addProperty("file_id", id);
                first.addProperty("file_url", "https://app.example/files/" + name);
            }
        }
        return first;
    }

    private static JsonObject status(int status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.addProperty("message", message);
        return json;
    }

    private static int sendJson(HttpExchange ex, JsonObject json) throws IOException {
        return send(ex, 200, "application/json;charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static int sendFile(HttpExchange ex, File file) throws IOException {
        if (!file.isFile()) {
            return send(ex, 404, null, new byte[0]);
        }
        String type = file.getName().endsWith(".js") ? "application/javascript; charset=utf-8"
                : file.getName().endsWith(".apk") ? "application/vnd.android.package-archive"
                : URLConnection.guessContentTypeFromName(file.getName());
        return send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static int send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        // -1: no body; otherwise the length goes out as Content-Length.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        return code;
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    /** Splits a multipart body at its boundary (the Content-Type may carry "; charset=..." after it). */
    private static List<Part> parseMultipart(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        String boundary = param(contentType, "boundary");
        if (boundary == null) {
            return parts;
        }
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEndMark = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no CRLF before it.
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        int start = pos < 0 ? -1 : pos + delimiter.length - 2;
        while (start >= 0 && start + 1 < body.length && !(body[start] == '-' && body[start + 1] == '-')) {
            int headEnd = indexOf(body, headEndMark, start);
            int next = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd + 4);
            if (next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            parts.add(new Part(param(head, "name"), param(head, "filename"),
                    Arrays.copyOfRange(body, headEnd + 4, next)));
            start = next + delimiter.length;
        }
        return parts;
    }

    /** The value of key=value or key="value" in a header, or null. */
    private static String param(String header, String key) {
        Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=(?:\"([^\"]*)\"|([^;\\s]*))",
                Pattern.CASE_INSENSITIVE).matcher(header);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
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

    private static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}

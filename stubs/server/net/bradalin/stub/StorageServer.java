/*
 * Stand-in for the Bradalin storage server, which can't be had here: a small working server on
 * 127.0.0.1 that keeps its files in a folder on disk. One user signs in through /oauth2/auth and
 * /oauth2/token; /api/v2 serves what the app's REST client calls, /events the websocket of file and
 * job events. A front port hands each connection to the HTTP server or, for a websocket upgrade,
 * to the websocket server.
 */
package net.bradalin.stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class StorageServer {
    public static final String USER_ID = "u1";
    public static final String USER_EMAIL = "demo@bradalin.net";
    public static final String USER_PASSWORD = "demo-password";
    public static final String CLIENT_ID = "android";
    public static final String CLIENT_SECRET = "android-secret";
    static final String JOB_PREFIX = "net.bradalin.jobs.Files.";
    static final Map<String, Integer> THUMBNAILS = Map.of("small", 64, "shmedium", 128, "medium", 256, "large", 512, "huge", 1024);

    /** A mount: a folder on disk that the user sees as a device, a share of theirs or one shared with them. */
    static class Mount {
        String id, name, type, origin, ownerPath;
        boolean primary, canWrite = true;
        File dir;
    }

    static class Status extends RuntimeException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    final File root;
    final Map<String, Mount> mounts = new LinkedHashMap<>();
    final Map<String, String> codes = new ConcurrentHashMap<>();
    final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    final List<JsonObject> bookmarks = new CopyOnWriteArrayList<>();
    final Map<String, JsonObject> links = new ConcurrentHashMap<>();
    final Map<String, JsonObject> receivers = new ConcurrentHashMap<>();
    final Map<String, List<JsonObject>> versions = new ConcurrentHashMap<>();
    final List<JsonObject> trash = new CopyOnWriteArrayList<>();
    final Map<String, JsonObject> jobs = new ConcurrentHashMap<>();
    final Map<String, List<String>> members = new ConcurrentHashMap<>();
    /** The API requests served, as "METHOD path?query", oldest first. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    final Map<WebSocket, List<String>> sockets = new ConcurrentHashMap<>();
    final ExecutorService jobRunner = Executors.newSingleThreadExecutor();
    /** Each mount's size; a smaller one than the files it holds is over quota. */
    public volatile long spaceTotal = 10L * 1024 * 1024 * 1024;
    private volatile boolean down;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    /** While down, every connection is dropped, as when the server cannot be reached. */
    public void setDown(boolean down) throws IOException {
        this.down = down;
        if (down) {
            for (Socket s : open) {
                s.close();
            }
        }
    }
    /** While set, uploads are refused as bad requests. */
    public volatile boolean rejectUploads;
    /** A pause after each 8 KiB of a file download, to follow or cancel it. */
    public volatile int downloadDelayMillis;
    /** While set, new jobs wait in the state "new". */
    public volatile boolean holdJobs;
    public volatile long validUntil = System.currentTimeMillis() + 365L * 24 * 3600 * 1000;
    public volatile JsonObject appConfig = Json.parse("{\"external\":{\"dropbox\":{\"enabled\":true},\"googleDrive\":{\"enabled\":true},"
            + "\"cloudDrive\":{\"enabled\":false},\"oneDrive\":{\"enabled\":true}},"
            + "\"frontend\":{\"navigation\":{\"androidMedia\":{\"name\":\"Android Media\"}}}}").asObject();

    HttpServer http;
    WebSocketServer ws;
    ServerSocket front;
    String baseUrl;

    public StorageServer(File root) throws IOException {
        this.root = root;
        addMount("m1", "My device", "device", "hosted", true, null);
        Mount shared = addMount("s1", "Holiday photos", "import", "hosted", false, null);
        shared.canWrite = false;
        Files.writeString(new File(shared.dir, "welcome.txt").toPath(), "Shared with you by Alex.\n");
        BufferedImage picture = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(new Color(0x3949AB));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ImageIO.write(picture, "png", new File(root, "profile.png"));
    }

    Mount addMount(String id, String name, String type, String origin, boolean primary, String ownerPath) {
        Mount m = new Mount();
        m.id = id;
        m.name = name;
        m.type = type;
        m.origin = origin;
        m.primary = primary;
        m.ownerPath = ownerPath;
        m.dir = new File(root, "mounts/" + id);
        m.dir.mkdirs();
        mounts.put(id, m);
        return m;
    }

    public String start() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        ws = new WebSocketServer(new InetSocketAddress(lo, 0)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {
                String token = handshake.getResourceDescriptor().replaceAll(".*access_token=([^&]*).*", "$1");
                if (!accessTokens.containsKey(token)) {
                    conn.close(4001, "Unauthorized");
                } else {
                    sockets.put(conn, new CopyOnWriteArrayList<>());
                }
            }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                sockets.remove(conn);
            }
            @Override public void onMessage(WebSocket conn, String message) {
                JsonObject o = Json.parse(message).asObject();
                List<String> registered = sockets.get(conn);
                if ("register".equals(o.getString("action", "")) && registered != null) {
                    registered.add(o.getString("mountId", ""));
                }
            }
            @Override public void onError(WebSocket conn, Exception ex) {
            }
            @Override public void onStart() {
            }
        };
        ws.setReuseAddr(true);
        ws.start();
        front = new ServerSocket(0, 50, lo);
        Thread t = new Thread(this::accept, "stub-front");
        t.setDaemon(true);
        t.start();
        baseUrl = "http://127.0.0.1:" + front.getLocalPort();
        return baseUrl;
    }

    public void stop() throws Exception {
        front.close();
        http.stop(0);
        ws.stop(100);
        jobRunner.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StorageServer s = new StorageServer(Files.createTempDirectory("bradalin-stub").toFile());
        System.out.println(s.start());
    }

    /** Passes each connection to the HTTP or the websocket server, by its first request. */
    void accept() {
        while (!front.isClosed()) {
            try {
                Socket in = front.accept();
                new Thread(() -> route(in)).start();
            } catch (IOException ex) {
                return;
            }
        }
    }

    void route(Socket in) {
        try (Socket s = in) {
            if (down) {
                return;
            }
            open.add(s);
            InputStream is = s.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int c;
            while ((c = is.read()) >= 0) {
                head.write(c);
                if (head.size() >= 4 && new String(head.toByteArray(), head.size() - 4, 4, StandardCharsets.ISO_8859_1).equals("\r\n\r\n")) {
                    break;
                }
            }
            boolean upgrade = head.toString(StandardCharsets.ISO_8859_1).toLowerCase().contains("upgrade: websocket");
            int port = upgrade ? ws.getPort() : http.getAddress().getPort();
            try (Socket out = new Socket(InetAddress.getLoopbackAddress(), port)) {
                out.getOutputStream().write(head.toByteArray());
                Thread back = new Thread(() -> pipe(out, s));
                back.start();
                pipe(s, out);
                back.join();
            }
        } catch (Exception ex) {
            // The peer went away.
        } finally {
            open.remove(in);
        }
    }

    static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ex) {
        }
        try {
            to.shutdownOutput();
        } catch (IOException ex) {
        }
    }

    // ---- HTTP ----

    void handle(HttpExchange ex) throws IOException {
        try {
            String p = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (p.equals("/")) {
                send(ex, 200, "text/plain", "Bradalin storage stand-in\n".getBytes(StandardCharsets.UTF_8));
            } else if (p.equals("/oauth2/auth")) {
                authPage(ex, q);
            } else if (p.equals("/oauth2/token")) {
                token(ex);
            } else if (p.matches("/places/[a-z]+/(connect|auth)")) {
                connectPlace(ex, p.split("/")[2], p.endsWith("/auth"), q);
            } else if (p.matches("/mounts/[^/]+/share")) {
                sharePage(ex, mount(p.split("/")[2]), q);
            } else if (p.startsWith("/api/v2/")) {
                authorize(ex, q);
                String raw = ex.getRequestURI().getRawQuery();
                requests.add(ex.getRequestMethod() + " " + p + (raw == null ? "" : "?" + decode(raw)));
                api(ex, p.substring(8).split("/"), q);
            } else {
                throw new Status(404, "No such page");
            }
        } catch (Status s) {
            send(ex, s.code, "application/json", new JsonObject().add("error", s.getMessage()).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The client went away, as a cancelled upload does.
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> rv = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                rv.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
            }
        }
        return rv;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (status == 204) {
            ex.sendResponseHeaders(204, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    static void json(HttpExchange ex, int status, JsonValue v) throws IOException {
        send(ex, status, "application/json", v.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    void authPage(HttpExchange ex, Map<String, String> q) throws IOException {
        String error = "";
        if ("POST".equals(ex.getRequestMethod())) {
            Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (USER_EMAIL.equals(form.get("email")) && USER_PASSWORD.equals(form.get("password"))) {
                String code = UUID.randomUUID().toString();
                codes.put(code, USER_ID);
                ex.getResponseHeaders().set("Location", q.getOrDefault("redirect_uri", "urn:ietf:wg:oauth:2.0:oob") + "?code=" + code);
                send(ex, 302, "text/plain", new byte[0]);
                return;
            }
            error = "<p id=\"error\">Wrong email or password.</p>";
        }
        String page = "<!DOCTYPE html><html><head><title>Sign in</title></head><body><h1>Sign in</h1>" + error
                + "<form method=\"post\" action=\"/oauth2/auth?" + html(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery()) + "\">"
                + "<input name=\"email\" type=\"email\"><input name=\"password\" type=\"password\">"
                + "<button type=\"submit\">Sign in</button></form>"
                + "<a href=\"https://accounts.google.com/o/oauth2/auth?state=" + UUID.randomUUID() + "\">Sign in with Google</a></body></html>";
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    void token(HttpExchange ex) throws IOException {
        Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!CLIENT_ID.equals(form.get("client_id")) || !CLIENT_SECRET.equals(form.get("client_secret"))) {
            throw new Status(401, "invalid_client");
        }
        String refresh;
        if ("authorization_code".equals(form.get("grant_type")) && form.get("code") != null && codes.remove(form.get("code")) != null) {
            refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, USER_ID);
        } else if ("refresh_token".equals(form.get("grant_type")) && refreshTokens.containsKey(String.valueOf(form.get("refresh_token")))) {
            refresh = form.get("refresh_token");
        } else {
            throw new Status(400, "invalid_grant");
        }
        String access = UUID.randomUUID().toString();
        accessTokens.put(access, USER_ID);
        json(ex, 200, new JsonObject().add("access_token", access).add("refresh_token", refresh)
                .add("expires_in", 3600).add("token_type", "bearer"));
    }

    /** The folder on disk that holds a mount's files. */
    public File mountDir(String id) {
        return mount(id).dir;
    }

    /** How many event streams are open. */
    public int eventStreams() {
        return sockets.size();
    }

    /** Closes every event stream from the server's side, as a restart of the server would. */
    public void closeEventStreams() {
        sockets.keySet().forEach(WebSocket::close);
    }

    /** The user's token, from the Authorization header or the access_token parameter; it must be valid. */
    String authorize(HttpExchange ex, Map<String, String> q) {
        String token = q.get("access_token");
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Bearer ")) {
            token = header.substring(7);
        }
        if (token == null || !accessTokens.containsKey(token)) {
            throw new Status(401, "Unauthorized");
        }
        return token;
    }

    /**
     * The page where a mount is shared with other users: its members, a form to invite one by
     * email and a button to remove each.
     */
    void sharePage(HttpExchange ex, Mount m, Map<String, String> q) throws IOException {
        String token = authorize(ex, q);
        List<String> list = members.computeIfAbsent(m.id, k -> new CopyOnWriteArrayList<>());
        if ("POST".equals(ex.getRequestMethod())) {
            Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (form.get("remove") != null) {
                list.remove(form.get("remove"));
            } else if (form.getOrDefault("email", "").contains("@") && !list.contains(form.get("email"))) {
                list.add(form.get("email"));
            }
        }
        String action = "/mounts/" + m.id + "/share?access_token=" + token;
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><title>Share</title></head><body><h1>")
                .append(html(m.name)).append("</h1><ul>");
        for (String member : list) {
            page.append("<li>").append(html(member)).append("<form method=\"post\" action=\"").append(html(action))
                    .append("\"><input type=\"hidden\" name=\"remove\" value=\"").append(html(member))
                    .append("\"><button>Remove</button></form></li>");
        }
        page.append("</ul><form method=\"post\" action=\"").append(html(action))
                .append("\"><input name=\"email\" type=\"email\"><button>Invite</button></form></body></html>");
        send(ex, 200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    final Map<String, String> placeCodes = new ConcurrentHashMap<>();

    /**
     * Connecting an external cloud: the connect page stands in for the cloud's own consent page,
     * whose approval comes back to /places/ORIGIN/auth with a code; that call, made with the
     * user's token, adds the cloud as a device mount.
     */
    void connectPlace(HttpExchange ex, String origin, boolean auth, Map<String, String> q) throws IOException {
        // The consent itself is the external cloud's; the user's token comes with the rest.
        String header = ex.getRequestHeaders().getFirst("Authorization");
        boolean signedIn = header != null && header.startsWith("Bearer ") && accessTokens.containsKey(header.substring(7));
        if (!signedIn && !"POST".equals(ex.getRequestMethod())) {
            throw new Status(401, "Unauthorized");
        }
        if (auth) {
            if (q.get("code") == null || !origin.equals(placeCodes.remove(q.get("code")))) {
                throw new Status(400, "Bad code");
            }
            addMount("p" + (mounts.size() + 1), Character.toUpperCase(origin.charAt(0)) + origin.substring(1), "device", origin, false, null);
            ex.getResponseHeaders().set("Location", "/");
            send(ex, 302, "text/plain", new byte[0]);
        } else if ("POST".equals(ex.getRequestMethod())) {
            String code = UUID.randomUUID().toString();
            placeCodes.put(code, origin);
            ex.getResponseHeaders().set("Location", "/places/" + origin + "/auth?code=" + code);
            send(ex, 302, "text/plain", new byte[0]);
        } else {
            String page = "<!DOCTYPE html><html><body><h1>Connect " + html(origin) + "</h1><form method=\"post\" action=\"/places/"
                    + html(origin) + "/connect\"><button>Allow</button></form></body></html>";
            send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Ends the user's sessions, as a password change on the server would. */
    public void revokeTokens() {
        refreshTokens.clear();
        accessTokens.clear();
    }

    // ---- REST API ----

    void api(HttpExchange ex, String[] s, Map<String, String> q) throws IOException {
        String method = ex.getRequestMethod();
        String route = String.join("/", s);
        JsonValue rv;
        if (route.equals("self")) {
            rv = new JsonObject().add("id", USER_ID).add("email", USER_EMAIL).add("firstName", "Demo").add("lastName", "User");
        } else if (route.equals("self/appconfig")) {
            rv = appConfig;
        } else if (route.equals("self/bookmarks")) {
            rv = bookmarks(method, ex, q);
        } else if (route.equals("subscription/current")) {
            rv = new JsonObject().add("validUntil", validUntil);
        } else if (route.equals("mounts")) {
            JsonArray a = new JsonArray();
            for (Mount m : mounts.values()) {
                a.add(mountJson(m));
            }
            rv = new JsonObject().add("mounts", a);
        } else if (s[0].equals("mounts") && s.length >= 2) {
            Mount m = mount(s[1]);
            rv = mountApi(ex, m, route.substring(s[0].length() + s[1].length() + 1), q);
            if (rv == null) {
                return;
            }
        } else if (route.equals("search")) {
            rv = search(q);
        } else if (route.equals("trash")) {
            JsonArray files = new JsonArray();
            JsonObject ms = new JsonObject();
            for (JsonObject t : trash) {
                files.add(t);
                ms.set(t.getString("mountId", ""), mountJson(mount(t.getString("mountId", ""))));
            }
            rv = new JsonObject().add("files", files).add("mounts", ms);
        } else if (route.equals("shared")) {
            JsonArray files = new JsonArray();
            for (Mount m : mounts.values()) {
                if (m.type.equals("import")) {
                    files.add(fileJson(m.dir).set("name", m.name).add("mount", mountJson(m)));
                }
            }
            rv = new JsonObject().add("files", files);
        } else if (route.equals("jobs")) {
            JsonArray a = new JsonArray();
            jobs.values().forEach(a::add);
            rv = new JsonObject().add("jobs", a);
        } else if (route.startsWith("jobs/files/")) {
            rv = startJob(s[2], Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).asObject());
            if (rv == null) {
                send(ex, 204, "application/json", new byte[0]);
                return;
            }
        } else if (s[0].equals("jobs") && s.length == 2) {
            JsonObject job = jobs.get(s[1]);
            if (job == null) {
                throw new Status(404, "No such job");
            }
            if (method.equals("DELETE")) {
                jobs.remove(s[1]);
            }
            rv = job;
        } else if (s[0].equals("users") && s.length == 3 && s[2].equals("profilepicture")) {
            send(ex, 200, "image/png", Files.readAllBytes(new File(root, "profile.png").toPath()));
            return;
        } else {
            throw new Status(404, "No such resource");
        }
        json(ex, 200, rv);
    }

    JsonValue bookmarks(String method, HttpExchange ex, Map<String, String> q) throws IOException {
        if (method.equals("POST")) {
            JsonObject b = Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).asObject();
            bookmarks.add(b);
            return b;
        } else if (method.equals("DELETE")) {
            bookmarks.removeIf(b -> b.getString("mountId", "").equals(q.get("mountId")) && b.getString("path", "").equals(q.get("path")));
            return new JsonObject();
        }
        JsonArray a = new JsonArray();
        bookmarks.forEach(a::add);
        return new JsonObject().add("bookmarks", a);
    }

    Mount mount(String id) {
        Mount m = mounts.get(id);
        if (m == null) {
            throw new Status(404, "No such mount");
        }
        return m;
    }

    JsonObject mountJson(Mount m) {
        long used = size(m.dir);
        long total = spaceTotal;
        JsonObject perms = new JsonObject().add("WRITE", m.canWrite).add("CREATE_LINK", true)
                .add("CREATE_RECEIVER", m.canWrite).add("MOUNT", m.type.equals("device"));
        return new JsonObject().add("id", m.id).add("name", m.name).add("type", m.type).add("origin", m.origin)
                .add("permissions", perms).add("canWrite", m.canWrite).add("spaceTotal", total).add("spaceUsed", used)
                .add("overQuota", used >= total).add("almostOverQuota", used >= total * 9 / 10).add("online", true)
                .add("isPrimary", m.primary);
    }

    static long size(File f) {
        try (Stream<Path> s = Files.walk(f.toPath())) {
            return s.map(Path::toFile).filter(File::isFile).mapToLong(File::length).sum();
        } catch (IOException ex) {
            return 0;
        }
    }

    File file(Mount m, String path) {
        File f = new File(m.dir, path == null ? "" : path);
        try {
            if (!f.getCanonicalPath().startsWith(m.dir.getCanonicalPath())) {
                throw new Status(400, "Bad path");
            }
        } catch (IOException ex) {
            throw new Status(400, "Bad path");
        }
        return f;
    }

    File existing(Mount m, String path) {
        File f = file(m, path);
        if (!f.exists()) {
            throw new Status(404, "No such file");
        }
        return f;
    }

    static String join(String dir, String name) {
        return (dir == null || dir.equals("/") ? "" : dir) + "/" + name;
    }

    static String parent(String path) {
        int i = path.lastIndexOf('/');
        return i <= 0 ? "/" : path.substring(0, i);
    }

    static String contentType(File f) {
        if (f.isDirectory()) {
            return "inode/directory";
        }
        String t = URLConnection.guessContentTypeFromName(f.getName());
        return t == null ? "application/octet-stream" : t;
    }

    static JsonObject fileJson(File f) {
        return new JsonObject().add("name", f.getName()).add("type", f.isDirectory() ? "dir" : "file")
                .add("contentType", contentType(f)).add("size", f.isDirectory() ? 0 : f.length()).add("modified", f.lastModified());
    }

    /** The item with what the user has made of it: a share, a link, a receiver, a bookmark. */
    JsonObject bundleFile(Mount m, String path, File f) {
        JsonObject o = fileJson(f);
        for (Mount share : mounts.values()) {
            if (share.type.equals("export") && (m.id + ":" + path).equals(share.ownerPath)) {
                o.add("mount", mountJson(share));
            }
        }
        String key = m.id + ":" + path;
        if (links.containsKey(key)) {
            o.add("link", links.get(key));
        }
        if (receivers.containsKey(key)) {
            o.add("receiver", receivers.get(key));
        }
        for (JsonObject b : bookmarks) {
            if (b.getString("mountId", "").equals(m.id) && b.getString("path", "").replaceAll("(.)/$", "$1").equals(path)) {
                o.add("bookmark", b);
            }
        }
        return o;
    }

    static File[] children(File dir) {
        File[] rv = dir.listFiles();
        return rv == null ? new File[0] : rv;
    }

    JsonValue mountApi(HttpExchange ex, Mount m, String route, Map<String, String> q) throws IOException {
        String method = ex.getRequestMethod();
        String path = q.getOrDefault("path", "/");
        switch (route) {
            case "":
                return mountJson(m);
            case "/bundle": {
                File f = existing(m, path);
                JsonObject file = bundleFile(m, path, f);
                file.set("mount", mountJson(m));
                JsonArray files = new JsonArray();
                for (File c : children(f)) {
                    files.add(bundleFile(m, join(path, c.getName()), c));
                }
                return new JsonObject().add("file", file).add("files", files);
            }
            case "/submounts": {
                JsonObject b = Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).asObject();
                String p = b.getString("path", "/");
                for (Mount share : mounts.values()) {
                    if ((m.id + ":" + p).equals(share.ownerPath)) {
                        return mountJson(share);
                    }
                }
                Mount share = addMount("x" + (mounts.size() + 1), b.getString("name", ""), "export", m.origin, false, m.id + ":" + p);
                share.dir = existing(m, p);
                return mountJson(share);
            }
            case "/files/list": {
                JsonArray files = new JsonArray();
                for (File c : children(existing(m, path))) {
                    files.add(fileJson(c));
                }
                return new JsonObject().add("files", files);
            }
            case "/files/info":
                return fileJson(existing(m, path));
            case "/files/get":
                download(ex, existing(m, path), q.get("thumbnail"));
                return null;
            case "/files/put":
                return upload(ex, m, path, q.get("name"), "true".equals(q.get("overwrite")));
            case "/files/folder": {
                writable(m);
                File f = file(m, join(path, q.get("name")));
                if (f.exists()) {
                    throw new Status(409, "Exists");
                }
                f.mkdirs();
                event(m, "fileCreated", join(path, f.getName()), null, f);
                return fileJson(f);
            }
            case "/files/rename": {
                writable(m);
                File f = existing(m, path);
                String target = join(parent(path), q.get("name"));
                File t = file(m, target);
                if (t.exists()) {
                    throw new Status(409, "Exists");
                }
                Files.move(f.toPath(), t.toPath());
                event(m, "fileMoved", path, target, t);
                return fileJson(t);
            }
            case "/files/remove": {
                writable(m);
                if (q.get("versionId") != null) {
                    versions.getOrDefault(m.id + ":" + path, new ArrayList<>()).removeIf(v -> v.getString("id", "").equals(q.get("versionId")));
                } else {
                    toTrash(m, path);
                }
                return new JsonObject();
            }
            case "/files/versions": {
                JsonArray a = new JsonArray();
                versions.getOrDefault(m.id + ":" + path, new ArrayList<>()).forEach(a::add);
                return new JsonObject().add("versions", a);
            }
            case "/files/versions/recover":
                writable(m);
                return new JsonObject().add("path", recover(m, path, q.get("id")));
            case "/links":
            case "/receivers": {
                Map<String, JsonObject> shares = route.equals("/links") ? links : receivers;
                String p = Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).asObject().getString("path", "/");
                File f = existing(m, p);
                return shares.computeIfAbsent(m.id + ":" + p, k -> {
                    String id = UUID.randomUUID().toString().substring(0, 8);
                    return new JsonObject().add("id", id).add("name", f.getName())
                            .add("shortUrl", baseUrl + (route.equals("/links") ? "/l/" : "/r/") + id).add("hasPassword", false);
                });
            }
            default:
                String[] r = route.split("/");
                if (r.length == 4 && (r[1].equals("links") || r[1].equals("receivers")) && r[3].equals("password")) {
                    for (JsonObject share : (r[1].equals("links") ? links : receivers).values()) {
                        if (share.getString("id", "").equals(r[2])) {
                            boolean reset = method.equals("POST");
                            share.set("hasPassword", reset);
                            share.set("password", reset ? UUID.randomUUID().toString().substring(0, 10) : null);
                            return share;
                        }
                    }
                }
                throw new Status(404, "No such resource");
        }
    }

    static void writable(Mount m) {
        if (!m.canWrite) {
            throw new Status(403, "Read only");
        }
    }

    /** Deletes a file or folder: it goes to the trash and stays a version of its path. */
    void toTrash(Mount m, String path) throws IOException {
        File f = existing(m, path);
        long now = System.currentTimeMillis();
        String id = keep(f);
        trash.add(new JsonObject().add("mountId", m.id).add("path", path).add("name", f.getName())
                .add("contentType", contentType(f)).add("versionId", id).add("size", f.isDirectory() ? 0 : size(new File(root, "versions/" + id)))
                .add("deleted", now));
        versions.computeIfAbsent(m.id + ":" + path, k -> new CopyOnWriteArrayList<>()).add(new JsonObject().add("id", id).add("modified", now));
        event(m, "fileRemoved", path, null, null);
    }

    /** Moves a file or folder out of the tree, keeping it under a version id. */
    String keep(File f) throws IOException {
        String id = UUID.randomUUID().toString();
        File dir = new File(root, "versions");
        dir.mkdirs();
        Files.move(f.toPath(), new File(dir, id).toPath());
        return id;
    }

    String recover(Mount m, String path, String id) throws IOException {
        File kept = new File(root, "versions/" + id);
        if (!kept.exists()) {
            throw new Status(404, "No such version");
        }
        File target = file(m, path);
        JsonObject deleted = null;
        for (JsonObject t : trash) {
            if (t.getString("versionId", "").equals(id)) {
                deleted = t;
            }
        }
        if (deleted != null) {
            target = free(target);
            trash.remove(deleted);
        } else if (target.exists()) {
            versions.computeIfAbsent(m.id + ":" + path, k -> new CopyOnWriteArrayList<>())
                    .add(new JsonObject().add("id", keep(target)).add("modified", System.currentTimeMillis()));
        }
        versions.getOrDefault(m.id + ":" + path, new ArrayList<>()).removeIf(v -> v.getString("id", "").equals(id));
        target.getParentFile().mkdirs();
        Files.move(kept.toPath(), target.toPath());
        String restored = join(parent(path), target.getName());
        event(m, "fileCreated", restored, null, target);
        return restored;
    }

    /** The file itself if it doesn't exist, else the first free "name (n).ext" beside it. */
    static File free(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; f.exists(); n++) {
            f = new File(f.getParentFile(), base + " (" + n + ")" + ext);
        }
        return f;
    }

    JsonValue upload(HttpExchange ex, Mount m, String dir, String name, boolean overwrite) throws IOException {
        writable(m);
        File d = existing(m, dir);
        if (rejectUploads || name == null || name.isEmpty() || name.contains("/") || !d.isDirectory()) {
            throw new Status(400, "Bad name");
        }
        File f = new File(d, name);
        File part = new File(d, "." + name + ".part");
        try (InputStream in = ex.getRequestBody()) {
            Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            part.delete();
            throw e;
        }
        String path = join(dir, name);
        if (f.exists() && overwrite) {
            versions.computeIfAbsent(m.id + ":" + path, k -> new CopyOnWriteArrayList<>())
                    .add(new JsonObject().add("id", keep(f)).add("modified", f.lastModified()));
        } else {
            f = free(f);
        }
        Files.move(part.toPath(), f.toPath());
        event(m, overwrite ? "fileRefreshed" : "fileCreated", join(dir, f.getName()), null, f);
        return fileJson(f);
    }

    void download(HttpExchange ex, File f, String thumbnail) throws IOException {
        if (thumbnail != null) {
            BufferedImage image = f.isFile() ? ImageIO.read(f) : null;
            if (image == null || !THUMBNAILS.containsKey(thumbnail)) {
                throw new Status(404, "No thumbnail");
            }
            int size = THUMBNAILS.get(thumbnail);
            double scale = Math.min(1.0, (double) size / Math.max(image.getWidth(), image.getHeight()));
            int w = Math.max(1, (int) (image.getWidth() * scale));
            int h = Math.max(1, (int) (image.getHeight() * scale));
            BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(thumb, "jpg", out);
            send(ex, 200, "image/jpeg", out.toByteArray());
        } else if (f.isDirectory()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out); Stream<Path> s = Files.walk(f.toPath())) {
                for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                    zip.putNextEntry(new ZipEntry(f.toPath().getParent().relativize(p).toString()));
                    Files.copy(p, zip);
                    zip.closeEntry();
                }
            }
            send(ex, 200, "application/zip", out.toByteArray());
        } else {
            ex.getResponseHeaders().set("Content-Type", contentType(f));
            ex.sendResponseHeaders(200, f.length());
            try (OutputStream os = ex.getResponseBody(); InputStream in = new FileInputStream(f)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    os.write(buf, 0, n);
                    os.flush();
                    if (downloadDelayMillis > 0) {
                        Thread.sleep(downloadDelayMillis);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    JsonObject search(Map<String, String> q) throws IOException {
        String query = q.getOrDefault("query", "").toLowerCase();
        List<JsonObject> hits = new ArrayList<>();
        JsonObject ms = new JsonObject();
        for (Mount m : mounts.values()) {
            if (m.type.equals("export") || q.get("mountId") != null && !q.get("mountId").equals(m.id)) {
                continue;
            }
            File base = file(m, q.getOrDefault("path", "/"));
            if (!base.isDirectory()) {
                continue;
            }
            try (Stream<Path> s = Files.walk(base.toPath())) {
                for (Path p : (Iterable<Path>) s::iterator) {
                    File f = p.toFile();
                    String path = "/" + m.dir.toPath().relativize(p).toString().replace(File.separatorChar, '/');
                    boolean match = query.isEmpty() ? f.isFile() : f.getName().toLowerCase().contains(query);
                    String mime = q.get("mimeType");
                    if (f.equals(base) || !match || f.getName().startsWith(".") || mime != null && !contentType(f).startsWith(mime)) {
                        continue;
                    }
                    JsonObject hit = bundleFile(m, path, f).add("mountId", m.id).add("path", path);
                    hits.add(hit.set("mount", mountJson(m)));
                    ms.set(m.id, mountJson(m));
                }
            }
        }
        String field = q.getOrDefault("sortField", "name");
        Comparator<JsonObject> order = field.equals("mtime") || field.equals("size")
                ? Comparator.comparingLong(h -> h.getLong(field.equals("size") ? "size" : "modified", 0))
                : Comparator.comparing(h -> h.getString("name", "").toLowerCase());
        hits.sort("desc".equals(q.get("sortDir")) ? order.reversed() : order);
        int limit = q.get("limit") == null ? hits.size() : Math.min(hits.size(), Integer.parseInt(q.get("limit")));
        JsonArray a = new JsonArray();
        hits.subList(0, limit).forEach(a::add);
        return new JsonObject().add("hits", a).add("mounts", ms);
    }

    // ---- jobs ----

    /** Starts a copy, move or remove job; null when nothing is left to do. */
    JsonObject startJob(String kind, JsonObject request) throws IOException {
        String resolution = request.getString("conflictResolution", "NONE");
        JsonArray todo = new JsonArray();
        for (JsonValue v : request.get("files").asArray()) {
            JsonObject pair = v.asObject();
            if (kind.equals("remove")) {
                existing(mount(pair.getString("mountId", "")), pair.getString("path", ""));
                todo.add(pair);
                continue;
            }
            JsonObject src = pair.get("src").asObject(), dst = pair.get("dst").asObject();
            existing(mount(src.getString("mountId", "")), src.getString("path", ""));
            writable(mount(dst.getString("mountId", "")));
            boolean exists = file(mount(dst.getString("mountId", "")), dst.getString("path", "")).exists();
            if (exists && (resolution == null || resolution.equals("NONE"))) {
                throw new Status(409, "Target exists");
            } else if (!exists || resolution.equals("RENAME")) {
                todo.add(pair);
            }
        }
        if (todo.isEmpty()) {
            return null;
        }
        String id = UUID.randomUUID().toString();
        String type = JOB_PREFIX + Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
        JsonObject job = new JsonObject().add("id", id).add("type", type).add("state", "new").add("progress", 0)
                .add("created", System.currentTimeMillis()).add("parameters", new JsonObject().add("files", request.get("files")));
        jobs.put(id, job);
        jobRunner.submit(() -> runJob(job, kind, todo));
        return job;
    }

    void runJob(JsonObject job, String kind, JsonArray todo) {
        String id = job.getString("id", "");
        while (holdJobs && jobs.containsKey(id)) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                return;
            }
        }
        if (!jobs.containsKey(id)) {
            return;
        }
        job.set("state", "running");
        jobEvent(new JsonObject().add("type", "jobState").add("jobId", id).add("state", "running"));
        JsonArray failed = new JsonArray();
        int done = 0;
        for (JsonValue v : todo) {
            try {
                if (kind.equals("remove")) {
                    Mount m = mount(v.asObject().getString("mountId", ""));
                    String path = v.asObject().getString("path", "");
                    toTrash(m, path);
                } else {
                    JsonObject src = v.asObject().get("src").asObject(), dst = v.asObject().get("dst").asObject();
                    Mount sm = mount(src.getString("mountId", "")), dm = mount(dst.getString("mountId", ""));
                    File from = existing(sm, src.getString("path", ""));
                    File to = free(file(dm, dst.getString("path", "")));
                    String toPath = join(parent(dst.getString("path", "")), to.getName());
                    copyTree(from.toPath(), to.toPath());
                    if (kind.equals("move")) {
                        deleteTree(from.toPath());
                        if (sm == dm) {
                            event(sm, "fileMoved", src.getString("path", ""), toPath, to);
                        } else {
                            event(sm, "fileRemoved", src.getString("path", ""), null, null);
                            event(dm, "fileCreated", toPath, null, to);
                        }
                    } else {
                        event(dm, "fileCopied", src.getString("path", ""), toPath, to);
                    }
                }
            } catch (Exception ex) {
                failed.add(v);
            }
            job.set("progress", ++done * 100 / todo.size());
            jobEvent(new JsonObject().add("type", "jobProgress").add("jobId", id).add("progress", job.getInt("progress", 0)));
        }
        job.set("result", new JsonObject().add("failed", failed));
        job.set("state", failed.isEmpty() ? "done" : "failed");
        jobEvent(new JsonObject().add("type", "jobState").add("jobId", id).add("state", job.getString("state", "")));
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                } else {
                    Files.copy(p, t, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        try (Stream<Path> s = Files.walk(p)) {
            for (Path c : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(c);
            }
        }
    }

    // ---- events ----

    void event(Mount m, String type, String path, String newPath, File f) {
        JsonObject e = new JsonObject().add("type", type).add("mountId", m.id).add("path", path);
        if (newPath != null) {
            e.add("newPath", newPath);
        }
        if (f != null) {
            e.add("file", fileJson(f));
        }
        String frame = new JsonObject().add("action", "event").add("event", e).toString();
        sockets.forEach((conn, registered) -> {
            if (registered.contains(m.id)) {
                conn.send(frame);
            }
        });
    }

    void jobEvent(JsonObject e) {
        String frame = new JsonObject().add("action", "event").add("event", e).toString();
        sockets.keySet().forEach(conn -> conn.send(frame));
    }
}

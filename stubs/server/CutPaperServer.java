/*
 * Stand-in for the app's cut-paper HTTP server (BuildConfig.SERVER_URL, context path /cutPaper).
 * It is not the real server: a small JDK HttpServer whose state lives in memory, seeded from
 * seed.txt and the p<appSid>.png images in the folder named by the system property cutpaper.seed
 * (default "stubs/server", relative to the working directory). It answers every endpoint the app
 * calls in the shape the app parses. It is also a licence server that always refuses:
 * checkMachineCode answers {"result":"0"} and getMaxAvailableDate {"maxAvailableDate":null}.
 *
 * Start it alone from the project folder with
 *   mvn -q compile exec:java -Dexec.mainClass=server.CutPaperServer [-Dexec.args=18080]
 * or, without Maven,
 *   java -cp ~/.m2/repository/org/xerial/sqlite-jdbc/3.46.1.3/sqlite-jdbc-3.46.1.3.jar stubs/server/CutPaperServer.java [port]
 * or in-process with CutPaperServer.start(port).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class CutPaperServer {
    private static final String CONTEXT = "/cutPaper";
    /** Field names of each seed record kind, in the order of seed.txt. */
    private static final Map<String, String[]> LAYOUT = new HashMap<>();
    static {
        LAYOUT.put("company", new String[] {"companyCode", "companyName"});
        LAYOUT.put("series", new String[] {"appSid", "seriesName", "seriesCode", "createDate", "updateDate", "isDelete", "companyName"});
        LAYOUT.put("picture", new String[] {"appSid", "pictureName", "pictureNo", "setAppSid", "status", "shareInfo", "updateDate", "shareCount", "isRecommended", "companyName"});
        LAYOUT.put("user", new String[] {"userName", "password", "companyName", "chineseName", "phoneNo", "machineCode", "dept"});
    }
    private static final String[] PICTURE_JSON = {"pictureName", "appSid", "pictureNo", "setAppSid", "status", "shareInfo", "updateDate", "shareCount", "isRecommended"};
    private static final String[] SERIES_JSON = {"appSid", "seriesName", "seriesCode", "createDate", "updateDate", "isDelete"};
    /** Fields written as JSON numbers (the app reads every field with optString/getString, which takes both). */
    private static final List<String> NUMERIC = Arrays.asList("appSid", "setAppSid", "shareCount", "isDelete");
    /** Servers of this class loader by port. Another class loader's copy is reached through its keeper thread. */
    private static final Map<Integer, CutPaperServer> RUNNING = new HashMap<>();

    private final int port;
    private final File seedDir;
    private HttpServer http;
    private ExecutorService pool;
    private Thread keeper;
    private File sqliteDir;
    // State, guarded by this.
    private String androidVersion;
    private final Map<String, List<Map<String, String>>> data = new HashMap<>();
    private final Map<Integer, File> sqliteFiles = new HashMap<>();
    private final Map<String, Map<String, String>> savedFields = new HashMap<>();
    private final Map<String, Map<String, byte[]>> savedFiles = new HashMap<>();

    private CutPaperServer(int port, File seedDir) {
        this.port = port;
        this.seedDir = seedDir;
    }

    /** Starts the server on 127.0.0.1:port, or returns the one this class already runs there. */
    public static CutPaperServer start(int port) {
        synchronized (RUNNING) {
            CutPaperServer s = RUNNING.get(port);
            if (s != null) return s;
            // A copy of this class loaded by another class loader (an earlier Robolectric sandbox)
            // may hold the port: its keeper thread stops it when interrupted.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals(keeperName(port))) {
                    t.interrupt();
                    try { t.join(5000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                }
            }
            s = new CutPaperServer(port, new File(System.getProperty("cutpaper.seed", "stubs/server")));
            s.reset();
            try {
                s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "cutpaper-server"); t.setDaemon(true); return t; });
            s.http.setExecutor(s.pool);
            final CutPaperServer server = s;
            s.http.createContext(CONTEXT, server::handle);
            s.http.start();
            s.keeper = new Thread(() -> {
                try { while (true) Thread.sleep(Long.MAX_VALUE); } catch (InterruptedException e) { server.shutdown(); }
            }, keeperName(port));
            s.keeper.setDaemon(true);
            s.keeper.start();
            RUNNING.put(port, s);
            return s;
        }
    }

    private static String keeperName(int port) {
        return "cutpaper-server-keeper-" + port;
    }

    /** Stops the server and frees its port. */
    public void stop() {
        keeper.interrupt();
        try { keeper.join(5000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private void shutdown() {
        http.stop(0);
        pool.shutdownNow();
        synchronized (RUNNING) { if (RUNNING.get(port) == this) RUNNING.remove(port); }
        synchronized (this) { clearSqlite(); }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("CutPaper stand-in server on http://127.0.0.1:" + port + CONTEXT);
        Thread.currentThread().join();
    }

    /** Reloads the seed, forgetting registered users, posted user details and built sqlite files. */
    public synchronized void reset() {
        try {
            load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        savedFields.clear();
        savedFiles.clear();
        clearSqlite();
    }

    private void load() throws IOException {
        data.clear();
        for (String kind : LAYOUT.keySet()) data.put(kind, new ArrayList<>());
        androidVersion = "";
        for (String line : Files.readAllLines(new File(seedDir, "seed.txt").toPath(), UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f[0].equals("androidVersion")) { androidVersion = f[1].trim(); continue; }
            String[] names = LAYOUT.get(f[0]);
            if (names == null) throw new IOException("seed.txt: unknown record " + line);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) row.put(names[i], i + 1 < f.length ? f[i + 1].trim() : "");
            data.get(f[0]).add(row);
        }
    }

    /** The text fields saveUserByMachineCode last received for a machine code, or null. */
    public synchronized Map<String, String> savedFields(String machineCode) {
        Map<String, String> m = savedFields.get(machineCode);
        return m == null ? null : new LinkedHashMap<>(m);
    }

    /** A file part ("image", "attach1".."attach4", "qrFile") saveUserByMachineCode last received, or null. */
    public synchronized byte[] savedFile(String machineCode, String part) {
        Map<String, byte[]> m = savedFiles.get(machineCode);
        return m == null ? null : m.get(part);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(CONTEXT.length());
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String company = q.get("companyName");
            if (path.startsWith("/mobile_android/")) {
                serveSqlite(ex, path);
                return;
            }
            String json;
            switch (path) {
                case "/mobile/pictureInfo4Json!list4Client_v11.action": json = pictures(company, q.get("setAppSid"), null); break;
                case "/mobile/pictureInfo4Json!list4ClientWhenSearch_v11.action": json = pictures(company, null, trim(q.get("pictureName"))); break;
                case "/mobile/pictureInfo4Json!listAllImage.action": json = pictures(company, null, null); break;
                case "/mobile/pictureInfo4Json!getSqliteSize.action":
                    File f = sqlite(parseInt(q.get("appSid")));
                    json = result(f == null ? "0" : String.valueOf(f.length()));
                    break;
                case "/mobile/seriesInfo4Json!getServerVersion.action": json = "{\"androidVersion\":" + quote(androidVersion) + "}"; break;
                case "/mobile/seriesInfo4Json!list4Client.action": json = series(company); break;
                case "/permissionManage!checkMachineCode.action": json = result("0"); break; // the licence server always refuses
                case "/permissionManage!getMaxAvailableDate.action": json = "{\"maxAvailableDate\":null}"; break;
                case "/permissionManage!checkUserAccess.action": json = result(checkUser(q.get("userName"), q.get("password")) ? "1" : "0"); break;
                case "/permissionManage!newUserAction.action": json = result(newUser(q)); break;
                case "/companyManage!list4Client.action": json = companies(); break;
                case "/mobile/userInfo4Json!saveUserByMachineCode.action": json = result(saveUser(ex) ? "1" : "0"); break;
                case "/custom/ipa_down.html":
                    send(ex, 200, "text/html; charset=UTF-8", ("<html><body><h1>CutPaper " + androidVersion
                            + "</h1><p>Android download page (stand-in server).</p></body></html>").getBytes(UTF_8));
                    return;
                default:
                    text(ex, 404, "Not found");
                    return;
            }
            send(ex, 200, "application/json; charset=UTF-8", json.getBytes(UTF_8));
        } catch (Exception e) {
            text(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /**
     * A blank companyName (an unregistered user: the app then sends "companyName=") matches every
     * company; an unknown one matches none.
     */
    private static boolean companyMatches(Map<String, String> row, String company) {
        return company == null || company.trim().isEmpty() || company.trim().equals(row.get("companyName"));
    }

    /** Pictures of the company, of series setAppSid and whose name holds namePart (any case) when given; userName is not used. */
    private synchronized String pictures(String company, String setAppSid, String namePart) {
        StringBuilder sb = new StringBuilder("{\"dataMap\":[");
        for (Map<String, String> p : data.get("picture")) {
            if (!companyMatches(p, company)) continue;
            if (setAppSid != null && !setAppSid.trim().isEmpty() && !setAppSid.trim().equals(p.get("setAppSid"))) continue;
            if (namePart != null && !p.get("pictureName").toLowerCase(Locale.ROOT).contains(namePart.trim().toLowerCase(Locale.ROOT))) continue;
            object(sb, p, PICTURE_JSON);
        }
        return sb.append("]}").toString();
    }

    private synchronized String series(String company) {
        StringBuilder sb = new StringBuilder("{\"dataMap\":[");
        for (Map<String, String> s : data.get("series")) {
            if (companyMatches(s, company)) object(sb, s, SERIES_JSON);
        }
        return sb.append("]}").toString();
    }

    private synchronized String companies() {
        StringBuilder sb = new StringBuilder("{\"result\":[");
        for (Map<String, String> c : data.get("company")) object(sb, c, "companyCode", "companyName");
        return sb.append("]}").toString();
    }

    private synchronized boolean checkUser(String userName, String password) {
        for (Map<String, String> u : data.get("user")) {
            if (u.get("userName").equals(userName) && u.get("password").equals(password)) return true;
        }
        return false;
    }

    /** Registration: -1 unknown company, -2 user exists, -3 phone not 11 digits, 0 no user name, else 1 (stored). */
    private synchronized String newUser(Map<String, String> q) {
        String company = trim(q.get("companyName")), userName = trim(q.get("userName")), phone = trim(q.get("phoneNo"));
        boolean known = false;
        for (Map<String, String> c : data.get("company")) known |= c.get("companyName").equals(company);
        if (!known) return "-1";
        if (userName.isEmpty()) return "0";
        for (Map<String, String> u : data.get("user")) if (u.get("userName").equals(userName)) return "-2";
        if (!phone.matches("\\d{11}")) return "-3";
        Map<String, String> u = new LinkedHashMap<>();
        for (String name : LAYOUT.get("user")) u.put(name, trim(q.get(name)));
        u.put("companyName", company);
        data.get("user").add(u);
        return "1";
    }

    /** Stores the multipart/form-data fields and files under the posted machineCode (or userName). */
    private boolean saveUser(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))").matcher(type == null ? "" : type);
        if (!"POST".equals(ex.getRequestMethod()) || !b.find()) return false;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('\r');
        out.write('\n'); // so that the first delimiter too is CRLF--boundary
        byte[] buf = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(buf)) != -1; ) out.write(buf, 0, n);
        byte[] body = out.toByteArray();
        byte[] delim = ("\r\n--" + (b.group(1) != null ? b.group(1) : b.group(2))).getBytes(ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2; // past the delimiter and its CRLF (or "--" when it closes)
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
            String name = param(head, "name");
            if (name != null) {
                if (param(head, "filename") != null) files.put(name, content);
                else fields.put(name, new String(content, UTF_8));
            }
            pos = next;
        }
        String key = fields.containsKey("machineCode") ? fields.get("machineCode") : trim(fields.get("userName"));
        synchronized (this) {
            savedFields.put(key, fields);
            savedFiles.put(key, files);
        }
        return true;
    }

    private static String param(String head, String name) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    /**
     * GET and HEAD of mobile_android/[new_version/]<SID>.sqlite. HEAD answers 200 with the whole
     * Content-Length, even with a Range header, so FileDownloadAsyncTask downloads in one thread.
     * A GET with "Range: bytes=a-b" gets 206 and that slice.
     */
    private void serveSqlite(HttpExchange ex, String path) throws Exception {
        Matcher m = Pattern.compile("/mobile_android/(?:new_version/)?(\\d+)\\.sqlite").matcher(path);
        File f = m.matches() ? sqlite(parseInt(m.group(1))) : null;
        if (f == null) {
            text(ex, 404, "Not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher r = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range.trim());
        if ("HEAD".equals(ex.getRequestMethod()) || !r.matches()) {
            send(ex, 200, "application/octet-stream", bytes);
            return;
        }
        int from = Integer.parseInt(r.group(1));
        int to = r.group(2).isEmpty() ? bytes.length - 1 : Math.min(bytes.length - 1, Integer.parseInt(r.group(2)));
        if (from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            text(ex, 416, "");
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        send(ex, 206, "application/octet-stream", Arrays.copyOfRange(bytes, from, to + 1));
    }

    /**
     * The sqlite file for a SID, built once: T_IMAGE(IMG_APP_SID, IMG_DATA) with one row when SID
     * is a picture, or a row for each picture of the series when SID is a series
     * (SeriesDownloadFragment asks for mobile_android/<series SID>.sqlite). Null for an unknown SID.
     */
    private synchronized File sqlite(int sid) throws Exception {
        File f = sqliteFiles.get(sid);
        if (f != null) return f;
        List<Map<String, String>> rows = new ArrayList<>();
        String id = String.valueOf(sid);
        for (Map<String, String> p : data.get("picture")) if (p.get("appSid").equals(id)) rows.add(p);
        if (rows.isEmpty()) for (Map<String, String> p : data.get("picture")) if (p.get("setAppSid").equals(id)) rows.add(p);
        if (rows.isEmpty()) return null;
        if (sqliteDir == null) {
            sqliteDir = Files.createTempDirectory("cutpaper-sqlite").toFile();
            sqliteDir.deleteOnExit();
        }
        f = new File(sqliteDir, sid + ".sqlite");
        f.deleteOnExit();
        // The driver is used directly, not through DriverManager, which may hold a copy of it from
        // another class loader.
        try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + f.getAbsolutePath(), new Properties())) {
            c.createStatement().execute("CREATE TABLE T_IMAGE(IMG_APP_SID INTEGER, IMG_DATA BLOB)");
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO T_IMAGE(IMG_APP_SID, IMG_DATA) VALUES(?, ?)")) {
                for (Map<String, String> p : rows) {
                    ps.setLong(1, Long.parseLong(p.get("appSid")));
                    ps.setBytes(2, Files.readAllBytes(new File(seedDir, "p" + p.get("appSid") + ".png").toPath()));
                    ps.executeUpdate();
                }
            }
        }
        sqliteFiles.put(sid, f);
        return f;
    }

    private void clearSqlite() {
        for (File f : sqliteFiles.values()) f.delete();
        sqliteFiles.clear();
        if (sqliteDir != null) sqliteDir.delete();
        sqliteDir = null;
    }

    // ---- small helpers ----

    private static void text(HttpExchange ex, int code, String s) throws IOException {
        send(ex, code, "text/plain; charset=UTF-8", s.getBytes(UTF_8));
    }

    /** Sends the answer; a HEAD gets its headers only, with the Content-Length of the body. */
    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /** Query parameters, URL-decoded as UTF-8; a value that does not decode (sent raw) is kept as sent. */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            q.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    private static String result(String value) {
        return "{\"result\":" + quote(value) + "}";
    }

    private static void object(StringBuilder sb, Map<String, String> row, String... keys) {
        if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
        sb.append('{');
        for (int i = 0; i < keys.length; i++) {
            String v = row.get(keys[i]);
            if (i > 0) sb.append(',');
            sb.append(quote(keys[i])).append(':');
            sb.append(NUMERIC.contains(keys[i]) && v.matches("-?\\d+") ? v : quote(v));
        }
        sb.append('}');
    }

    private static String quote(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\t') sb.append("\\t");
            else if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static int parseInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return -1; }
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}

/*
 * STAND-IN for the in-app update server, which these machines can't have. A small working
 * replacement: it listens on 127.0.0.1 only and computes every answer from the request and its data
 * folder (layout in the README). Run: UpdateServer <data folder> <port>.
 */
package iauserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class UpdateServer {
    private final File data;
    private final HttpServer server;

    public UpdateServer(File data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        UpdateServer s = new UpdateServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("update server stand-in on http://127.0.0.1:" + s.getPort() + " serving " + args[0]);
    }

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = params(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        boolean post = "POST".equals(ex.getRequestMethod());
        if (post && path.endsWith("/inAppUpdate.wq")) {
            JSONObject req = (JSONObject) JSONValue.parse(new String(body, StandardCharsets.UTF_8));
            send(ex, 200, "application/json", wq(req, base).getBytes(StandardCharsets.UTF_8));
        } else if (post && path.equals("/security.wq")) {
            send(ex, 200, "application/json", securityCheck(query.get("appID"), new String(body, StandardCharsets.UTF_8)));
        } else if (post) {
            // a secured or direct resource: form fields appID and resource, else the path itself
            Map<String, String> form = params(new String(body, StandardCharsets.UTF_8));
            String resource = form.containsKey("resource") ? form.get("resource") : path;
            // a session for the resource requests, started for a client that sends none
            if (!String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).contains("SESSION=")) {
                ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + UUID.randomUUID() + "; Path=/");
            }
            sendTagged(ex, resource(form.get("appID"), resource));
        } else if (path.endsWith(".zip")) {
            byte[] zip = zip(new File(data, path.substring(1, path.length() - 4)));
            if (zip == null) send(ex, 404, "text/plain", new byte[0]);
            else sendTagged(ex, zip);
        } else if (path.endsWith("/javascriptHybrid.wq") || path.endsWith("/javascriptHybridOthers.wq")) {
            String name = path.substring(1, path.length() - 3) + (query.containsKey("q") ? query.get("q") : "") + ".js";
            File part = new File(data, name);
            if (!inside(part) || !part.isFile()) {
                send(ex, 404, "text/plain", new byte[0]);
            } else if ("always".equals(query.get("compression"))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                    gz.write(Files.readAllBytes(part.toPath()));
                }
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
                send(ex, 200, "application/javascript", out.toByteArray());
            } else {
                send(ex, 200, "application/javascript", Files.readAllBytes(part.toPath()));
            }
        } else if (path.equals("/refresh.wq")) {
            boolean byTime = "timestamp".equals(query.get("type"));
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, File> e : files(new File(appDir(query.get("appID")), "app")).entrySet()) {
                if (e.getKey().startsWith("/META-INF/")) continue;
                sb.append(e.getKey()).append(',').append(byTime ? String.valueOf(e.getValue().lastModified()) : sha1(e.getValue())).append('\n');
            }
            send(ex, 200, "text/plain", sb.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/resource.wq")) {
            send(ex, resource(query.get("appID"), query.get("resource")));
        } else {
            send(ex, resource(null, path));
        }
    }

    /** The answers of inAppUpdate.wq, by the request's method. */
    @SuppressWarnings("unchecked")
    private String wq(JSONObject req, String base) throws Exception {
        String appid = String.valueOf(req.get("appid"));
        File app = appDir(appid);
        JSONObject settings = app.isDirectory() ? (JSONObject) JSONValue.parse(read(new File(app, "app.json"))) : new JSONObject();
        String method = String.valueOf(req.get("method"));
        JSONObject header = new JSONObject();
        if (!app.isDirectory()) {
            header.put("status", "NOAPP");
            return header.toJSONString();
        }
        header.put("status", "OK");
        if (method.equals("ping")) {
            return header.toJSONString();
        } else if (method.equals("checkInAppUpdateClean")) {
            String ts = String.valueOf(settings.get("cleanTimestamp"));
            JSONObject clean = new JSONObject();
            clean.put("patchInit", String.valueOf(req.get("appVersion")).endsWith("-" + ts) ? "none" : "init");
            clean.put("timestamp", ts);
            return array(header, clean);
        } else if (method.equals("checkInAppUpdate")) {
            File engine = engineDir(app);
            if (engine == null) {
                header.put("engineStatus", "NO");
            } else if (read(new File(engine, "VERSION")).trim().equals(req.get("engineVersion"))) {
                header.put("engineStatus", "same");
            } else {
                header.put("engineStatus", "new");
                header.put("engineURL", base + "/" + appid + "/engine/" + engine.getName() + ".zip");
            }
            int from = Integer.parseInt(String.valueOf(req.get("patchNumber")));
            JSONArray list = new JSONArray();
            for (Map.Entry<Integer, File> e : patches(app).entrySet()) {
                if (e.getKey() <= from) continue;
                String[] info = read(new File(e.getValue(), "META-INF/PATCHINFO.MF")).split("\n");
                JSONObject patch = new JSONObject();
                patch.put("path", base + "/" + appid + "/patch/" + e.getValue().getName() + ".zip");
                patch.put("size", String.valueOf(zip(e.getValue()).length));
                patch.put("timestamp", String.valueOf(e.getValue().lastModified()));
                patch.put("version", info.length > 1 ? info[1].trim() : "1.0");
                patch.put("basephase", String.valueOf(isBasephase(e.getValue())));
                patch.put("patchnumber", String.valueOf(e.getKey()));
                list.add(patch);
            }
            JSONObject body = new JSONObject();
            body.put("count", String.valueOf(list.size()));
            body.put("patchFiles", list);
            return array(header, body);
        } else if (method.equals("getApplicationRecoveryFile")) {
            header.put("recoveryURL", base + "/" + appid + "/app.zip");
            return header.toJSONString();
        } else if (method.equals("getSecurityRuleMetrix")) {
            header.put("filter", settings.get("securityFilter"));
            header.put("table", read(new File(app, "security.xml")));
            return header.toJSONString();
        } else if (method.equals("checkNativeUpdatePolicy")) {
            return JSONValue.toJSONString(settings.get("nativeUpdatePolicy"));
        }
        header.put("status", "UNKNOWN_METHOD");
        return header.toJSONString();
    }

    /** OK when every "/path,sha1" line matches the server's copy of the app. */
    private byte[] securityCheck(String appid, String lines) throws Exception {
        File app = new File(appDir(appid), "app");
        String status = app.isDirectory() ? "OK" : "NOAPP";
        for (String line : lines.split("\n")) {
            if (line.isEmpty()) continue;
            String[] p = line.split(",");
            File f = new File(app, p[0]);
            if (!inside(f) || !f.isFile() || p.length < 2 || !sha1(f).equals(p[1])) status = "MISMATCH";
        }
        return ("{\"status\":\"" + status + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    /** A file of an app's copy; with no appID, of the first app that holds it. */
    private byte[] resource(String appid, String path) throws IOException {
        if (path == null) return null;
        List<File> apps = appid != null ? Arrays.asList(appDir(appid)) : sorted(data.listFiles());
        for (File app : apps) {
            File f = new File(new File(app, "app"), path);
            if (inside(f) && f.isFile()) return Files.readAllBytes(f.toPath());
        }
        return null;
    }

    /**
     * The zip of a folder, or null. NAME "L" is the cumulative zip of a patch that starts a base
     * phase: it and the patches after it, up to the next base phase.
     */
    private byte[] zip(File dir) throws IOException {
        if (!inside(dir)) return null;
        List<File> parts = new ArrayList<>();
        if (dir.isDirectory()) {
            parts.add(dir);
        } else {
            File first = new File(dir.getParentFile(), dir.getName().substring(0, Math.max(dir.getName().length() - 1, 0)));
            if (!dir.getName().endsWith("L") || !first.isDirectory() || !isBasephase(first)) return null;
            boolean on = false;
            for (File patch : patches(dir.getParentFile().getParentFile()).values()) {
                if (patch.equals(first)) on = true;
                else if (on && isBasephase(patch)) break;
                if (on) parts.add(patch);
            }
        }
        Map<String, File> entries = new TreeMap<>();
        StringBuilder deletes = new StringBuilder();
        for (File part : parts) {
            entries.putAll(files(part));
            File del = new File(part, "META-INF/DELETE.MF");
            if (del.isFile()) deletes.append(read(del));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, File> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey().substring(1));
                entry.setTime(e.getValue().lastModified());
                zip.putNextEntry(entry);
                zip.write(e.getKey().equals("/META-INF/DELETE.MF") ? deletes.toString().getBytes(StandardCharsets.UTF_8)
                        : Files.readAllBytes(e.getValue().toPath()));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** An app's patch folders by their number (line 1 of META-INF/PATCHINFO.MF), ascending. */
    private TreeMap<Integer, File> patches(File app) throws IOException {
        TreeMap<Integer, File> patches = new TreeMap<>();
        for (File p : sorted(new File(app, "patch").listFiles())) {
            File info = new File(p, "META-INF/PATCHINFO.MF");
            if (info.isFile()) patches.put(Integer.parseInt(read(info).split("\n")[0].trim()), p);
        }
        return patches;
    }

    /** Line 3 of PATCHINFO.MF says "basephase" where a new base phase starts. */
    private boolean isBasephase(File patch) throws IOException {
        String[] info = read(new File(patch, "META-INF/PATCHINFO.MF")).split("\n");
        return info.length > 2 && info[2].trim().equals("basephase");
    }

    private File engineDir(File app) {
        for (File f : sorted(new File(app, "engine").listFiles())) {
            if (f.isDirectory()) return f;
        }
        return null;
    }

    private File appDir(String appid) {
        File app = new File(data, String.valueOf(appid));
        return inside(app) ? app : new File(data, "-");
    }

    private boolean inside(File f) {
        try {
            return f.getCanonicalPath().startsWith(data.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /** Every file under dir, by its path from dir ("/a/b.js"), sorted. */
    private static Map<String, File> files(File dir) {
        Map<String, File> map = new TreeMap<>();
        for (File f : sorted(dir.listFiles())) {
            if (f.isDirectory()) {
                for (Map.Entry<String, File> e : files(f).entrySet()) map.put("/" + f.getName() + e.getKey(), e.getValue());
            } else {
                map.put("/" + f.getName(), f);
            }
        }
        return map;
    }

    private static List<File> sorted(File[] files) {
        List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        list.sort(null);
        return list;
    }

    private static String array(JSONObject header, JSONObject body) {
        JSONArray arr = new JSONArray();
        arr.add(header);
        arr.add(body);
        return arr.toJSONString();
    }

    private static Map<String, String> params(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null) return map;
        for (String kv : text.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String read(File f) throws IOException {
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static String sha1(File f) throws IOException {
        return sha1(Files.readAllBytes(f.toPath()));
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA1").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 404 for null; else the bytes. */
    private static void send(HttpExchange ex, byte[] content) throws IOException {
        if (content == null) send(ex, 404, "text/plain", new byte[0]);
        else send(ex, 200, "application/octet-stream", content);
    }

    /** With an ETag from the content; 304 when If-None-Match equals it. */
    private static void sendTagged(HttpExchange ex, byte[] content) throws IOException {
        if (content == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String tag = sha1(content);
        ex.getResponseHeaders().set("ETag", tag);
        if (tag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            ex.sendResponseHeaders(304, -1);
        } else {
            send(ex, 200, "application/octet-stream", content);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] content) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, content.length == 0 ? -1 : content.length);
        if (content.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(content);
            }
        }
    }
}

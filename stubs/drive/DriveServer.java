// Stand-in for the Google Drive v2 REST service (www.googleapis.com/drive/v2), which cannot be reached here.
// An HTTP server on the loopback address that serves the files of one local folder as a Drive: files.list
// (q, pageToken, maxResults), files.get (GET and HEAD), files.trash, and a download URL per file with HTTP
// Range support. Sub-folders are Drive folders; "root" names the folder itself. Every request must carry
// "Authorization: Bearer <token>" with the one token the server was given (as the token service hands out).
// HTTP/1.1 is spoken over a plain ServerSocket (one request per connection) so response header names keep
// their usual spelling ("Content-Range"); com.sun.net.httpserver would rewrite them as "Content-range".
package drive;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveServer {
    public static final String FOLDER = "application/vnd.google-apps.folder";
    private static final int DEFAULT_MAX_RESULTS = 100;
    private static final int LIMIT_MAX_RESULTS = 1000;
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("mp3", "audio/mpeg");
        TYPES.put("m4a", "audio/mp4");
        TYPES.put("aac", "audio/vnd.dlna.adts");
        TYPES.put("ogg", "audio/ogg");
        TYPES.put("mp4", "video/mp4");
        TYPES.put("wav", "audio/x-wav");
        TYPES.put("txt", "text/plain");
        TYPES.put("jpg", "image/jpeg");
    }

    private final File folder;
    private final String token;
    private final ServerSocket server;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final Map<String, String> pathById = new HashMap<>();
    private final Map<String, String> idByPath = new HashMap<>();
    private final Set<String> trashed = new HashSet<>();
    /** Requests served, as "METHOD path?query [Range]" lines, in order. */
    public final List<String> requests = new ArrayList<>();

    /** Serves the files under folder to clients presenting token. */
    public DriveServer(File folder, String token) throws IOException {
        this.folder = folder;
        this.token = token;
        idByPath.put("", "0AROOT");
        pathById.put("0AROOT", "");
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        workers.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    workers.execute(() -> serve(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    /** The root URL a Drive client is built with, e.g. http://127.0.0.1:4711/ */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    public void stop() throws IOException {
        server.close();
        workers.shutdownNow();
    }

    /** The id of the file at the given path relative to the folder ("" is the root). */
    public synchronized String idOf(String relativePath) {
        String id = idByPath.get(relativePath);
        if (id == null) {
            id = "1" + Integer.toString(31 * pathById.size() + 7, 36) + "x" + Integer.toHexString(relativePath.hashCode());
            idByPath.put(relativePath, id);
            pathById.put(id, relativePath);
        }
        return id;
    }

    public synchronized boolean isTrashed(String id) {
        return trashed.contains(id);
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] request = line(in).split(" ");
            if (request.length != 3) return;
            HttpExchange ex = new HttpExchange(request[0], URI.create(request[1]), s.getOutputStream());
            for (String header; !(header = line(in)).isEmpty(); ) {
                int colon = header.indexOf(':');
                if (colon > 0) ex.requestHeaders.put(header.substring(0, colon).trim().toLowerCase(Locale.US), header.substring(colon + 1).trim());
            }
            String length = ex.requestHeaders.get("content-length");
            if (length != null) in.readNBytes(Integer.parseInt(length));
            handle(ex);
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) break;
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    /** One request and its response, in the shape of com.sun.net.httpserver.HttpExchange. */
    private static class HttpExchange {
        final String method;
        final URI uri;
        final Map<String, String> requestHeaders = new HashMap<>();
        final Map<String, String> responseHeaders = new LinkedHashMap<>();
        final OutputStream out;

        HttpExchange(String method, URI uri, OutputStream out) {
            this.method = method;
            this.uri = uri;
            this.out = out;
        }

        String getRequestMethod() {
            return method;
        }

        URI getRequestURI() {
            return uri;
        }

        String header(String name) {
            return requestHeaders.get(name.toLowerCase(Locale.US));
        }

        /** length -1: no body (or, for HEAD, the Content-Length already set). */
        void sendResponseHeaders(int code, long length) throws IOException {
            StringBuilder sb = new StringBuilder("HTTP/1.1 " + code + " " + (code < 300 ? "OK" : "Error") + "\r\n");
            if (length >= 0) responseHeaders.put("Content-Length", String.valueOf(length));
            else responseHeaders.putIfAbsent("Content-Length", "0");
            responseHeaders.put("Connection", "close");
            for (Map.Entry<String, String> h : responseHeaders.entrySet()) sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }

        OutputStream getResponseBody() {
            return out;
        }

        void close() throws IOException {
            out.flush();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String range = ex.header("Range");
            synchronized (this) {
                requests.add(ex.getRequestMethod() + " " + path
                        + (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : "")
                        + (range != null ? " " + range : ""));
            }
            String auth = ex.header("Authorization");
            if (auth == null || !auth.equals("Bearer " + token)) {
                error(ex, 401, "authError", "Invalid Credentials");
                return;
            }
            // Only q, pageToken and maxResults are read from the query string; other parameters
            // that Drive v2 honours, such as fields and orderBy, are ignored, so every response
            // carries all file properties and listings always come in path order.
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            Matcher m;
            // Only files.list, files.get, files.trash and the download URL are routed; other Drive
            // v2 calls such as files.insert, files.update, files.delete and files.untrash fall
            // through to the 404 below.
            if (path.equals("/drive/v2/files") && method.equals("GET")) {
                list(ex, query);
            } else if ((m = Pattern.compile("/drive/v2/files/([^/]+)").matcher(path)).matches()
                    && (method.equals("GET") || method.equals("HEAD"))) {
                String rel = resolve(decode(m.group(1)));
                if (rel == null) {
                    error(ex, 404, "notFound", "File not found: " + decode(m.group(1)));
                } else {
                    json(ex, 200, fileJson(rel));
                }
            } else if ((m = Pattern.compile("/drive/v2/files/([^/]+)/trash").matcher(path)).matches()
                    && method.equals("POST")) {
                String rel = resolve(decode(m.group(1)));
                if (rel == null || rel.isEmpty()) {
                    error(ex, 404, "notFound", "File not found: " + decode(m.group(1)));
                } else {
                    synchronized (this) {
                        // Only this one id is marked, so files below a trashed folder stay
                        // untrashed and still appear in listings without q, whereas Drive also
                        // moves to the trash the descendants of a trashed folder that the user
                        // owns.
                        trashed.add(idOf(rel));
                    }
                    json(ex, 200, fileJson(rel));
                }
            } else if ((m = Pattern.compile("/download/([^/]+)").matcher(path)).matches()
                    && (method.equals("GET") || method.equals("HEAD"))) {
                String rel = resolve(decode(m.group(1)));
                if (rel == null || new File(folder, rel).isDirectory()) {
                    error(ex, 404, "notFound", "File not found: " + decode(m.group(1)));
                } else {
                    download(ex, new File(folder, rel), range);
                }
            } else {
                error(ex, 404, "notFound", "Not Found");
            }
        } catch (BadRequest e) {
            error(ex, 400, "invalid", e.getMessage());
        } catch (RuntimeException e) {
            error(ex, 500, "backendError", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** The relative path of an existing file or folder with this id ("root" is the folder), or null. */
    private synchronized String resolve(String id) {
        String rel = id.equals("root") ? "" : pathById.get(id);
        if (rel == null || !new File(folder, rel).exists()) return null;
        return rel;
    }

    private void list(HttpExchange ex, Map<String, String> query) throws IOException {
        int max = DEFAULT_MAX_RESULTS;
        if (query.containsKey("maxResults")) {
            try {
                max = Integer.parseInt(query.get("maxResults"));
            } catch (NumberFormatException e) {
                throw new BadRequest("Invalid value for maxResults");
            }
            if (max < 0) throw new BadRequest("Invalid value for maxResults");
            if (max == 0 || max > LIMIT_MAX_RESULTS) max = LIMIT_MAX_RESULTS;
        }
        Query q = query.containsKey("q") ? new Query(query.get("q")) : null;
        List<String> all = new ArrayList<>();
        collect("", all);
        List<String> matched = new ArrayList<>();
        for (String rel : all) {
            if (q == null ? !isTrashed(idOf(rel)) : q.matches(rel)) matched.add(rel);
        }
        int start = 0;
        String pageToken = query.get("pageToken");
        if (pageToken != null) {
            Matcher m = Pattern.compile("o(\\d+)-(-?\\d+)").matcher(pageToken);
            if (!m.matches() || Integer.parseInt(m.group(2)) != String.valueOf(query.get("q")).hashCode())
                throw new BadRequest("Invalid Value: pageToken");
            start = Integer.parseInt(m.group(1));
        }
        int end = Math.min(matched.size(), start + max);
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        JsonArray items = new JsonArray();
        for (int i = start; i < end; i++) items.add(fileJson(matched.get(i)));
        if (end < matched.size())
            result.addProperty("nextPageToken", "o" + end + "-" + String.valueOf(query.get("q")).hashCode());
        result.add("items", items);
        json(ex, 200, result);
    }

    /** Adds every file and folder below rel (not rel itself), sorted by name within each folder. */
    private void collect(String rel, List<String> out) {
        String[] names = new File(folder, rel).list();
        if (names == null) return;
        Arrays.sort(names);
        for (String name : names) {
            if (name.startsWith(".")) continue;
            String child = rel.isEmpty() ? name : rel + "/" + name;
            out.add(child);
            collect(child, out);
        }
    }

    private static String mimeType(File f) {
        if (f.isDirectory()) return FOLDER;
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : TYPES.get(name.substring(dot + 1).toLowerCase(Locale.US));
        return type != null ? type : "application/octet-stream";
    }

    private static String parentOf(String rel) {
        int slash = rel.lastIndexOf('/');
        return slash < 0 ? "" : rel.substring(0, slash);
    }

    private static String rfc3339(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private JsonObject fileJson(String rel) {
        File f = new File(folder, rel);
        String id = idOf(rel);
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", id);
        o.addProperty("title", rel.isEmpty() ? "My Drive" : f.getName());
        o.addProperty("mimeType", mimeType(f));
        o.addProperty("modifiedDate", rfc3339(f.lastModified()));
        JsonObject labels = new JsonObject();
        labels.addProperty("trashed", isTrashed(id));
        o.add("labels", labels);
        JsonArray parents = new JsonArray();
        if (!rel.isEmpty()) {
            String parent = parentOf(rel);
            JsonObject p = new JsonObject();
            p.addProperty("kind", "drive#parentReference");
            p.addProperty("id", idOf(parent));
            p.addProperty("isRoot", parent.isEmpty());
            parents.add(p);
        }
        o.add("parents", parents);
        if (!f.isDirectory()) {
            o.addProperty("fileSize", String.valueOf(f.length()));
            o.addProperty("downloadUrl", rootUrl() + "download/" + id);
        }
        return o;
    }

    private void download(HttpExchange ex, File f, String range) throws IOException {
        long total = f.length();
        long from = 0, to = total - 1;
        boolean partial = false;
        if (range != null) {
            Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
            if (!m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
                error(ex, 400, "invalid", "Invalid Range");
                return;
            }
            if (m.group(1).isEmpty()) {
                from = Math.max(0, total - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from >= total || from > to) {
                ex.responseHeaders.put("Content-Range", "bytes */" + total);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            partial = true;
        }
        long length = to - from + 1;
        ex.responseHeaders.put("Content-Type", mimeType(f));
        ex.responseHeaders.put("Accept-Ranges", "bytes");
        if (partial) ex.responseHeaders.put("Content-Range", "bytes " + from + "-" + to + "/" + total);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.responseHeaders.put("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(partial ? 206 : 200, -1);
            return;
        }
        ex.sendResponseHeaders(partial ? 206 : 200, length);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[8192];
            while (length > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, length));
                if (n < 0) break;
                out.write(buf, 0, n);
                length -= n;
            }
        } catch (IOException e) {
            // the client closed the connection before the end of the range
        }
    }

    private static void json(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.responseHeaders.put("Content-Type", "application/json; charset=UTF-8");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void error(HttpExchange ex, int code, String reason, String message) throws IOException {
        JsonObject item = new JsonObject();
        item.addProperty("domain", "global");
        item.addProperty("reason", reason);
        item.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(item);
        JsonObject error = new JsonObject();
        error.add("errors", errors);
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        if (code == 401) ex.responseHeaders.put("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\"");
        json(ex, code, body);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static class BadRequest extends RuntimeException {
        BadRequest(String message) {
            super(message);
        }
    }

    /**
     * A Drive v2 search query: terms "'id' in parents", "field op value" (title, mimeType, modifiedDate with
     * = != < <= > >= contains; trashed with = !=), combined with not, and, or (in that order of binding) and
     * parentheses.
     */
    private class Query {
        private final List<String> tokens = new ArrayList<>();
        private int pos;
        private final Node root;

        Query(String text) {
            Matcher m = Pattern.compile("\\s*('(?:[^'\\\\]|\\\\.)*'|<=|>=|!=|[=<>()]|[A-Za-z0-9_:.+-]+)").matcher(text);
            int at = 0;
            while (at < text.length()) {
                if (!m.find(at) || m.start() != at) {
                    if (text.substring(at).trim().isEmpty()) break;
                    throw new BadRequest("Invalid Value: q");
                }
                tokens.add(m.group(1));
                at = m.end();
            }
            root = or();
            if (pos != tokens.size()) throw new BadRequest("Invalid Value: q");
        }

        boolean matches(String rel) {
            return root.test(rel);
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private String next() {
            if (pos >= tokens.size()) throw new BadRequest("Invalid Value: q");
            return tokens.get(pos++);
        }

        private Node or() {
            Node left = and();
            while ("or".equalsIgnoreCase(peek())) {
                next();
                Node a = left, b = and();
                left = rel -> a.test(rel) || b.test(rel);
            }
            return left;
        }

        private Node and() {
            Node left = not();
            while ("and".equalsIgnoreCase(peek())) {
                next();
                Node a = left, b = not();
                left = rel -> a.test(rel) && b.test(rel);
            }
            return left;
        }

        private Node not() {
            if ("not".equalsIgnoreCase(peek())) {
                next();
                Node a = not();
                return rel -> !a.test(rel);
            }
            if ("(".equals(peek())) {
                next();
                Node inner = or();
                if (!")".equals(next())) throw new BadRequest("Invalid Value: q");
                return inner;
            }
            return term();
        }

        private String string(String token) {
            if (token.length() < 2 || !token.startsWith("'") || !token.endsWith("'"))
                throw new BadRequest("Invalid Value: q");
            return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
        }

        private Node term() {
            String first = next();
            if (first.startsWith("'")) {
                String value = string(first);
                if (!"in".equals(next()) || !"parents".equals(next())) throw new BadRequest("Invalid Value: q");
                return rel -> {
                    String parent = resolve(value);
                    return parent != null && !rel.isEmpty() && parentOf(rel).equals(parent);
                };
            }
            String op = next();
            String raw = next();
            if (first.equals("trashed")) {
                if (!raw.equals("true") && !raw.equals("false") || !op.equals("=") && !op.equals("!="))
                    throw new BadRequest("Invalid Value: q");
                boolean want = raw.equals("true") == op.equals("=");
                return rel -> isTrashed(idOf(rel)) == want;
            }
            String value = string(raw);
            // Any field other than title, mimeType and modifiedDate, besides the trashed and "'id'
            // in parents" terms handled above, is rejected with 400, while Drive v2 also searches
            // fields such as fullText and starred.
            switch (first) {
                case "title":
                    return compare(op, rel -> rel.substring(rel.lastIndexOf('/') + 1), value);
                case "mimeType":
                    return compare(op, rel -> mimeType(new File(folder, rel)), value);
                case "modifiedDate":
                    // The date is compared as text against this UTC form with milliseconds, so a
                    // query value with a time zone offset or another precision does not order as a
                    // date, unlike Drive, which reads the value as an RFC 3339 date.
                    return compare(op, rel -> rfc3339(new File(folder, rel).lastModified()), value);
                default:
                    throw new BadRequest("Invalid Value: q");
            }
        }

        private Node compare(String op, java.util.function.Function<String, String> field, String value) {
            switch (op) {
                case "=": return rel -> field.apply(rel).equals(value);
                case "!=": return rel -> !field.apply(rel).equals(value);
                case "<": return rel -> field.apply(rel).compareTo(value) < 0;
                case "<=": return rel -> field.apply(rel).compareTo(value) <= 0;
                case ">": return rel -> field.apply(rel).compareTo(value) > 0;
                case ">=": return rel -> field.apply(rel).compareTo(value) >= 0;
                case "contains": return rel -> field.apply(rel).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
                default: throw new BadRequest("Invalid Value: q");
            }
        }
    }

    private interface Node {
        boolean test(String rel);
    }
}

// Replacement for Google Drive (not reachable here): a small local server for the Drive v3 REST calls that
// googledrive/DriveServiceHelper (used by GoogleDriveManager and the GoogleDrive*Worker classes) makes through
// the google-api-services-drive client. It stores the files (content + metadata) in a folder on this machine:
// <folder>/<id>.json holds a file's metadata, <folder>/<id>.data its content.
// Point the app at it with the system property ch.talnofen.tm.drive.rootUrl = "http://127.0.0.1:<port>/".
// Any bearer token (or none) is accepted.
//
// Served:
//   POST   /drive/v3/files                     files.create (metadata only)
//   GET    /drive/v3/files                     files.list (q, spaces, fields, pageToken, pageSize)
//   GET    /drive/v3/files/{id}                files.get (metadata, fields)
//   DELETE /drive/v3/files/{id}                files.delete
//   PATCH  /upload/drive/v3/files/{id}?uploadType=resumable   files.update with media: starts an upload session
//   PUT    /upload/drive/v3/files/{id}?uploadType=resumable&upload_id=...   sends the content (Content-Range)
// PATCH also arrives as POST with X-HTTP-Method-Override: PATCH (the client's NetHttpTransport has no PATCH).
package ch.talnofen.tm.driveserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class DriveServer {

    /** Alias of the user's top-level folder ("My Drive"); files created without parents go there. */
    public static final String ROOT_ID = "root";
    public static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    private static final String FILES_PATH = "/drive/v3/files";
    private static final String UPLOAD_PATH = "/upload/drive/v3/files";
    private static final String DEFAULT_FILE_FIELDS = "kind,id,name,mimeType";
    private static final String DEFAULT_LIST_FIELDS = "kind,incompleteSearch,nextPageToken,files(kind,id,name,mimeType)";
    private static final int DEFAULT_PAGE_SIZE = 100;
    private static final DateTimeFormatter RFC_3339 =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, UploadSession> uploadSessions = new HashMap<>();
    private HttpServer server;
    private File folder;
    private long lastMillis;

    /** What the server stores for one file. */
    public static final class StoredFile {
        public final String id;
        public final String name;
        public final String mimeType;
        public final List<String> parents;
        public final boolean starred;
        public final boolean trashed;
        /** The uploaded content, or null when none was uploaded (e.g. folders). */
        public final byte[] content;
        /** All stored metadata, as the server would return it for fields=*. */
        public final JsonObject metadata;

        StoredFile(JsonObject metadata, byte[] content) {
            this.metadata = metadata;
            this.id = string(metadata, "id");
            this.name = string(metadata, "name");
            this.mimeType = string(metadata, "mimeType");
            List<String> p = new ArrayList<>();
            if (metadata.has("parents")) {
                for (JsonElement e : metadata.getAsJsonArray("parents")) {
                    p.add(e.getAsString());
                }
            }
            this.parents = Collections.unmodifiableList(p);
            this.starred = metadata.has("starred") && metadata.get("starred").getAsBoolean();
            this.trashed = metadata.has("trashed") && metadata.get("trashed").getAsBoolean();
            this.content = content;
        }

        @Override
        public String toString() {
            return "StoredFile{id=" + id + ", name=" + name + ", mimeType=" + mimeType + ", parents=" + parents
                    + ", starred=" + starred + ", trashed=" + trashed
                    + ", size=" + (content == null ? "-" : String.valueOf(content.length)) + "}";
        }
    }

    private static final class UploadSession {
        final String fileId;
        final JsonObject metadata;
        final String fields;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        UploadSession(String fileId, JsonObject metadata, String fields) {
            this.fileId = fileId;
            this.metadata = metadata;
            this.fields = fields;
        }
    }

    /** Thrown inside a handler to answer with a Drive error response. */
    private static final class DriveError extends Exception {
        final int code;
        final String reason;
        final String location;

        DriveError(int code, String reason, String message, String location) {
            super(message);
            this.code = code;
            this.reason = reason;
            this.location = location;
        }
    }

    /** Usage: DriveServer [port [folder]] (port 0 = a free port; folder defaults to ./drive-data). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File folder = new File(args.length > 1 ? args[1] : "drive-data");
        DriveServer driveServer = new DriveServer();
        int boundPort = driveServer.start(port, folder);
        System.out.println("Drive replacement on http://127.0.0.1:" + boundPort + "/ storing in " + folder.getAbsolutePath());
        System.out.println("Start the app with -Dch.talnofen.tm.drive.rootUrl=http://127.0.0.1:" + boundPort + "/");
    }

    /** Starts serving on 127.0.0.1 (port 0 = a free port) and returns the bound port. */
    public synchronized int start(int port, File folder) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create folder " + folder);
        }
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** Stops outside the lock, so that a request still being handled can finish. */
    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    /** The root URL to give the Drive client (ch.talnofen.tm.drive.rootUrl). */
    public synchronized String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Everything stored, folders included, in creation order. */
    public synchronized List<StoredFile> listFiles() throws IOException {
        List<StoredFile> result = new ArrayList<>();
        for (JsonObject metadata : readAll()) {
            result.add(new StoredFile(metadata, readContent(string(metadata, "id"))));
        }
        return result;
    }

    // ---- dispatch ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null && "POST".equals(method)) {
                method = override.toUpperCase();
            }
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readBody(exchange);

            synchronized (this) {
                if (path.equals(FILES_PATH) && method.equals("POST")) {
                    sendJson(exchange, 200, create(jsonBody(body), query));
                } else if (path.equals(FILES_PATH) && method.equals("GET")) {
                    sendJson(exchange, 200, list(query));
                } else if (path.startsWith(FILES_PATH + "/") && method.equals("GET")) {
                    sendJson(exchange, 200, get(fileIdOf(path, FILES_PATH), query));
                } else if (path.startsWith(FILES_PATH + "/") && method.equals("DELETE")) {
                    delete(fileIdOf(path, FILES_PATH));
                    exchange.sendResponseHeaders(204, -1);
                } else if (path.startsWith(UPLOAD_PATH + "/") && "resumable".equals(query.get("uploadType"))
                        && method.equals("PATCH") && !query.containsKey("upload_id")) {
                    startUpload(exchange, fileIdOf(path, UPLOAD_PATH), jsonBody(body), query);
                } else if (path.startsWith(UPLOAD_PATH + "/") && "resumable".equals(query.get("uploadType"))
                        && method.equals("PUT") && query.containsKey("upload_id")) {
                    continueUpload(exchange, query.get("upload_id"), body);
                } else {
                    throw new DriveError(404, "notFound", "Not Found: " + method + " " + path, null);
                }
            }
        } catch (DriveError e) {
            sendError(exchange, e);
        } catch (RuntimeException e) {
            sendError(exchange, new DriveError(500, "internalError", String.valueOf(e), null));
        } finally {
            exchange.close();
        }
    }

    // ---- files.create / get / delete ----

    private JsonObject create(JsonObject request, Map<String, String> query) throws IOException, DriveError {
        JsonObject metadata = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : request.entrySet()) {
            // A client-supplied id is dropped and a new one is generated, whereas Drive keeps an
            // id obtained earlier from files.generateIds.
            if (!entry.getKey().equals("id") && !entry.getKey().equals("kind")) {
                metadata.add(entry.getKey(), entry.getValue());
            }
        }
        JsonArray parents = metadata.has("parents") ? metadata.getAsJsonArray("parents") : new JsonArray();
        if (parents.size() == 0) {
            // Files without parents get the alias root itself stored in parents, so get and list
            // return it and only 'root' in parents matches them. Drive resolves the alias and
            // returns the real id of the My Drive folder there.
            parents.add(ROOT_ID);
        }
        for (JsonElement parent : parents) {
            checkParent(parent.getAsString());
        }
        String now = now();
        metadata.addProperty("kind", "drive#file");
        metadata.addProperty("id", newId());
        metadata.add("parents", parents);
        if (!metadata.has("mimeType")) {
            metadata.addProperty("mimeType", "application/octet-stream");
        }
        if (!metadata.has("starred")) {
            metadata.addProperty("starred", false);
        }
        metadata.addProperty("trashed", false);
        metadata.addProperty("createdTime", now);
        metadata.addProperty("modifiedTime", now);
        write(metadata);
        return select(metadata, fieldsOf(query, DEFAULT_FILE_FIELDS));
    }

    private JsonObject get(String fileId, Map<String, String> query) throws IOException, DriveError {
        // Only stored files can be fetched, and the alias root has no metadata file. So files.get
        // on root answers 404 here, while Drive returns the metadata of the user's My Drive
        // folder.
        return select(require(fileId), fieldsOf(query, DEFAULT_FILE_FIELDS));
    }

    private void delete(String fileId) throws IOException, DriveError {
        // Removes only this file's own metadata and content. Children of a deleted folder stay
        // stored and listed, whereas Drive also deletes the descendants of a folder the user owns.
        require(fileId);
        Files.deleteIfExists(metadataFile(fileId).toPath());
        Files.deleteIfExists(contentFile(fileId).toPath());
    }

    private void checkParent(String parentId) throws IOException, DriveError {
        // Any parent other than root must be a stored file, so the appDataFolder alias is rejected
        // with 404. Drive accepts it as the parent of app data files.
        if (!ROOT_ID.equals(parentId) && read(parentId) == null) {
            throw new DriveError(404, "notFound", "File not found: " + parentId + ".", "fileId");
        }
    }

    private JsonObject require(String fileId) throws IOException, DriveError {
        JsonObject metadata = read(fileId);
        if (metadata == null) {
            throw new DriveError(404, "notFound", "File not found: " + fileId + ".", "fileId");
        }
        return metadata;
    }

    // ---- files.update with media (resumable upload) ----

    private void startUpload(HttpExchange exchange, String fileId, JsonObject metadata, Map<String, String> query)
            throws IOException, DriveError {
        require(fileId);
        String uploadId = newId();
        uploadSessions.put(uploadId, new UploadSession(fileId, metadata, query.get("fields")));
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + server.getAddress().getPort();
        }
        exchange.getResponseHeaders().set("Location",
                "http://" + host + UPLOAD_PATH + "/" + fileId + "?uploadType=resumable&upload_id=" + uploadId);
        exchange.getResponseHeaders().set("X-GUploader-UploadID", uploadId);
        exchange.sendResponseHeaders(200, -1);
    }

    private void continueUpload(HttpExchange exchange, String uploadId, byte[] body) throws IOException, DriveError {
        UploadSession session = uploadSessions.get(uploadId);
        if (session == null) {
            throw new DriveError(404, "notFound", "Upload session not found: " + uploadId, "upload_id");
        }
        // Content-Range: "bytes first-last/total", "bytes first-last/*" or "bytes */total" (no bytes / status).
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        long total = -1;
        if (range != null && range.startsWith("bytes ")) {
            String[] parts = range.substring(6).split("/");
            if (!parts[0].equals("*")) {
                long first = Long.parseLong(parts[0].substring(0, parts[0].indexOf('-')));
                if (first != session.received.size()) {
                    throw new DriveError(400, "badContent", "Content-Range starts at " + first
                            + " but " + session.received.size() + " bytes were received", null);
                }
            }
            if (parts.length > 1 && !parts[1].equals("*")) {
                total = Long.parseLong(parts[1]);
            }
        } else {
            total = session.received.size() + body.length;
        }
        session.received.write(body);
        if (total >= 0 && session.received.size() >= total) {
            uploadSessions.remove(uploadId);
            JsonObject metadata = require(session.fileId);
            for (Map.Entry<String, JsonElement> entry : session.metadata.entrySet()) {
                // Only the metadata from the PATCH body is applied. The addParents and
                // removeParents query parameters, which Drive uses to move a file, are ignored
                // here.
                if (!entry.getKey().equals("id") && !entry.getKey().equals("kind") && !entry.getKey().equals("parents")) {
                    metadata.add(entry.getKey(), entry.getValue());
                }
            }
            byte[] content = session.received.toByteArray();
            Files.write(contentFile(session.fileId).toPath(), content);
            metadata.addProperty("size", String.valueOf(content.length));
            metadata.addProperty("modifiedTime", now());
            write(metadata);
            Map<String, String> fields = new HashMap<>();
            if (session.fields != null) {
                fields.put("fields", session.fields);
            }
            sendJson(exchange, 200, select(metadata, fieldsOf(fields, DEFAULT_FILE_FIELDS)));
        } else {
            if (session.received.size() > 0) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (session.received.size() - 1));
            }
            exchange.sendResponseHeaders(308, -1);
        }
    }

    // ---- files.list ----

    private JsonObject list(Map<String, String> query) throws IOException, DriveError {
        Node filter = null;
        if (query.get("q") != null && !query.get("q").trim().isEmpty()) {
            try {
                filter = new QueryParser(query.get("q")).parse();
            } catch (IllegalArgumentException e) {
                throw new DriveError(400, "invalid", "Invalid Value", "q");
            }
        }
        String spaces = query.get("spaces");
        boolean driveSpace = spaces == null || spaces.isEmpty();
        if (!driveSpace) {
            for (String space : spaces.split(",")) {
                driveSpace |= space.trim().equals("drive");
            }
        }
        List<JsonObject> matches = new ArrayList<>();
        // Only the drive space holds files here, so a list with spaces=appDataFolder alone returns
        // no files, where Drive would list the app's hidden data folder.
        if (driveSpace) {
            for (JsonObject metadata : readAll()) {
                if (filter == null || filter.matches(metadata)) {
                    matches.add(metadata);
                }
            }
        }
        // The page token is a plain offset and orderBy is ignored, so matches always come in
        // creation order. Drive sorts by orderBy when it is given.
        int pageSize = query.get("pageSize") != null ? Integer.parseInt(query.get("pageSize")) : DEFAULT_PAGE_SIZE;
        pageSize = Math.max(1, Math.min(pageSize, 1000));
        int start = 0;
        if (query.get("pageToken") != null) {
            try {
                start = Integer.parseInt(query.get("pageToken"));
            } catch (NumberFormatException e) {
                throw new DriveError(400, "invalid", "Invalid Value", "pageToken");
            }
        }
        int end = Math.min(matches.size(), start + pageSize);
        Map<String, Object> fields = fieldsOf(query, DEFAULT_LIST_FIELDS);
        Object fileFields = fields.containsKey("*") ? null : fields.get("files");

        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        if (end < matches.size()) {
            result.addProperty("nextPageToken", String.valueOf(end));
        }
        result.addProperty("incompleteSearch", false);
        JsonArray files = new JsonArray();
        for (JsonObject metadata : matches.subList(Math.min(start, end), end)) {
            files.add(fileFields instanceof Map ? select(metadata, castFields(fileFields)) : metadata);
        }
        result.add("files", files);
        return select(result, fields);
    }

    // ---- q: name = '..', mimeType = '..', trashed = false, starred = true, '..' in parents, and/or/not/( ) ----

    private interface Node {
        boolean matches(JsonObject metadata);
    }

    /**
     * Only name and mimeType compared with a string, trashed and starred compared with true or
     * false, and '<id>' in parents are understood. Terms Drive accepts, such as modifiedTime >
     * '...' or name contains 'x', fail to tokenize or parse here and end in a 400 Invalid Value.
     */
    private static final class QueryParser {
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        QueryParser(String q) {
            int i = 0;
            while (i < q.length()) {
                char c = q.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '(' || c == ')' || c == '=') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if (c == '!' && i + 1 < q.length() && q.charAt(i + 1) == '=') {
                    tokens.add("!=");
                    i += 2;
                } else if (c == '\'') {
                    // String literal; \' and \\ are escapes. Kept with a leading quote to tell it from a word.
                    StringBuilder value = new StringBuilder("'");
                    i++;
                    while (true) {
                        if (i >= q.length()) {
                            throw new IllegalArgumentException("unterminated string");
                        }
                        char d = q.charAt(i++);
                        if (d == '\\' && i < q.length()) {
                            value.append(q.charAt(i++));
                        } else if (d == '\'') {
                            break;
                        } else {
                            value.append(d);
                        }
                    }
                    tokens.add(value.toString());
                } else {
                    int j = i;
                    while (j < q.length() && (Character.isLetterOrDigit(q.charAt(j)) || q.charAt(j) == '_')) {
                        j++;
                    }
                    if (j == i) {
                        throw new IllegalArgumentException("unexpected " + c);
                    }
                    tokens.add(q.substring(i, j));
                    i = j;
                }
            }
        }

        Node parse() {
            Node node = parseOr();
            if (pos != tokens.size()) {
                throw new IllegalArgumentException("unexpected " + tokens.get(pos));
            }
            return node;
        }

        private Node parseOr() {
            Node left = parseAnd();
            while (acceptWord("or")) {
                Node a = left;
                Node b = parseAnd();
                left = m -> a.matches(m) || b.matches(m);
            }
            return left;
        }

        private Node parseAnd() {
            Node left = parseUnary();
            while (acceptWord("and")) {
                Node a = left;
                Node b = parseUnary();
                left = m -> a.matches(m) && b.matches(m);
            }
            return left;
        }

        private Node parseUnary() {
            if (acceptWord("not")) {
                Node inner = parseUnary();
                return m -> !inner.matches(m);
            }
            if (accept("(")) {
                Node inner = parseOr();
                expect(")");
                return inner;
            }
            String token = next();
            if (token.startsWith("'")) {
                String value = token.substring(1);
                if (!acceptWord("in") || !acceptWord("parents")) {
                    throw new IllegalArgumentException("only '<id>' in parents is supported");
                }
                return m -> m.has("parents") && containsString(m.getAsJsonArray("parents"), value);
            }
            String field = token;
            boolean negate;
            if (accept("=")) {
                negate = false;
            } else if (accept("!=")) {
                negate = true;
            } else {
                throw new IllegalArgumentException("expected = or != after " + field);
            }
            String value = next();
            Node node;
            if ((field.equals("name") || field.equals("mimeType")) && value.startsWith("'")) {
                String expected = value.substring(1);
                node = m -> expected.equals(string(m, field));
            } else if ((field.equals("trashed") || field.equals("starred"))
                    && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))) {
                boolean expected = Boolean.parseBoolean(value.toLowerCase());
                node = m -> (m.has(field) && m.get(field).getAsBoolean()) == expected;
            } else {
                throw new IllegalArgumentException("unsupported term " + field + " " + value);
            }
            return negate ? m -> !node.matches(m) : node;
        }

        private String next() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("unexpected end");
            }
            return tokens.get(pos++);
        }

        private boolean accept(String token) {
            if (pos < tokens.size() && tokens.get(pos).equals(token)) {
                pos++;
                return true;
            }
            return false;
        }

        private boolean acceptWord(String word) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw new IllegalArgumentException("expected " + token);
            }
        }
    }

    private static boolean containsString(JsonArray array, String value) {
        for (JsonElement e : array) {
            if (e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    // ---- fields: "id, parents", "nextPageToken, files(id, name)", "*" ----

    private static Map<String, Object> fieldsOf(Map<String, String> query, String defaults) throws DriveError {
        String fields = query.get("fields");
        try {
            return parseFields(fields != null && !fields.trim().isEmpty() ? fields : defaults);
        } catch (IllegalArgumentException e) {
            throw new DriveError(400, "invalidParameter", e.getMessage(), "fields");
        }
    }

    /** Field name -> null (whole value) or a nested map for "name(sub, fields)". */
    private static Map<String, Object> parseFields(String fields) {
        int[] pos = {0};
        Map<String, Object> result = parseFieldList(fields, pos);
        if (pos[0] != fields.length()) {
            throw new IllegalArgumentException("Invalid field selection " + fields);
        }
        return result;
    }

    private static Map<String, Object> parseFieldList(String s, int[] pos) {
        Map<String, Object> result = new LinkedHashMap<>();
        while (pos[0] < s.length() && s.charAt(pos[0]) != ')') {
            char c = s.charAt(pos[0]);
            if (c == ',' || Character.isWhitespace(c)) {
                pos[0]++;
                continue;
            }
            int start = pos[0];
            while (pos[0] < s.length() && "(),".indexOf(s.charAt(pos[0])) < 0 && !Character.isWhitespace(s.charAt(pos[0]))) {
                pos[0]++;
            }
            String name = s.substring(start, pos[0]);
            while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
                pos[0]++;
            }
            if (pos[0] < s.length() && s.charAt(pos[0]) == '(') {
                pos[0]++;
                result.put(name, parseFieldList(s, pos));
                if (pos[0] >= s.length()) {
                    throw new IllegalArgumentException("Invalid field selection " + s);
                }
                pos[0]++;
            } else {
                result.put(name, null);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castFields(Object fields) {
        return (Map<String, Object>) fields;
    }

    private static JsonObject select(JsonObject object, Map<String, Object> fields) {
        if (fields.containsKey("*")) {
            return object;
        }
        JsonObject result = new JsonObject();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            JsonElement value = object.get(field.getKey());
            if (value == null) {
                continue;
            }
            // Sub-selections are applied only to object values. For an array, for example
            // permissions(id), the whole array is returned, whereas Drive applies the
            // sub-selection to each element; files.list selects inside its files array itself.
            if (field.getValue() instanceof Map && value.isJsonObject()) {
                value = select(value.getAsJsonObject(), castFields(field.getValue()));
            }
            result.add(field.getKey(), value);
        }
        return result;
    }

    // ---- storage ----

    private File metadataFile(String id) {
        return new File(folder, id + ".json");
    }

    private File contentFile(String id) {
        return new File(folder, id + ".data");
    }

    private JsonObject read(String id) throws IOException {
        if (id.isEmpty() || id.contains("/") || id.contains("\\") || id.startsWith(".")) {
            return null;
        }
        File file = metadataFile(id);
        if (!file.isFile()) {
            return null;
        }
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private byte[] readContent(String id) throws IOException {
        File file = contentFile(id);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private void write(JsonObject metadata) throws IOException {
        Files.write(metadataFile(string(metadata, "id")).toPath(), gson.toJson(metadata).getBytes(StandardCharsets.UTF_8));
    }

    /** All stored metadata, oldest first. */
    private List<JsonObject> readAll() throws IOException {
        List<JsonObject> result = new ArrayList<>();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
        if (files != null) {
            for (File file : files) {
                result.add(JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject());
            }
        }
        result.sort((a, b) -> {
            int c = String.valueOf(string(a, "createdTime")).compareTo(String.valueOf(string(b, "createdTime")));
            return c != 0 ? c : String.valueOf(string(a, "id")).compareTo(String.valueOf(string(b, "id")));
        });
        return result;
    }

    /** A Drive-like id (33 characters of [A-Za-z0-9_-], starting with 1). */
    private String newId() {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        StringBuilder id = new StringBuilder("1");
        while (id.length() < 33) {
            id.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return id.toString();
    }

    /** RFC 3339 time; strictly increasing within this server, so creation order is the listing order. */
    private String now() {
        lastMillis = Math.max(System.currentTimeMillis(), lastMillis + 1);
        return RFC_3339.format(Instant.ofEpochMilli(lastMillis));
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    // ---- HTTP helpers ----

    private static String fileIdOf(String rawPath, String prefix) {
        return URLDecoder.decode(rawPath.substring(prefix.length() + 1), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                result.put(key, value);
            }
        }
        return result;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static JsonObject jsonBody(byte[] body) throws DriveError {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new DriveError(400, "parseError", "Parse Error", null);
        }
    }

    private void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void sendError(HttpExchange exchange, DriveError e) throws IOException {
        JsonObject item = new JsonObject();
        item.addProperty("message", e.getMessage());
        item.addProperty("domain", "global");
        item.addProperty("reason", e.reason);
        if (e.location != null) {
            item.addProperty("location", e.location);
            item.addProperty("locationType", "parameter");
        }
        JsonArray errors = new JsonArray();
        errors.add(item);
        JsonObject error = new JsonObject();
        error.addProperty("code", e.code);
        error.addProperty("message", e.getMessage());
        error.add("errors", errors);
        JsonObject json = new JsonObject();
        json.add("error", error);
        sendJson(exchange, e.code, json);
    }
}

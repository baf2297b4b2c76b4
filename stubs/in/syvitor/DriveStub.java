/*
 * Answers Drive requests one at a time, since handle is synchronized, and keeps its state in two
 * maps that the tests read directly.
 */
package in.syvitor;

import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for Google Drive and Google sign-in, for runs and tests on this machine; not the real
 * service. It keeps files in memory and serves the Drive v3 calls the program makes: a file list
 * filtered by a query, multipart create and update, and download of a file's content. Sign-in is
 * not rebuilt: on start it stores its access token as the credential of user "user" in the token
 * folder, so the program finds a signed-in user. Every request must carry that token.
 * Start: DriveStub PORT [TOKEN_FOLDER], the folder being ~/.store/myvault by default.
 */
public class DriveStub implements HttpHandler {

    private static final String TOKEN = "drive-stub-token";
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

    /** Files by id, in the order they were created, and their contents. */
    final Map<String, File> files = new LinkedHashMap<>();
    final Map<String, String> contents = new HashMap<>();
    HttpServer server;

    public static void main(String[] args) throws IOException {
        java.io.File tokenDir = args.length > 1 ? new java.io.File(args[1])
            : new java.io.File(System.getProperty("user.home"), ".store/myvault");
        DriveStub stub = start(Integer.parseInt(args[0]), tokenDir);
        System.out.println("Drive stand-in at http://localhost:" + stub.server.getAddress().getPort() + "/");
    }

    static DriveStub start(int port, java.io.File tokenDir) throws IOException {
        StoredCredential.getDefaultDataStore(new FileDataStoreFactory(tokenDir))
            .set("user", new StoredCredential().setAccessToken(TOKEN));

        DriveStub stub = new DriveStub();
        stub.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        stub.server.createContext("/", stub);
        stub.server.start();
        return stub;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }

        // Unlike Drive, which checks the tokens that Google sign-in issues, this stub accepts only
        // its single fixed token.
        if (!("Bearer " + TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "application/json", "{\"error\":\"invalid token\"}");
        } else if (method.equals("GET") && path.equals("/drive/v3/files")) {
            int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "100"));
            // Drive's fields parameter is ignored here, so whole file objects come back, and no
            // nextPageToken is given; files past pageSize are simply left out.
            FileList list = new FileList().setFiles(files.values().stream()
                .filter(file -> matches(file, query.get("q"))).limit(pageSize).collect(Collectors.toList()));
            reply(exchange, 200, "application/json", JSON_FACTORY.toString(list));
        } else if (method.equals("GET") && path.startsWith("/drive/v3/files/") && "media".equals(query.get("alt"))) {
            String content = contents.get(path.substring("/drive/v3/files/".length()));
            if (content == null) {
                reply(exchange, 404, "application/json", "{\"error\":\"file not found\"}");
            } else {
                reply(exchange, 200, "text/plain", content);
            }
        } else if (method.equals("POST") && path.startsWith("/upload/drive/v3/files")) {
            // An update is sent as POST with X-HTTP-Method-Override: PATCH and the id in the path.
            String id = path.startsWith("/upload/drive/v3/files/") ? path.substring("/upload/drive/v3/files/".length()) : null;
            if (id != null && !files.containsKey(id)) {
                reply(exchange, 404, "application/json", "{\"error\":\"file not found\"}");
                return;
            }
            String[] parts = readMultipart(exchange);
            File metadata = JSON_FACTORY.fromString(parts[0], File.class);
            // Ids come from a counter here rather than being Drive's opaque ids.
            File file = id == null ? new File().setId("file" + (files.size() + 1)).setTrashed(false) : files.get(id);
            if (metadata.getName() != null) {
                file.setName(metadata.getName());
            }
            if (metadata.getMimeType() != null) {
                file.setMimeType(metadata.getMimeType());
            }
            files.put(file.getId(), file);
            contents.put(file.getId(), parts[1]);
            reply(exchange, 200, "application/json", JSON_FACTORY.toString(file));
        } else {
            // Calls that Drive serves, such as reading a file's metadata without alt=media or
            // deleting a file, get 404 here.
            reply(exchange, 404, "application/json", "{\"error\":\"not found\"}");
        }
    }

    /**
     * A query is a list of clauses such as name = 'MyVault', joined by "and"; a file matches when
     * every clause holds. No query matches every file.
     */
    private boolean matches(File file, String q) {
        if (q == null) {
            return true;
        }
        // Only field = 'value' clauses joined by and are understood here, unlike Drive's query
        // language with contains, or, not and other operators.
        for (String clause : q.split(" and ")) {
            String[] fieldValue = clause.split("=", 2);
            String value = fieldValue[1].trim().replaceAll("^'|'$", "");
            if (!value.equals(String.valueOf(file.get(fieldValue[0].trim())))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the bodies of the metadata part and the content part of a multipart/related body,
     * which the client may send gzipped.
     */
    private String[] readMultipart(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).replace("\"", "");

        String[] parts = body.split(Pattern.quote(boundary));
        String[] bodies = new String[2];
        for (int i = 0; i < 2; i++) {
            String part = parts[i + 1];
            bodies[i] = part.substring(part.indexOf("\r\n\r\n") + 4, part.lastIndexOf("\r\n"));
        }
        return bodies;
    }

    private void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

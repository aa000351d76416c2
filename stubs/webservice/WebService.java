/*
 * Stand-in for the web service that the app posts spherical photos to and reads its news from,
 * which cannot be had here: an HTTPS server on 127.0.0.1 port 443, in this process. Its key is
 * the PKCS12 keystore named by the system property "webservice.keystore" (password "changeit");
 * its news are the lines of the file named by "webservice.news", one entry a line:
 * id, published (yyyy-MM-ddTHH:mm:ssZ), title and link, separated by tabs.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.arnx.jsonic.JSON;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers HTTPS requests on the loopback address, port 443, from start() until stop(), routing
 * each by method and path and closing every exchange. POST /sphericalphotos creates an Upload with
 * two random tokens. PUT /uploads/{id}/image or /metadata stores the body only when the
 * Authorization header equals the matching token. PUT /sphericalphotos/{id} marks it complete once
 * an image is present and the session token matches. POST /posts needs a completed upload and its
 * session token, and keeps the post under the next counter value, which getLatestPost reads. GET
 * /news turns four-field tab-separated lines into an Atom feed; other requests get a 404 JSON
 * error.
 */
public final class WebService {
    private static final String BASE = "https://127.0.0.1";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static HttpsServer server;

    /** Uploads begun with POST /sphericalphotos, by id. */
    private static final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    /** Posts created, by id. */
    private static final Map<Long, Map<String, Object>> posts = new ConcurrentHashMap<>();
    private static final AtomicLong lastPostId = new AtomicLong();

    /** What was uploaded for one spherical photo. */
    public static final class Upload {
        final String sessionToken = UUID.randomUUID().toString();
        final String metadataSessionToken = UUID.randomUUID().toString();
        volatile byte[] image;
        volatile byte[] metadata;
        volatile boolean complete;

        public byte[] getImage() {
            return image;
        }
    }

    private WebService() {
    }

    /** Starts the service, if it is not running. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("webservice.keystore"))) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot start the web service", e);
        }
        server.createContext("/", WebService::handle);
        server.start();
    }

    /** Stops the service, as when it is down. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The post created last, as the service keeps it, or null. */
    public static Map<String, Object> getLatestPost() {
        return posts.get(lastPostId.get());
    }

    /** The upload of the spherical photo of the id, or null. */
    public static Upload getUpload(String sphereId) {
        return uploads.get(sphereId);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            if (method.equals("POST") && path.length == 1 && path[0].equals("sphericalphotos")) {
                initiate(exchange);
            } else if (method.equals("PUT") && path.length == 3 && path[0].equals("uploads")) {
                upload(exchange, uploads.get(path[1]), path[2]);
            } else if (method.equals("PUT") && path.length == 2 && path[0].equals("sphericalphotos")) {
                complete(exchange, path[1]);
            } else if (method.equals("POST") && path.length == 1 && path[0].equals("posts")) {
                post(exchange);
            } else if (method.equals("GET") && path.length == 1 && path[0].equals("news")) {
                news(exchange);
            } else {
                error(exchange, 404, "not_found");
            }
        } finally {
            exchange.close();
        }
    }

    private static void initiate(HttpExchange exchange) throws IOException {
        String id = UUID.randomUUID().toString();
        Upload upload = new Upload();
        uploads.put(id, upload);

        Map<String, Object> credentials = new LinkedHashMap<>();
        credentials.put("access_key_id", "stand-in");
        credentials.put("secret_access_key", "stand-in");
        credentials.put("session_token", upload.sessionToken);
        credentials.put("metadata_session_token", upload.metadataSessionToken);
        credentials.put("expiration", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
        credentials.put("session_date", String.valueOf(System.currentTimeMillis() / 1000));
        Map<String, Object> editMedia = new LinkedHashMap<>();
        editMedia.put("equirectangular", media(BASE + "/uploads/" + id + "/image"));
        editMedia.put("metadata", media(BASE + "/uploads/" + id + "/metadata"));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("credentials", credentials);
        body.put("edit-media", editMedia);
        body.put("edit", BASE + "/sphericalphotos/" + id);
        json(exchange, 201, body);
    }

    private static Map<String, Object> media(String uri) {
        Map<String, Object> media = new LinkedHashMap<>();
        media.put("uri", uri);
        media.put("required", Boolean.TRUE);
        return media;
    }

    private static void upload(HttpExchange exchange, Upload upload, String part) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        byte[] bytes = read(exchange.getRequestBody());
        if (upload == null) {
            error(exchange, 404, "not_found");
        } else if (part.equals("image") && upload.sessionToken.equals(token)) {
            upload.image = bytes;
            json(exchange, 200, new LinkedHashMap<>());
        } else if (part.equals("metadata") && upload.metadataSessionToken.equals(token)) {
            upload.metadata = bytes;
            json(exchange, 200, new LinkedHashMap<>());
        } else {
            error(exchange, 401, "unauthorized");
        }
    }

    private static void complete(HttpExchange exchange, String id) throws IOException {
        Upload upload = uploads.get(id);
        if (upload == null) {
            error(exchange, 404, "not_found");
        } else if (!upload.sessionToken.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            error(exchange, 401, "unauthorized");
        } else if (upload.image == null || upload.image.length == 0) {
            error(exchange, 400, "no_image");
        } else {
            upload.complete = true;
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("sphere_id", id);
            json(exchange, 200, body);
        }
    }

    @SuppressWarnings("unchecked")
    private static void post(HttpExchange exchange) throws IOException {
        Map<String, Object> request = (Map<String, Object>) JSON.decode(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String sphereId = (String) request.get("sphere_id");
        Upload upload = sphereId == null ? null : uploads.get(sphereId);
        if (upload == null || !upload.complete) {
            error(exchange, 400, "no_sphere");
        } else if (!upload.sessionToken.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            error(exchange, 401, "unauthorized");
        } else {
            long id = lastPostId.incrementAndGet();
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("id", id);
            body.put("note", request.get("note"));
            body.put("sphere_uri", BASE + "/spheres/" + sphereId);
            body.put("thumbnail_uri", BASE + "/spheres/" + sphereId + "/thumbnail.jpg");
            posts.put(id, body);
            json(exchange, 201, body);
        }
    }

    /** An Atom feed of the entries in the news file, newest first as the file lists them. */
    private static void news(HttpExchange exchange) throws IOException {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\">\n<id>" + BASE + "/news</id>\n<title>News</title>\n");
        String file = System.getProperty("webservice.news");
        List<String> lines = file != null && new File(file).isFile()
                ? Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8) : List.of();
        for (String line : lines) {
            String[] field = line.split("\t");
            if (field.length == 4) {
                feed.append("<entry>\n<id>").append(escape(field[0])).append("</id>\n<published>").append(escape(field[1]))
                        .append("</published>\n<title>").append(escape(field[2])).append("</title>\n<link href=\"")
                        .append(escape(field[3])).append("\"/>\n</entry>\n");
            }
        }
        feed.append("</feed>\n");
        send(exchange, 200, "application/atom+xml; charset=utf-8", feed.toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void error(HttpExchange exchange, int status, String code) throws IOException {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", error);
        json(exchange, status, body);
    }

    private static void json(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", JSON.encode(body));
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}

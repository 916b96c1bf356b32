// A stand-in for the research server that the library posts to, not the server itself: it answers
// db_upload, session_close and /client/device_health as the library expects, from what it gets.
// JDK only. Run alone: java stubs/ResearchServer.java <port> <data folder> <secret>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResearchServer {
    private final HttpServer server;
    private final File dataDir;
    private final String secret;

    public ResearchServer(int port, File dataDir, String secret) throws IOException {
        this.dataDir = dataDir;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ResearchServer rs = new ResearchServer(Integer.parseInt(args[0]), new File(args[1]), args[2]);
        System.out.println("ResearchServer listening on " + rs.hostPort());
    }

    /** The host:port that the research info file names. */
    public String hostPort() {
        return server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String[] answer;
        try {
            if (path.endsWith("/db_upload")) {
                answer = dbUpload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } else if (path.endsWith("/session_close")) {
                answer = sessionClose(new String(body, StandardCharsets.UTF_8));
            } else if (path.equals("/client/device_health")) {
                answer = deviceHealth(new String(body, StandardCharsets.UTF_8));
            } else {
                answer = error(404, "unknown path");
            }
        } catch (Exception e) {
            answer = error(400, "bad request: " + e);
        }
        System.out.println("ResearchServer: " + path + ": " + answer[1] + " -> " + answer[0]);
        byte[] reply = answer[0].getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(reply);
        }
    }

    /** Each answer: {the JSON reply, what was done}. */
    private static String[] ok(String data, String done) {
        return new String[] {"{\"status\":\"ok\",\"data\":{" + data + "}}", done};
    }

    private static String[] error(int errcode, String done) {
        return new String[] {"{\"status\":\"error\",\"errcode\":" + errcode + "}", done};
    }

    /** The multipart form of session_hash, checksum and dbfile. */
    private String[] dbUpload(String contentType, byte[] body) throws Exception {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        Map<String, String> fields = new HashMap<>();
        String filename = null;
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headersEnd);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                // the part's content ends with the CRLF before the next boundary
                fields.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2));
            }
            if (file.find()) {
                filename = new File(file.group(1)).getName();
            }
        }
        byte[] db = fields.get("dbfile").getBytes(StandardCharsets.ISO_8859_1);
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(db));
        if (!md5.equalsIgnoreCase(fields.get("checksum"))) {
            return error(302, "checksum mismatch");
        }
        Matcher revision = Pattern.compile("(\\d+)$").matcher(filename.replaceFirst("\\.[^.]*$", ""));
        if (!revision.find()) {
            return error(400, "no revision in " + filename);
        }
        File sessionDir = new File(dataDir, new File(fields.get("session_hash")).getName());
        sessionDir.mkdirs();
        Files.write(new File(sessionDir, filename).toPath(), db);
        return ok("\"revision\":" + revision.group(1), "stored " + sessionDir.getName() + "/" + filename
                + " (" + db.length + " bytes)");
    }

    private String[] sessionClose(String json) throws IOException {
        String sessionHash = new File(field(json, "session_hash")).getName();
        File sessionDir = new File(dataDir, sessionHash);
        String[] stored = sessionDir.list();
        if (stored == null || stored.length == 0) {
            return error(404, "unknown session " + sessionHash);
        }
        Files.writeString(new File(sessionDir, "games_durations.json").toPath(), field(json, "games_durations"));
        return ok("", "closed session " + sessionHash);
    }

    private String[] deviceHealth(String json) throws IOException {
        if (!secret.equals(field(json, "secret"))) {
            return error(403, "wrong secret");
        }
        String line = "device_num=" + field(json, "device_num") + " device_charge=" + field(json, "device_charge")
                + " device_temperatures=" + field(json, "device_temperatures");
        dataDir.mkdirs();
        Files.writeString(new File(dataDir, "device_health.log").toPath(), line + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return ok("", "logged " + line);
    }

    /** A top-level value of a flat JSON object: a string's text, or an array's or number's source. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|\\[[^\\]]*\\]|[^,}]+)")
                .matcher(json);
        if (!m.find()) {
            throw new IllegalArgumentException("no " + key);
        }
        return m.group(2) != null ? m.group(2) : m.group(1).trim();
    }
}

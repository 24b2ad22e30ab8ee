// Stand-in for the online results server, which can't be reached from here. It takes what the
// submitter posts, decrypts and reads the submission document, keeps it in memory and answers
// with the JSON the submitter reads. Run: java stubs/results-server/ResultsServer.java <port>
// It listens on 127.0.0.1 only.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class ResultsServer {
    static final List<byte[]> submissions = new CopyOnWriteArrayList<>();
    static int port;

    public static void main(String[] args) throws IOException {
        port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/submit/api", ResultsServer::submit);
        server.createContext("/submission/", ResultsServer::show);
        server.start();
        System.out.println("Results server stand-in on http://127.0.0.1:" + port + "/submit/api");
    }

    static void submit(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!exchange.getRequestMethod().equals("POST") || contentType == null || !contentType.contains("boundary=")) {
            reply(exchange, 405, "text/plain", "POST a multipart form".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, byte[]> form = parseForm(body, contentType.substring(contentType.indexOf("boundary=") + 9));
        System.out.println("POST " + exchange.getRequestURI() + " parts " + form.keySet());
        byte[] data = form.get("data");
        if (data == null) {
            replyJson(exchange, error("No data file was sent."));
            return;
        }
        byte[] xml;
        Document document;
        try {
            xml = decrypt(data);
        } catch (Exception e) {
            replyJson(exchange, error("The data file cannot be decrypted."));
            return;
        }
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            replyJson(exchange, error("The data file is not a submission document."));
            return;
        }
        if (!document.getDocumentElement().getTagName().equals("submission")) {
            replyJson(exchange, error("The data file is not a submission document."));
            return;
        }
        if (document.getElementsByTagName("points").getLength() == 0) {
            replyJson(exchange, error("The submission has no points."));
            return;
        }
        String points = document.getElementsByTagName("points").item(0).getTextContent();
        byte[] client = form.getOrDefault("client", new byte[0]);
        submissions.add(xml);
        int n = submissions.size();
        String message = "Stored submission " + n + ": " + new String(client, StandardCharsets.UTF_8) + ", " + points + " points.";
        replyJson(exchange, "{\"status\":\"success\",\"message\":" + quote(message)
                + ",\"url\":" + quote("http://127.0.0.1:" + port + "/submission/" + n) + "}");
    }

    static void show(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int n;
        try {
            n = Integer.parseInt(path.substring("/submission/".length()));
        } catch (NumberFormatException e) {
            n = 0;
        }
        if (n < 1 || n > submissions.size())
            reply(exchange, 404, "text/plain", "No such submission".getBytes(StandardCharsets.UTF_8));
        else
            reply(exchange, 200, "application/xml", submissions.get(n - 1));
    }

    /** The parts of a multipart form by name; the bytes are taken as ISO-8859-1 so none change. */
    static Map<String, byte[]> parseForm(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd)
                continue;
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            String value = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            parts.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /** AES/CBC under the key and IV the submitter derives: the first 16 bytes of SHA-256 of each seed. */
    static byte[] decrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(seed("AES_KEY_SEED_PLACEHOLDER"), "AES"),
                new IvParameterSpec(seed("AES_IV_SEED_PLACEHOLDER")));
        return cipher.doFinal(data);
    }

    static byte[] seed(String source) throws Exception {
        return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8)), 16);
    }

    static String error(String message) {
        return "{\"status\":\"error\",\"message\":" + quote(message) + "}";
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    static void replyJson(HttpExchange exchange, String json) throws IOException {
        reply(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

// Stand-in for the remote signature service that ApkScanner.lookup asks, which can't be had
// here: answers POST /api/scanner/check-batch on 127.0.0.1 from a file of "sha256 name" lines.
// Runs on its own: java stubs/scannerapi/SignatureService.java [port] [signatures file]
package scannerapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SignatureService {
    public static final Path DEFAULT_SIGNATURES = Path.of("stubs", "scannerapi", "signatures.txt");
    /** The most hashes one request may carry. */
    static final int MAX_BATCH = 700;
    private static final Pattern HASHES = Pattern.compile("\"hashes\"\\s*:\\s*\\[([^\\]]*)\\]");
    private static final Pattern STRING = Pattern.compile("\"([^\"]*)\"");

    private final HttpServer server;
    private final Map<String, String> signatures = new HashMap<>();

    private SignatureService(int port, Path file) throws IOException {
        for (String line : Files.readAllLines(file)) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts.length == 2) signatures.put(parts[0].toLowerCase(), parts[1]);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/scanner/check-batch", this::checkBatch);
    }

    /** Starts the service on 127.0.0.1; port 0 takes a free one. */
    public static SignatureService start(int port, Path file) throws IOException {
        SignatureService service = new SignatureService(port, file);
        service.server.start();
        return service;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void checkBatch(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher list = HASHES.matcher(body);
        if (!exchange.getRequestMethod().equals("POST") || !list.find()) {
            answer(exchange, 400, "{\"error\":\"expected POST {\\\"hashes\\\": [...]}\"}");
            return;
        }
        StringBuilder matches = new StringBuilder();
        Matcher hash = STRING.matcher(list.group(1));
        int count = 0;
        while (hash.find()) {
            count++;
            String name = signatures.get(hash.group(1).toLowerCase());
            if (name == null) continue;
            if (matches.length() > 0) matches.append(',');
            matches.append('"').append(hash.group(1)).append("\":{\"name\":\"")
                .append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
        }
        if (count > MAX_BATCH) answer(exchange, 413, "{\"error\":\"at most " + MAX_BATCH + " hashes a request\"}");
        else answer(exchange, 200, "{\"matches\":{" + matches + "}}");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path file = args.length > 1 ? Path.of(args[1]) : DEFAULT_SIGNATURES;
        SignatureService service = start(port, file);
        System.out.println("Signature service at " + service.baseUrl() + " with " + service.signatures.size() + " signatures");
    }
}

// Stand-in for the upload server that receives feedback images and record files, which is not
// available here. A small HTTP server on the loopback address that stores each upload it receives:
// POST /image?name=N&text=T stores N.jpg and N.txt (the corrected text), POST /file?name=N stores N.
package uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadServer {

    public final File dir;
    /** Names of the stored files, in the order they arrived. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public HttpServer server = null;

    public UploadServer(File dir) {
        this.dir = dir;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/image", exchange -> {
            Map<String, String> query = query(exchange);
            store(query.get("name") + ".jpg", exchange.getRequestBody().readAllBytes());
            store(query.get("name") + ".txt", query.getOrDefault("text", "").getBytes(StandardCharsets.UTF_8));
            answer(exchange, 200);
        });
        server.createContext("/file", exchange -> {
            store(query(exchange).get("name"), exchange.getRequestBody().readAllBytes());
            answer(exchange, 200);
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void store(String name, byte[] data) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        received.add(name);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void answer(HttpExchange exchange, int code) throws IOException {
        try (InputStream ignored = exchange.getRequestBody()) {
            exchange.sendResponseHeaders(code, -1);
        }
        exchange.close();
    }
}

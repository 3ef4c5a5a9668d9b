/*
 * Stand-in for the app's server, which can't be had here: a single-file program, `java stubs/AppServer.java`,
 * on localhost:8866 (AppConfig.SERVER_URL). It stands for billing too, so it answers every user unpaid:
 * /api/config gives vip 0, /api/payStatus gives status 0. Any other path gets a plain page that names it.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AppServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8866), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String type = "application/json";
            String body;
            if (path.equals("/api/config")) {
                body = "{\"config\":{\"vip\":0}}";
            } else if (path.equals("/api/payStatus")) {
                body = "{\"status\":0}";
            } else {
                type = "text/html; charset=utf-8";
                body = "<html><body><h1>" + path + "</h1></body></html>";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("app server on http://localhost:8866/");
    }
}

/*
 * Stand-in for the licence server that checks promo codes, for start.sh: a plain Java program,
 * run as "java stubs/licence/LicenceServer.java". It listens on 127.0.0.1:8765, the address in
 * the app's licence_server_url string, and refuses every code (HTTP 403, "invalid").
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        long[] last = {0, 0};
        server.createContext("/", exchange -> {
            // The app asks again after each answer: one line a second is printed.
            last[1]++;
            if (System.currentTimeMillis() - last[0] >= 1000) {
                last[0] = System.currentTimeMillis();
                System.out.println("licence: refused " + exchange.getRequestURI().getQuery() + " (" + last[1] + " checks)");
            }
            byte[] body = "invalid".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}

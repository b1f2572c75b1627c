// Stand-in for the licence server, which can't be had here: a small HTTP server on this machine
// that reads each request and always refuses. Activation and the daily re-check answer
// device_activation_failed:-1, deactivation device_deactivation_failed:-1, the device list result 2.
// Start it with: java stubs/java/server/LicenceServer.java [port] (8787 by default, the port that
// the app's server_url setting names).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenceServer {
    public final HttpServer server;

    public LicenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/activate", exchange -> answer(exchange, "{\"result\":\"device_activation_failed:-1\"}"));
        server.createContext("/deactivate", exchange -> answer(exchange, "{\"result\":\"device_deactivation_failed:-1\"}"));
        server.createContext("/activated_devices", exchange -> answer(exchange, "{\"result\":2}"));
    }

    public LicenceServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    static void answer(HttpExchange exchange, String reply) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String request = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("licence server: " + exchange.getRequestURI() + " " + request + " -> " + reply);
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        new LicenceServer(port).start();
        System.out.println("licence server stand-in listening on localhost:" + port);
    }
}

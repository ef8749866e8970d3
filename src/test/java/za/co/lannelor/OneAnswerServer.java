/*
 * Test HTTP server on the loopback address at StandInApi.PORT that sends one fixed UTF-8 body with
 * status 200 to every request, and releases the port on close.
 */
package za.co.lannelor;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import za.co.lannelor.stubs.api.StandInApi;

/**
 * In place of the stand-in API, on its port: answers every request with 200 and the same body, for
 * replies the stand-in never gives. Stop the stand-in first.
 */
public final class OneAnswerServer implements AutoCloseable {

    private final HttpServer server;

    public OneAnswerServer(String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Binding fails with an IOException while anything else still listens on StandInApi.PORT,
        // which is why the order of stopping matters.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), StandInApi.PORT), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

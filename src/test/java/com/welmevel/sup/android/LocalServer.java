package com.welmevel.sup.android;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The game's server, on this machine (src/test/hosts names it for the tests): it answers every
 * request with a small script and records what it was asked.
 */
final class LocalServer implements AutoCloseable {
    final HttpServer server;
    final List<URI> requests = new CopyOnWriteArrayList<>();
    final LinkedBlockingQueue<String[]> received = new LinkedBlockingQueue<>();

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI());
            received.add(new String[]{exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    exchange.getRequestHeaders().getFirst("Cookie")});
            byte[] body = "var game = 1;".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/javascript");
            exchange.getResponseHeaders().add("Cache-Control", "public, max-age=3600");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://www.game.localhost:" + server.getAddress().getPort() + path;
    }

    /**
     * The next request: method, path with query, and Cookie header; null when none comes in time.
     */
    String[] next() throws InterruptedException {
        return received.poll(10, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

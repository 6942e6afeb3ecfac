package com.lordezo.nabulsi;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Serves stubs/content on localhost:8000, as the README's content command does, for the tests. */
final class ContentServer {

    private static HttpServer server;

    private ContentServer() {
    }

    static synchronized void start() throws IOException {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        } catch (BindException e) {
            return; // already served, by another test sandbox or the README command
        }
        server.createContext("/", exchange -> {
            Path file = Paths.get("stubs/content", exchange.getRequestURI().getPath());
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            exchange.close();
        });
        server.start();
    }
}

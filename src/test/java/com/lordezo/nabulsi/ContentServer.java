/*
 * Keeps one HTTP server per class loader, created by the first start call and left running for the
 * rest of the run. Every request is answered from the file tree by its path, with no routing and
 * no caching.
 */
package com.lordezo.nabulsi;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Serves stubs/content on localhost:8000, as the README's content command does, for the tests;
 * while the system property slowContent is set, it sends a file in small pieces with pauses, so a
 * download can be caught running.
 */
final class ContentServer {

    private static HttpServer server;

    private ContentServer() {
    }

    static synchronized void start() throws IOException {
        // A second call within the same class loader returns at once. The method is synchronized
        // so that two threads cannot create the server together.
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        } catch (BindException e) {
            return; // already served, by another test sandbox or the README command
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = System.getProperty("slowContent") != null;
            // The request path is resolved under stubs/content, relative to the working directory.
            // A missing file or a directory gives a 404, and the length of -1 means the response
            // has no body.
            Path file = Paths.get("stubs/content", path);
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) {
                // When not slow, the step is the whole body, so the loop writes once. When slow, a
                // 3000-byte file goes out as 1024, 1024 and 952 bytes, with a 300 ms pause after
                // each.
                for (int i = 0; i < body.length; i += slow ? 1024 : body.length) {
                    out.write(body, i, Math.min(slow ? 1024 : body.length, body.length - i));
                    out.flush();
                    if (slow) Thread.sleep(300);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
    }
}

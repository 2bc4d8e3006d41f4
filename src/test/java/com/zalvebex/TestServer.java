/*
 * Runs an HTTP server on a free loopback port. Tests fill the files map, keyed by URL path, and
 * build request URLs with url(). A GET returns the stored bytes, a HEAD returns only their
 * Content-Length, and an unknown path gets 404. Tests close it in teardown or through
 * try-with-resources to stop the server.
 */
package com.zalvebex;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the bytes put in {@link #files} on 127.0.0.1, answering 404 for any other path.
 */
public class TestServer implements AutoCloseable {
    /**
     * A concurrent map because the server's dispatcher thread reads it while the test thread may
     * still be adding entries.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 means a response with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
                // The header is set by hand because a length of -1 sends no body, yet a HEAD reply
                // must still report the size.
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}

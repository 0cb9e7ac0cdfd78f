/*
 * Serves the tests' downloads from a JDK HttpServer on a free loopback port, with this object
 * handling every path. Tests build URLs with url, count calls through requests, and call release
 * to let a stalled /slow/ response finish. stop releases first, so a waiting handler does not hold
 * up shutdown.
 */
package com.dalravik.djmatamematameoffline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1 for the tests' downloads: /audio/NAME answers NAME's bytes as
 * audio/mpeg, /page.html a page, /missing 404, and /slow/NAME sends 1 MiB of 3 MiB, then waits
 * for release().
 */
final class TestServer implements HttpHandler {

    static final int SLOW_SIZE = 3 * 1024 * 1024;

    private final HttpServer server;
    final AtomicInteger requests = new AtomicInteger();
    /**
     * There is a single count, so once released, every later /slow/ request also runs straight
     * through without waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    TestServer() throws IOException {
        // Port 0 asks the system for a free port, which url reads back; a backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void release() {
        release.countDown();
    }

    void stop() {
        release();
        server.stop(0);
    }

    static byte[] content(String name) {
        return ("audio of " + name).getBytes();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        OutputStream out = exchange.getResponseBody();
        try {
            if (path.startsWith("/audio/")) {
                // substring(7) removes "/audio/", so /audio/a.mp3 answers with the bytes of "audio
                // of a.mp3", the same bytes content returns for the tests' comparisons.
                byte[] body = content(path.substring(7));
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                out.write(body);
            } else if (path.equals("/page.html")) {
                byte[] body = "<html></html>".getBytes();
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                out.write(body);
            } else if (path.startsWith("/slow/")) {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                // The header promises the full 3 MiB, but only the first third of zero bytes is
                // flushed. The client therefore sees a download in progress until release or the
                // 20-second timeout lets the other two thirds go.
                exchange.sendResponseHeaders(200, SLOW_SIZE);
                byte[] part = new byte[SLOW_SIZE / 3];
                out.write(part);
                out.flush();
                release.await(20, TimeUnit.SECONDS);
                out.write(part);
                out.write(part);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (InterruptedException | IOException e) {
            // The client went away.
        } finally {
            exchange.close();
        }
    }
}

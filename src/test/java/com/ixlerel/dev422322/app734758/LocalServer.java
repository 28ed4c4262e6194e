package com.ixlerel.dev422322.app734758;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test host only: a small HTTP server on 127.0.0.1 that serves given bodies by path. A gated path
 * sends its first part, then waits for {@link #open()} before the rest.
 */
final class LocalServer implements AutoCloseable {

    private final HttpServer server;
    /**
     * Counts requests across all paths.
     */
    final AtomicInteger hits = new AtomicInteger();
    /**
     * One latch for every gated path. Once opened, it stays open.
     */
    private final CountDownLatch gate = new CountDownLatch(1);

    LocalServer() throws IOException {
        this(0);
    }

    /** On the given port; 0 takes a free one. */
    LocalServer(int port) throws IOException {
        // A backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    LocalServer serve(String path, String contentType, byte[] body) {
        return serve(path, contentType, body, body.length);
    }

    /** Serves the body; past gateAt bytes it waits for {@link #open()}. */
    LocalServer serve(String path, final String contentType, final byte[] body, final int gateAt) {
        // HttpServer refuses a second context for the same path, so each path can be served only
        // once.
        server.createContext(path, exchange -> {
            hits.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The full length is announced up front, so clients see the total even while the body
            // is held back.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, gateAt);
                // Pushes the first part out before the wait, so the client can read it and report
                // progress.
                out.flush();
                if (gateAt < body.length) {
                    // Waits at most 20 s, then sends the rest anyway.
                    gate.await(20, TimeUnit.SECONDS);
                    out.write(body, gateAt, body.length - gateAt);
                }
            } catch (InterruptedException e) {
                // Keeps the interrupt set. The rest of the body is not sent.
                Thread.currentThread().interrupt();
            }
        });
        return this;
    }

    /** The path answers 404 from now on. */
    void remove(String path) {
        // Paths with no matching context get a 404 from HttpServer.
        server.removeContext(path);
    }

    void open() {
        gate.countDown();
    }

    @Override
    public void close() {
        // Releases any handler waiting at the gate, so it does not sit out its 20 s after the
        // server stops.
        open();
        server.stop(0);
    }
}

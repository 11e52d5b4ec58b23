/*
 * Serves fixed responses over HTTP on the loopback address for the tests, on a port the system
 * picks. One handler answers every path with status 200. For /page.mp3 it sends an HTML body.
 * Every other path gets the AUDIO bytes as audio/mpeg, and /held.mp3 first waits on held for up to
 * ten seconds. url builds addresses on the chosen port, and close releases held before it stops
 * the server.
 */
package com.ObmeDex;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 for the tests: /NAME.mp3 answers with AUDIO as audio/mpeg,
 * /page.mp3 with an HTML page, and /held.mp3 with AUDIO once {@link #held} is counted down.
 */
final class LocalAudioServer implements AutoCloseable {
    /**
     * Its length of 100,000 is sent as the Content-Length of every non-page response.
     */
    static final byte[] AUDIO = new byte[100_000];
    final CountDownLatch held = new CountDownLatch(1);
    private final HttpServer server;

    LocalAudioServer() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back. A backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = AUDIO;
            if (path.equals("/page.mp3")) {
                body = "<html>Not found</html>".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            }
            if (path.equals("/held.mp3")) {
                try {
                    // The result of await is ignored, so after ten seconds the audio is sent even
                    // if held was never counted down.
                    held.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared.
                    Thread.currentThread().interrupt();
                }
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        // Counting down first lets a handler still in await finish at once rather than sit out its
        // ten seconds.
        held.countDown();
        server.stop(0);
    }
}

package com.pelvitix.mckekeloffline;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 for the length of a test: /7.html is a stream's status page,
 * /slow.mp3 sends its first bytes and holds the rest until released (at most ten seconds), any
 * other path is a short MP3.
 */
final class LocalServer extends ExternalResource {

    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Override
    protected void before() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/7.html")
                    ? "<html><body>4,1,6,40,3,96,Live Song</body></html>".getBytes() : new byte[30000];
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/slow.mp3")) {
                    out.write(body, 0, 100);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(body);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    @Override
    protected void after() {
        release();
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Lets /slow.mp3 send the rest of its body. */
    void release() {
        release.countDown();
    }
}

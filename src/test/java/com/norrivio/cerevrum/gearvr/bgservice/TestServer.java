package com.norrivio.cerevrum.gearvr.bgservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A loopback HTTP server for the tests: records each request and answers as the test sets it. */
class TestServer {
    final HttpServer server;
    final LinkedBlockingQueue<String[]> requests = new LinkedBlockingQueue<>();
    private final Map<String, Object[]> answers = new HashMap<>();

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            requests.add(new String[] {path, body});
            Object[] answer = answers.getOrDefault(path.substring(path.lastIndexOf('/') + 1),
                    new Object[] {404, "{}"});
            byte[] bytes = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((int) answer[0], bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
    }

    /** The URL prefix that request files carry. */
    String prefix() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    void answer(String lastPathSegment, int code, String body) {
        answers.put(lastPathSegment, new Object[] {code, body});
    }

    /** The next request: {path, body}, or null after a few seconds. */
    String[] next() throws InterruptedException {
        return requests.poll(5, TimeUnit.SECONDS);
    }

    void stop() {
        server.stop(0);
    }

    /** Runs the next service that the app started, as Android would, until its work is done. */
    static BgUploadService runStartedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        BgUploadService service = Robolectric.buildService(BgUploadService.class, intent)
                .create().startCommand(0, 1).get();
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(looper).idle();
        return service;
    }
}

/*
 * Stand-in for the music server that the sample playlist's tracks live on, which this machine
 * cannot reach: a small HTTP file server on the loopback address, port 8642 (the port that the
 * playlist's URLs name). It serves the files of stubs/music/ with a Content-Type by extension and
 * answers 404 for what it lacks. The tests and the run command start it in their own JVM;
 * `java stubs/MusicServer.java` starts it alone.
 */
package com.app.horrormusic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public final class MusicServer {
    public static final int PORT = 8642;
    private static HttpServer running;

    private MusicServer() {
    }

    /** Starts the server on stubs/music once per JVM; a server already on the port is taken as this one. */
    public static synchronized void ensureRunning() throws IOException {
        if (running != null) {
            return;
        }
        try {
            running = start(Paths.get("stubs", "music"), PORT);
        } catch (BindException e) {
            // already served on this machine, by another class loader's copy or `java stubs/MusicServer.java`
        }
    }

    static HttpServer start(Path root, int port) throws IOException {
        Path dir = root.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "MusicServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", exchange -> serve(dir, exchange));
        server.start();
        return server;
    }

    private static void serve(Path dir, HttpExchange exchange) throws IOException {
        Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "wav":
                return "audio/wav";
            case "mp3":
                return "audio/mpeg";
            case "ogg":
                return "audio/ogg";
            case "html":
                return "text/html; charset=utf-8";
            default:
                return "application/octet-stream";
        }
    }

    public static void main(String[] args) throws IOException {
        start(Paths.get(args.length > 0 ? args[0] : "stubs/music"), PORT);
        System.out.println("Serving on http://localhost:" + PORT + "/");
    }
}

package com.mivorio.dev288282.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * A stand-in for the radio stations' servers, on this machine: it serves, from the data folder
 * stubs/server/www, the playlist files (.pls, .m3u) and audio files that the station arrays name,
 * and a stream's Shoutcast status page 7.html (CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,
 * MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE) for any path ending in 7.html: the file at that
 * path, or else www/7.html, the status page of the streams on this host and port.
 *
 * Host and port come from stubs/server/server.properties (station.server.host, .port). Run from the
 * project's root:
 *   java stubs/server/StationServer.java
 * or in-process, e.g. from a test: StationServer.start() ... StationServer.stop().
 */
public final class StationServer {

    static final Path ROOT = Paths.get("stubs", "server");

    private static HttpServer server;

    private StationServer() {
    }

    public static void main(String[] args) throws IOException {
        Properties settings = settings();
        start();
        System.out.println("StationServer serving " + ROOT.resolve("www").toAbsolutePath() + " at http://"
                + settings.getProperty("station.server.host") + ":" + settings.getProperty("station.server.port") + "/");
    }

    /** Starts serving at the configured host and port. */
    public static synchronized void start() throws IOException {
        Properties settings = settings();
        start(settings.getProperty("station.server.host"), Integer.parseInt(settings.getProperty("station.server.port")));
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static synchronized void start(String host, int port) throws IOException {
        final Path www = ROOT.resolve("www").toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", exchange -> {
            try {
                serve(www, exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    private static Properties settings() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(ROOT.resolve("server.properties"))) {
            settings.load(in);
        }
        return settings;
    }

    private static void serve(Path www, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = www.resolve(path.substring(1)).normalize();
        // Any path ending in 7.html that has no file of its own gets the one fixed www/7.html, so
        // every stream reports the same figures, unlike a Shoutcast server, whose 7.html gives
        // each stream's live counts.
        if (path.endsWith("7.html") && !Files.isRegularFile(file)) {
            file = www.resolve("7.html");
        }
        if (!file.startsWith(www) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".pls")) return "audio/x-scpls";
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }
}

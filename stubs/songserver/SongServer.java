// Stand-in for the songs' web server, which is outside this project: a small file server on
// 127.0.0.1 that serves the files of one folder. Audio files go out with an audio content type,
// .html files as text/html, anything else as application/octet-stream; a missing file is a 404.
// Run: java stubs/songserver/SongServer.java <folder> <port>
package songserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class SongServer {

    public static void main(String[] args) throws IOException {
        final HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts serving folder on 127.0.0.1 at port (0 picks a free one). */
    public static HttpServer start(File folder, int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            final File file = new File(folder, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        });
        server.start();
        return server;
    }

    private static String contentType(String name) {
        final String lower = name.toLowerCase();
        if (lower.endsWith(".html")) return "text/html";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".m4a")) return "audio/mp4";
        if (lower.endsWith(".wav")) return "audio/wav";
        return "application/octet-stream";
    }
}

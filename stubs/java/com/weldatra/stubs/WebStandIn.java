package com.weldatra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the web sites that the code fetches (blog.naver.com, blog.daum.net, blog.paran.com, cyworld, myspace,
 * youtube, rhapsody, images.example, ...), which can't be reached from here. stubs/hosts points their names at
 * 127.0.0.1, and this server answers GET, POST and HEAD on 127.0.0.1 from files:
 * <ul>
 * <li>{@code <folder>/<host>/<path>?<query>} when the URL has a query and that file exists,</li>
 * <li>else {@code <folder>/<host>/<path>} ({@code index.html} for a path that ends in / or names a folder),</li>
 * <li>else 404.</li>
 * </ul>
 * The host is the Host header without its port; the path and query are tried as sent and URL-decoded. A POST's body
 * is read and ignored. The Content-Type is guessed from the file's extension (text/html when unknown); a text page
 * gets "; charset=X" only when it declares one itself ({@code <meta ... charset=X>} or {@code <?xml ... encoding="X"?>}).
 * <p>
 * Usage: {@code java com.weldatra.stubs.WebStandIn [folder] [port...]}, by default src/test/resources/web on 80 and 9090.
 * Started by stubs/services, which writes its log (one line per request) to target/services/web.log.
 */
public class WebStandIn {

    public static void main(String[] args) throws IOException {
        final File root = new File(args.length > 0 ? args[0] : "src/test/resources/web").getCanonicalFile();
        List<Integer> ports = new ArrayList<Integer>();
        for (int i = 1; i < args.length; i++) ports.add(Integer.valueOf(args[i]));
        if (ports.isEmpty()) { ports.add(80); ports.add(9090); }

        int bound = 0;
        for (int port : ports) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                server.createContext("/", exchange -> answer(root, exchange));
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
                bound++;
                System.out.println("WebStandIn: serving " + root + " on 127.0.0.1:" + port);
            } catch (IOException e) {
                System.out.println("WebStandIn: port " + port + ": " + e);
            }
        }
        if (bound == 0) System.exit(1);
    }

    static void answer(File root, HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "localhost" : host.replaceFirst(":\\d*$", "").toLowerCase(Locale.ROOT);
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[8192];
            while (in.read(buffer) >= 0) { /* POST body: read and ignore */ }

            URI uri = exchange.getRequestURI();
            File file = find(root, host, uri);
            byte[] body = file == null ? "Not found\n".getBytes(StandardCharsets.US_ASCII) : Files.readAllBytes(file.toPath());
            int status = file == null ? 404 : 200;
            exchange.getResponseHeaders().set("Content-Type", file == null ? "text/plain" : contentType(file.getName(), body));
            boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
            exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
            if (!head) {
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
            System.out.println(exchange.getRequestMethod() + " " + host + uri + " -> " + status + (file == null ? "" : " " + file));
        } catch (IOException | RuntimeException e) {
            System.out.println("WebStandIn: " + exchange.getRequestURI() + ": " + e);
            throw e;
        } finally {
            exchange.close();
        }
    }

    /** The file answering uri on host: with the query first, then without; null when none. */
    static File find(File root, String host, URI uri) throws IOException {
        List<String> names = new ArrayList<String>();
        if (uri.getRawQuery() != null) {
            names.add(uri.getRawPath() + "?" + uri.getRawQuery());
            names.add(uri.getPath() + "?" + uri.getQuery());
        }
        names.add(uri.getRawPath());
        names.add(uri.getPath());
        File hostDir = new File(root, host);
        String inside = root.getPath() + File.separator;
        for (String name : names) {
            if (name == null) continue;
            File file = new File(hostDir, name);
            if (name.endsWith("/") || file.isDirectory()) file = new File(file, "index.html");
            if (file.isFile() && file.getCanonicalPath().startsWith(inside)) return file;
        }
        return null;
    }

    private static final Pattern DECLARED_CHARSET = Pattern.compile("(?i)(?:charset|encoding)\\s*=\\s*[\"']?([\\w.:-]+)");

    static String contentType(String fileName, byte[] body) {
        String type = typeOf(fileName, body);
        if (!type.startsWith("text/")) return type;
        Matcher m = DECLARED_CHARSET.matcher(new String(body, 0, Math.min(body.length, 1024), StandardCharsets.ISO_8859_1));
        return m.find() ? type + "; charset=" + m.group(1) : type;
    }

    static String typeOf(String fileName, byte[] body) {
        String name = fileName.toLowerCase(Locale.ROOT);
        if (name.indexOf('?') >= 0) name = name.substring(0, name.indexOf('?'));
        switch (name.substring(name.lastIndexOf('.') + 1)) {
            case "html": case "htm": return "text/html";
            case "xml": case "rss": return "text/xml";
            case "json": return "application/json";
            case "txt": return "text/plain";
            case "css": return "text/css";
            case "js": return "application/javascript";
            case "gif": return "image/gif";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "bmp": return "image/bmp";
            case "mp3": return "audio/mpeg";
            case "swf": return "application/x-shockwave-flash";
            default:
                return new String(body, 0, Math.min(body.length, 5), StandardCharsets.US_ASCII).equals("<?xml") ? "text/xml" : "text/html";
        }
    }
}

// Stand-in for the TRNMOD attachment file server: keeps files posted as multipart part "attached-file", answers with their URI in the URI-Name header, serves them back by GET, re-stores a file under its URI on ?isRecover=true.
package cft.isd.sksj.trnmod;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Started with {@code new TrnmodServer(port)} (0 = a free port) or {@code main(port)}; files live in memory. */
public class TrnmodServer implements Closeable {
    private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile int status;
    private volatile String redirect;

    public TrnmodServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The URL files are posted to (the TRNMOD setting). */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/trnmod";
    }

    /** Uploads are answered with this status (500, 413, 406, ...) until it is set back to 0. */
    public void setStatus(int status) {
        this.status = status;
    }

    /** Uploads are answered with a redirect (302) to location until it is set back to null. */
    public void setRedirect(String location) {
        this.redirect = location;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod())) {
                byte[] file = files.get(path);
                send(ex, file == null ? 404 : 200, file);
            } else if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, null);
            } else if (status != 0) {
                send(ex, status, null);
            } else if (redirect != null) {
                ex.getResponseHeaders().set("Location", redirect);
                send(ex, 302, null);
            } else {
                upload(ex, body);
            }
        }
    }

    private void upload(HttpExchange ex, byte[] body) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        String text = new String(body, LATIN1);
        int part = b < 0 ? -1 : text.indexOf("name=\"attached-file\"");
        int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
        int end = start < 0 ? -1 : text.indexOf("\r\n--" + type.substring(b + 9), start);
        int f = part < 0 ? -1 : text.lastIndexOf("filename=\"", start);
        if (end < 0 || f < part) {
            send(ex, 400, null);
            return;
        }
        // the client writes the part's headers in windows-1251
        String name = new String(text.substring(f + 10, text.indexOf('"', f + 10)).getBytes(LATIN1), "windows-1251");
        byte[] content = text.substring(start + 4, end).getBytes(LATIN1);
        String uri;
        if (String.valueOf(ex.getRequestURI().getQuery()).contains("isRecover=true")) {
            uri = name; // a recovered file goes back under the URI it had
        } else {
            uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + ids.incrementAndGet() + "/"
                    + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
        }
        files.put(URI.create(uri).getPath(), content);
        ex.getResponseHeaders().set("URI-Name", uri);
        send(ex, 200, null);
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        TrnmodServer s = new TrnmodServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("TRNMOD stand-in: " + s.getUrl());
    }
}

// Stand-in for the publisher's content server: serves the sample content folder (an OPDS feed,
// issue feeds, pages, manifests and covers) over HTTP on 127.0.0.1, and refuses the content of
// issues that need a subscription unless the request carries the credentials that the
// SubscriberService hands out for a purchase. More endpoints can be added with handle(prefix, handler).
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ContentServer {

    /** Issue folders under this path are refused without the credentials of a purchase. */
    public static final String SUBSCRIPTION_PATH = "/issues/special/";

    private final HttpServer server;
    private final File root;

    /** Starts serving root on 127.0.0.1; port 0 picks a free port. */
    public ContentServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The server picks the handler with the longest matching prefix.
        handle("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange);
            }
        });
        final SubscriberService subscribers = new SubscriberService(this);
        handle(SUBSCRIPTION_PATH, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                if (subscribers.authorises(exchange)) {
                    serveFile(exchange);
                } else {
                    respond(exchange, 403, "text/plain", "Subscription required\n".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
    }

    public void handle(String pathPrefix, HttpHandler handler) {
        server.createContext(pathPrefix, handler);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The URL of the OPDS feed. */
    public String feedURL() {
        return "http://127.0.0.1:" + port() + "/opds.xml";
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            respond(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Last-Modified", httpDate.format(new Date(file.lastModified())));
        exchange.getResponseHeaders().set("Cache-Control", "max-age=3600");
        byte[] body = Files.readAllBytes(file.toPath());
        if (file.getName().endsWith(".xml") || file.getName().endsWith(".json")) {
            // Absolute URLs in the content name this server's origin as {origin}.
            body = new String(body, StandardCharsets.UTF_8).replace("{origin}", "http://127.0.0.1:" + port()).getBytes(StandardCharsets.UTF_8);
        }
        respond(exchange, 200, contentType(file.getName()), body);
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) return "application/atom+xml";
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".css")) return "text/css";
        if (name.endsWith(".appcache")) return "text/cache-manifest";
        if (name.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    public static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }

    /** Arguments: [port [content folder]]; defaults 8642 (the port in Config.plist) and stubs/content. Runs until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        File folder = new File(args.length > 1 ? args[1] : "stubs/content");
        ContentServer server = new ContentServer(folder, port);
        System.out.println("Content server: " + server.feedURL());
    }
}

// Stand-in for the publisher's subscriber service beside the content server. Its sign-in
// endpoints (/auth/signin, renewtoken, verify, editioncredentials, signout) refuse every
// subscriber in the sign-in protocol's refusal forms. Its store receipt validators
// (/store/google, /store/amazon) hand out the credentials of the paid issues only for a purchase
// that the store's own stand-in confirms, and only those credentials open the paid issues.
package contentserver;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.InAppBillingService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SubscriberService {
    private final String user = "reader";
    /** Made afresh for each server, so no setting or earlier run opens the paid issues. */
    private final String password = UUID.randomUUID().toString();

    public SubscriberService(ContentServer server) {
        server.handle("/auth/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String answer;
                if (path.endsWith("/signin")) {
                    answer = "<error status=\"InvalidCredentials\" message=\"Unknown subscriber or wrong password.\"/>";
                } else if (path.endsWith("/renewtoken")) {
                    answer = "<error status=\"InvalidToken\" message=\"Unknown token.\"/>";
                } else if (path.endsWith("/verify")) {
                    answer = "<subscription state=\"inactive\" message=\"Unknown token.\"/>";
                } else if (path.endsWith("/editioncredentials")) {
                    answer = "<credentials><error status=\"InvalidToken\" message=\"Unknown token.\"/></credentials>";
                } else if (path.endsWith("/signout")) {
                    answer = "<signout/>";
                } else {
                    ContentServer.respond(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                xml(exchange, answer);
            }
        });
        server.handle("/store/google", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> p = parameters(exchange);
                credentials(exchange, p.get("product_sku") != null && p.get("token") != null
                        && InAppBillingService.isValidPurchase(p.get("product_sku"), p.get("token")));
            }
        });
        server.handle("/store/amazon", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> p = parameters(exchange);
                String sku = p.containsKey("subs_sku") ? p.get("subs_sku") : p.get("product_sku");
                credentials(exchange, sku != null && p.get("token") != null && PurchasingService.isValidReceipt(p.get("user_id"), sku, p.get("token")));
            }
        });
    }

    /** Whether the request carries the credentials of the paid issues (HTTP basic). */
    public boolean authorises(HttpExchange exchange) {
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        return expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    private void credentials(HttpExchange exchange, boolean purchased) throws IOException {
        xml(exchange, purchased ? "<credentials><userid>" + user + "</userid><password>" + password + "</password></credentials>"
                : "<credentials><error status=\"PurchaseCancelled\" message=\"No such purchase.\"/></credentials>");
    }

    private static void xml(HttpExchange exchange, String answer) throws IOException {
        ContentServer.respond(exchange, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + answer).getBytes(StandardCharsets.UTF_8));
    }

    /** The parameters of the query and of a form-encoded body. */
    private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> parameters = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                parameters.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return parameters;
    }
}

package com.altero.pugpig.sharing;

import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * What is shared for a product of a shopping page: its entry in products.json (title, link,
 * price), the chosen variant, and the folder the relative links of the entry are resolved in.
 * Formats take the title, link and price as %1$s, %2$s and %3$s; an empty format gives the title
 * (and, for the text, the title and link).
 */
public class ShoppingSharing {

    private final JSONObject product;
    private final String variant;
    private final URL baseURL;
    /**
     * An empty format means the built-in layout; the setters turn null into empty.
     */
    private String titleFormat = "";
    private String textFormat = "";

    public ShoppingSharing(JSONObject product, String variant, URL baseURL) {
        this.product = product;
        this.variant = variant;
        this.baseURL = baseURL;
    }

    public void setTitleFormat(String titleFormat) {
        this.titleFormat = titleFormat != null ? titleFormat : "";
    }

    public void setTextFormat(String textFormat) {
        this.textFormat = textFormat != null ? textFormat : "";
    }

    private String productTitle() {
        // Falls back to "name", then to an empty title; a variant is appended, as in "Shirt
        // (Blue)".
        String title = product.optString("title", product.optString("name", ""));
        return (variant != null && variant.length() > 0) ? title + " (" + variant + ")" : title;
    }

    private String link() {
        String link = product.optString("link", "");
        try {
            // A relative link such as "p/1.html" is resolved in baseURL's folder, an absolute one
            // stays as it is, and one that cannot be resolved is returned raw.
            return (baseURL != null && link.length() > 0) ? new URL(baseURL, link).toString() : link;
        } catch (MalformedURLException e) {
            return link;
        }
    }

    private String format(String format) {
        // With "%1$s for %3$s" this gives "Shirt (Blue) for 19.99".
        return String.format(format, productTitle(), link(), product.optString("price", ""));
    }

    public String title() {
        return titleFormat.length() > 0 ? format(titleFormat) : productTitle();
    }

    public String text() {
        // Trimmed, so a product without a link shares only its title.
        return textFormat.length() > 0 ? format(textFormat) : (productTitle() + " " + link()).trim();
    }
}

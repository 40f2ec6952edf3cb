/*
 * Parses Atom XML into a namespace-aware DOM and answers XPath queries, against the whole document
 * or a given node, as nodes, trimmed strings, URLs or dates. initWithData, directly or through
 * initWithContentsOfURL, must run first, since it creates the document and the XPath object every
 * query uses. The evaluating methods synchronize on the feed because that one XPath object is
 * shared. The prefix map is read during each evaluation, so prefixes registered later apply to
 * later queries.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.URLUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An Atom feed parsed into a DOM and queried with XPath. The prefixes "atom" and "dcterms" are
 * registered; relative URLs resolve against the URL the feed was read from.
 */
public class AtomFeed {
    private Document document;
    private URL baseURL;
    private XPath xpath;
    /**
     * Read by the NamespaceContext during every evaluation; guarded by the feed's lock.
     */
    private final HashMap<String, String> namespaces = new HashMap<>();

    /**
     * Returns this feed, or null when the data is not XML with an atom:feed root.
     */
    public Object initWithData(byte[] data, URL baseURL) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, prefixed queries such as atom:feed would match nothing.
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
        } catch (Exception e) {
            // A parse failure returns null and sets none of the query fields.
            return null;
        }
        this.baseURL = baseURL;
        namespaces.put("atom", "http://www.w3.org/2005/Atom");
        namespaces.put("dcterms", "http://purl.org/dc/terms/");
        xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                String uri = namespaces.get(prefix);
                // An unknown prefix maps to no namespace, so such a query matches only unqualified
                // names.
                return uri != null ? uri : XMLConstants.NULL_NS_URI;
            }

            public String getPrefix(String uri) {
                return null;
            }

            public Iterator<String> getPrefixes(String uri) {
                return null;
            }
        });
        // Well-formed XML whose root is not atom:feed also gives null, though the document field
        // is then already set.
        return nodeFromQuery("/atom:feed") != null ? this : null;
    }

    public Object initWithContentsOfURL(URL url) {
        try (InputStream in = url.openStream()) {
            // The URL read from becomes the base for relative URLs; any I/O or parse failure gives
            // null.
            return initWithData(in.readAllBytes(), url);
        } catch (Exception e) {
            return null;
        }
    }

    public URL baseURL() {
        return baseURL;
    }

    /**
     * Synchronized so that a put never overlaps a query reading the map.
     */
    public synchronized void registerNamespacePrefix(String prefix, String uri) {
        namespaces.put(prefix, uri);
    }

    public ArrayList<AtomEntry> entries() {
        ArrayList<AtomEntry> entries = new ArrayList<>();
        // Unlike nodesFromQuery, this gives an empty list rather than null when there are no
        // entries.
        Node[] nodes = nodesFromQuery("/atom:feed/atom:entry");
        if (nodes != null) {
            for (Node node : nodes) {
                entries.add(new AtomEntry(this, node));
            }
        }
        return entries;
    }

    public Node nodeFromQuery(String query) {
        return nodeFromQuery(query, document);
    }

    public synchronized Node nodeFromQuery(String query, Node context) {
        try {
            // NODE yields the first match in document order, or null when nothing matches.
            return (Node) xpath.evaluate(query, context, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            return null;
        }
    }

    public Node[] nodesFromQuery(String query) {
        return nodesFromQuery(query, document);
    }

    /**
     * Returns null rather than an empty array when nothing matches.
     */
    public synchronized Node[] nodesFromQuery(String query, Node context) {
        try {
            NodeList list = (NodeList) xpath.evaluate(query, context, XPathConstants.NODESET);
            if (list.getLength() == 0) {
                return null;
            }
            Node[] nodes = new Node[list.getLength()];
            for (int i = 0; i < nodes.length; i++) {
                nodes[i] = list.item(i);
            }
            return nodes;
        } catch (XPathExpressionException e) {
            return null;
        }
    }

    /**
     * The trimmed text of the first matching node, or null when nothing matches.
     */
    public String stringFromQuery(String query, Node context) {
        Node node = nodeFromQuery(query, context);
        // For an attribute this is its value; for an element, the joined text of all its
        // descendants.
        return node != null ? node.getTextContent().trim() : null;
    }

    public URL urlFromQuery(String query) {
        return urlFromQuery(query, document);
    }

    public URL urlFromQuery(String query, Node context) {
        String s = stringFromQuery(query, context);
        if (s == null) {
            return null;
        }
        // With no base URL, the string goes to URLUtils.URLWithString on its own.
        return baseURL != null ? URLUtils.URLWithString(s, baseURL) : URLUtils.URLWithString(s);
    }

    public Date dateFromQuery(String query) {
        return dateFromQuery(query, document);
    }

    /**
     * Reads RFC 3339 dates such as 2026-01-01T00:00:00Z or 2026-01-01T10:00:00+01:00.
     */
    public Date dateFromQuery(String query, Node context) {
        String s = stringFromQuery(query, context);
        if (s == null) {
            return null;
        }
        // Strips fractional seconds, turns Z into +00:00, then drops the offset's colon:
        // "10:00:00.123+01:00" becomes "10:00:00+0100", which Z in the pattern accepts.
        s = s.replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+00:00").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        // A fresh format per call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        // The pattern requires an offset, so a string with neither Z nor an offset fails to parse
        // and gives null.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }
}

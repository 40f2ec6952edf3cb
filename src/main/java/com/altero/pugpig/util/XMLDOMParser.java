package com.altero.pugpig.util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * An XML document queried with XPath. A parser whose data wasn't XML answers every query with
 * null.
 */
public class XMLDOMParser {
	private Document document;
	/**
	 * One XPath per parser. XPath objects aren't thread-safe, so a parser shouldn't be used from
	 * several threads at once.
	 */
	private final XPath xpath = XPathFactory.newInstance().newXPath();

	public XMLDOMParser() {
	}

	public Object initWithData(byte[] data) {
		try {
			// The default factory isn't namespace-aware, so queries match plain element names.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
		} catch (Exception e) {
			Helper.Log("XMLDOMParser: could not parse: %s", e);
			document = null;
		}
		// Returns this so creating and parsing can be chained.
		return this;
	}

	/** The text of the first node the query selects, or null when it selects none. */
	public String stringFromQuery(String query) {
		if (document == null)
			return null;
		try {
			Node node = (Node)xpath.evaluate(query, document, XPathConstants.NODE);
			return (node == null) ? null : node.getTextContent();
		} catch (XPathExpressionException e) {
			Helper.Log("XMLDOMParser: bad query %s: %s", query, e);
			return null;
		}
	}

	/**
	 * For each node the query selects, its text keyed by the result of keyQuery evaluated on that
	 * node (for example "@name").
	 */
	public Dictionary dictionaryFromQuery(String query, String keyQuery) {
		Dictionary result = new Dictionary();
		if (document == null)
			return result;
		try {
			NodeList nodes = (NodeList)xpath.evaluate(query, document, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				// Evaluated relative to the node. An empty result, such as a missing attribute,
				// skips the node.
				String key = xpath.evaluate(keyQuery, node);
				if (key != null && key.length() > 0)
					result.setObject(node.getTextContent(), key);
			}
		} catch (XPathExpressionException e) {
			Helper.Log("XMLDOMParser: bad query %s: %s", query, e);
		}
		return result;
	}
}

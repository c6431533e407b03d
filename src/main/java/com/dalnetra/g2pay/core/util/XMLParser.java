/*
 * Parses an XML string and flattens the direct child elements of the root element into a map from
 * element name to text.
 */
package com.dalnetra.g2pay.core.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * API返回的xml转map
 */
public class XMLParser {
    /**
     * 根节点下每个子节点的名称对应其文本
     */
    public static Map<String, Object> getMapFromXML(String xmlString) throws ParserConfigurationException, IOException, SAXException {
        // The string is encoded as UTF-8 bytes for the parser, and a null string throws
        // NullPointerException.
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement().getChildNodes();
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Whitespace text nodes between elements are skipped, so only element children become
            // entries.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                // getTextContent joins all descendant text, so a nested element collapses to one
                // string, and a repeated name keeps its last value.
                map.put(node.getNodeName(), node.getTextContent());
            }
        }
        return map;
    }
}

// Stand-in for the host platform: small DOM helpers on the JDK's XML parser and transformer.
package com.cydevia.core.util.xml;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class DOMHelper {
    private DOMHelper() {
    }

    public static Document parseDocument(InputStream in, String encoding) throws Exception {
        try (InputStream content = in) {
            InputSource source = new InputSource(content);
            source.setEncoding(encoding);
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
        }
    }

    public static void writeDocument(Document doc, OutputStream out) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.transform(new DOMSource(doc), new StreamResult(out));
    }

    /** The attribute's value, or null when the element has no such attribute. */
    @Nullable
    public static String getAttributeValue(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /** Attribute names to values, in document order. */
    public static Map<String, String> getAttributes(Element element) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            result.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        return result;
    }

    /** The direct child elements with the tag. */
    public static List<Element> getContainedElements(Element parent, String tagName) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && tagName.equals(((Element) node).getTagName())) {
                result.add((Element) node);
            }
        }
        return result;
    }
}

package com.deltaxml.dita;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Stand-in for DeltaXML's DITA topic compare: a small working replacement written from the
 * project's calls, not the vendor's code. It uses the JDK alone.
 * <p>
 * compare writes topic B, marked against topic A element by element. The children of two matched
 * elements are aligned by element name, preferring identical subtrees. An element only in B gets
 * rev="deltaxml-add" status="new". An element only in A is copied into B at its place and gets
 * rev="deltaxml-delete" status="deleted". A matched element whose own text or attributes differ
 * gets rev="deltaxml-changed" status="changed". Only the top element of an added or deleted
 * subtree is marked. Where B's DTD gives an element no rev and status (title, entry, ...), its
 * nearest ancestor that has them is marked changed instead, and an element only in A is then not
 * copied. Attributes the DTD defaults are not written out, and the result keeps B's DOCTYPE (or,
 * when B has none, the topic public and system ids set here), so it is valid against the topic's
 * DTD wherever the deleted elements fit B's content model.
 */
public class DitaTopicCompare {

    private EntityResolver resolver;
    private boolean validate;
    private InvalidCalsTableBehaviour invalidCalsTableBehaviour = InvalidCalsTableBehaviour.PROPAGATE_UP;
    private String topicPublicId;
    private String topicSystemId;
    /** Of B's DTD: the declared element names, and "element@attribute" for each declared attribute. */
    private Set<String> declared = new HashSet<>();

    public DitaTopicCompare() {
    }

    /**
     * Resolver for the DTDs of the inputs; validate makes the inputs be validated against them.
     */
    public void setEntityResolver(EntityResolver resolver, boolean validate) {
        this.resolver = resolver;
        this.validate = validate;
    }

    public void setInvalidCalsTableBehaviour(InvalidCalsTableBehaviour invalidCalsTableBehaviour) {
        this.invalidCalsTableBehaviour = invalidCalsTableBehaviour;
    }

    public void setTopicPublicId(String topicPublicId) {
        this.topicPublicId = topicPublicId;
    }

    public void setTopicSystemId(String topicSystemId) {
        this.topicSystemId = topicSystemId;
    }

    /**
     * Compares topic a with topic b and writes b with the differences marked to result. The ids
     * are the inputs' system ids, for relative DTD references; they may be null.
     */
    public void compare(InputStream a, String aSystemId, InputStream b, String bSystemId, OutputStream result)
            throws IOException, SAXException, ParserConfigurationException, TransformerException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setValidating(validate);
        DocumentBuilder builder = dbf.newDocumentBuilder();
        builder.setEntityResolver(resolver);
        builder.setErrorHandler(new DefaultHandler2() {
            @Override
            public void error(SAXParseException e) throws SAXException {
                throw e;
            }
        });
        Document docA = builder.parse(source(a, aSystemId));
        byte[] bytesB = b.readAllBytes();
        Document docB = builder.parse(source(new ByteArrayInputStream(bytesB), bSystemId));

        // The DOM does not tell which attributes the DTD declares, so B is read once more for them.
        declared.clear();
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        XMLReader reader = spf.newSAXParser().getXMLReader();
        reader.setEntityResolver(resolver);
        reader.setProperty("http://xml.org/sax/properties/declaration-handler", new DefaultHandler2() {
            @Override
            public void elementDecl(String name, String model) {
                declared.add(name);
            }

            @Override
            public void attributeDecl(String element, String name, String type, String mode, String value) {
                declared.add(element + "@" + name);
            }
        });
        reader.parse(source(new ByteArrayInputStream(bytesB), bSystemId));

        compareElements(docA.getDocumentElement(), docB.getDocumentElement());

        // Importing into a document without a DTD drops the attributes the DTD defaulted.
        Document out = builder.newDocument();
        out.appendChild(out.importNode(docB.getDocumentElement(), true));
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        DocumentType doctype = docB.getDoctype();
        String publicId = doctype != null ? doctype.getPublicId() : topicPublicId;
        String systemId = doctype != null ? doctype.getSystemId() : topicSystemId;
        if (systemId != null) {
            if (publicId != null) {
                t.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, publicId);
            }
            t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, systemId);
        }
        t.transform(new DOMSource(out), new StreamResult(result));
    }

    private static InputSource source(InputStream in, String systemId) {
        InputSource s = new InputSource(in);
        s.setSystemId(systemId);
        return s;
    }

    /**
     * Marks b against the matched element a, then aligns their child elements: a longest common
     * subsequence by element name, where an identical pair weighs 2 and a same-named pair 1.
     */
    private void compareElements(Element a, Element b) {
        if (!own(a).equals(own(b))) {
            mark(b, "deltaxml-changed", "changed");
        }
        List<Element> ca = children(a);
        List<Element> cb = children(b);
        int n = ca.size(), m = cb.size();
        int[][] score = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                score[i][j] = Math.max(score[i + 1][j], score[i][j + 1]);
                if (ca.get(i).getNodeName().equals(cb.get(j).getNodeName())) {
                    score[i][j] = Math.max(score[i][j], weight(ca.get(i), cb.get(j)) + score[i + 1][j + 1]);
                }
            }
        }
        // last: the node of b after which an element only in a is put back.
        Node last = null;
        int i = 0, j = 0;
        while (i < n || j < m) {
            if (i < n && j < m && ca.get(i).getNodeName().equals(cb.get(j).getNodeName())
                    && score[i][j] == weight(ca.get(i), cb.get(j)) + score[i + 1][j + 1]) {
                compareElements(ca.get(i++), cb.get(j));
                last = cb.get(j++);
            } else if (i < n && (j == m || score[i][j] == score[i + 1][j])) {
                if (markable(ca.get(i).getNodeName())) {
                    Element deleted = (Element) b.getOwnerDocument().importNode(ca.get(i), true);
                    b.insertBefore(deleted, last == null ? b.getFirstChild() : last.getNextSibling());
                    mark(deleted, "deltaxml-delete", "deleted");
                    last = deleted;
                } else {
                    mark(b, "deltaxml-changed", "changed");
                }
                i++;
            } else {
                mark(cb.get(j), "deltaxml-add", "new");
                last = cb.get(j++);
            }
        }
    }

    private static int weight(Element a, Element b) {
        return a.isEqualNode(b) ? 2 : 1;
    }

    /**
     * Marks e, or, when the DTD gives e no rev and status, its nearest ancestor that has them, as
     * changed.
     */
    private void mark(Element e, String rev, String status) {
        for (Node n = e; n instanceof Element; n = n.getParentNode(), rev = "deltaxml-changed", status = "changed") {
            if (markable(n.getNodeName())) {
                ((Element) n).setAttribute("rev", rev);
                ((Element) n).setAttribute("status", status);
                return;
            }
        }
    }

    /**
     * An element the DTD does not declare (or a topic without DTD) is taken to allow the marks.
     */
    private boolean markable(String name) {
        return !declared.contains(name) || declared.contains(name + "@rev") && declared.contains(name + "@status");
    }

    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /**
     * The element's own text, whitespace normalised, and the attributes written in it (not the
     * DTD's defaults), sorted.
     */
    private static String own(Element e) {
        StringBuilder text = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        TreeSet<String> attributes = new TreeSet<>();
        NamedNodeMap map = e.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            if (((Attr) map.item(i)).getSpecified()) {
                attributes.add(map.item(i).getNodeName() + "=" + map.item(i).getNodeValue());
            }
        }
        return text.toString().trim().replaceAll("\\s+", " ") + attributes;
    }
}

/*
 * Builds an output filename from an XML document and stores it in an Ant user property. The name
 * starts with the document title, with each character outside ASCII letters and digits replaced by
 * '_', cut to 50 characters. It is optionally followed by '.' and the first id attribute, then '_'
 * and the first xml:lang value, and finally the extension exactly as given. document, property and
 * extension must be set first.
 */
package com.galveto.outputgenerator.antTasks;

import com.galveto.outputgenerator.utils.DocumentBuilderFactory;

import javax.xml.transform.TransformerException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.xerces.dom.DeferredAttrNSImpl;
import org.apache.xerces.dom.DeferredElementNSImpl;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This ant task extracts a filename and stores it in a property
 */
public class PrepareOutputFilename extends Task {
    private String document;
    private String extension;
    private String property;
    private boolean keepid = false;
    /**
     * The language suffix is on unless turned off; the id suffix is off unless turned on.
     */
    private boolean keepLanguage = true;

    public void setDocument(String document) {
        this.document = document;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public void setKeepid(Boolean keepid) {
        this.keepid = keepid;
    }

    public void setKeepLanguage(Boolean keepLanguage) {
        this.keepLanguage = keepLanguage;
    }

    public void execute() {
        if (document == null)
            throw new BuildException("document not set");

        if (property == null)
            throw new BuildException("property not set");

        if (extension == null)
            throw new BuildException("extension not set");

        Document dom;
        String title;
        String language;
        String document_id;

        DocumentBuilderFactory dbf = new DocumentBuilderFactory();

        try {
            dom = dbf.parseFile(document);
            // Defaults used when the matching node is missing or the XPath lookup fails.
            title = "unamed";
            language = null;
            document_id = "no_id";
        } catch (Exception e) {
            throw new BuildException("Invalid XML file, a non xml / text file is present on the hard disk.\n" + e.getMessage());
        }

        try {
            Node xmllang = XPathAPI.selectSingleNode(dom, "//*/@xml:lang");
            // The casts require the parser to return Xerces deferred DOM nodes; the first xml:lang
            // attribute in document order supplies the language, as the first id attribute
            // supplies the id.
            if (xmllang != null && ((DeferredAttrNSImpl) xmllang).getFirstChild() != null)
                language = ((DeferredAttrNSImpl) xmllang).getFirstChild().getNodeValue();
            Node xmlid = XPathAPI.selectSingleNode(dom, "//*/@id");
            if (xmlid != null && ((DeferredAttrNSImpl) xmlid).getFirstChild() != null)
                document_id = ((DeferredAttrNSImpl) xmlid).getFirstChild().getNodeValue();
            // Title source order is the first bookmap mainbooktitle element, else the first topic
            // title element, else the first title attribute; a mainbooktitle with no child keeps
            // 'unamed' and does not fall through to the other sources.
            Node item = XPathAPI.selectSingleNode(dom, "//*[contains(@class, ' bookmap/mainbooktitle ' )]");
            if (item != null) {
                if (((DeferredElementNSImpl) item).getFirstChild() != null)
                    title = ((DeferredElementNSImpl) item).getTextContent();
            } else {
                item = XPathAPI.selectSingleNode(dom, "//*[contains(@class, ' topic/title ' )]");
                if (item != null) {
                    if (((DeferredElementNSImpl) item).getTextContent() != null)
                        title = ((DeferredElementNSImpl) item).getTextContent();
                } else {
                    item = XPathAPI.selectSingleNode(dom, "//@title");
                    if (item != null)
                        title = ((DeferredAttrNSImpl) item).getNodeValue();
                }
            }
        } catch (TransformerException e) {
            // Lookup errors are only printed, so the name is still built from the values found
            // before the failure, or from the defaults.
            e.printStackTrace();
        }

        if (title != null) {
            // replace all non-alPhaNuM characters
            title = title.replaceAll("[^\\p{Alnum}]", "_");
            // Example: title 'My Book: Part 1', id 'b1', language 'en-us', keepid on and extension
            // '.pdf' give 'My_Book__Part_1.b1_en-us.pdf'; the extension is appended as is, so it
            // must carry its own dot.
            int maxlen = title.length() > 50 ? 50 : title.length();
            StringBuffer name = new StringBuffer(title.substring(0, maxlen));
            if (keepid)
                name.append("." + document_id);
            if (keepLanguage && language != null)
                name.append("_" + language);
            name.append(extension);
            // Set as a user property, which Ant lets replace a value already stored under that
            // name.
            getProject().setUserProperty(property, name.toString());
            return;
        }
        throw new BuildException("Unable to retrieve filename from document.");
    }

}

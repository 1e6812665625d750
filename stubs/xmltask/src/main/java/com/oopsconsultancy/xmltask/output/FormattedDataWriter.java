package com.oopsconsultancy.xmltask.output;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.BitSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Stand-in for xmltask's FormattedDataWriter: a small working replacement written from the
 * project's calls (DitaOutputter), not the vendor's code.
 * <p>
 * A SAX ContentHandler and LexicalHandler that writes the events it receives as indented XML:
 * each element starts on its own line, indented by the indent step per level. An element holding
 * text keeps its content as it is, on its line. Whitespace-only text that holds a line break
 * counts as formatting and is dropped. The DOCTYPE is written from startDTD; comments of the DTD
 * are not. Output goes to the writer given to setOutput, else to System.out.
 */
public class FormattedDataWriter extends DefaultHandler2 {

    private Writer out = new OutputStreamWriter(System.out);
    private int indentStep = 0;
    private int depth = 0;
    /** Start tag written without its closing ">" yet, so an empty element can end in "/>". */
    private boolean open = false;
    private boolean inDTD = false;
    private StringBuilder text = new StringBuilder();
    private StringBuilder prefixes = new StringBuilder();
    /** Per depth: the element holds text (its content is not indented). */
    private BitSet mixed = new BitSet();
    /** Per depth: the element holds child elements, comments or processing instructions. */
    private BitSet children = new BitSet();

    public void setOutput(Writer out) {
        this.out = out;
    }

    public void setIndentStep(int indentStep) {
        this.indentStep = indentStep;
    }

    @Override
    public void startDocument() throws SAXException {
        write("<?xml version=\"1.0\"?>");
    }

    @Override
    public void endDocument() throws SAXException {
        write("\n");
        try {
            out.flush();
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    @Override
    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        write("\n<!DOCTYPE " + name + (publicId != null ? " PUBLIC \"" + publicId + "\"" : systemId != null ? " SYSTEM" : "")
                + (systemId != null ? " \"" + systemId + "\"" : "") + ">");
        inDTD = true;
    }

    @Override
    public void endDTD() {
        inDTD = false;
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
        prefixes.append(prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix).append('\u0000').append(uri).append('\u0000');
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        node();
        StringBuilder tag = new StringBuilder("<").append(qName);
        for (int i = 0; i < atts.getLength(); i++) {
            tag.append(' ').append(atts.getQName(i)).append("=\"").append(attribute(atts.getValue(i))).append('"');
        }
        // Namespace declarations the parser reported apart from the attributes.
        String[] p = prefixes.toString().split("\u0000");
        for (int i = 0; i + 1 < p.length; i += 2) {
            if (atts.getIndex(p[i]) < 0) {
                tag.append(' ').append(p[i]).append("=\"").append(attribute(p[i + 1])).append('"');
            }
        }
        prefixes.setLength(0);
        write(tag.toString());
        open = true;
        depth++;
        mixed.clear(depth);
        children.clear(depth);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        flushText();
        if (open) {
            write("/>");
            open = false;
        } else {
            if (!mixed.get(depth) && children.get(depth)) {
                indent(depth - 1);
            }
            write("</" + qName + ">");
        }
        depth--;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void comment(char[] ch, int start, int length) throws SAXException {
        if (!inDTD) {
            node();
            write("<!--" + new String(ch, start, length) + "-->");
        }
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        node();
        write("<?" + target + (data.isEmpty() ? "" : " " + data) + "?>");
    }

    /**
     * Starts a child node of the current element: pending text first, then a new indented line
     * unless the element holds text.
     */
    private void node() throws SAXException {
        flushText();
        closeStart();
        children.set(depth);
        if (!mixed.get(depth)) {
            indent(depth);
        }
    }

    private void flushText() throws SAXException {
        String s = text.toString();
        text.setLength(0);
        if (s.isEmpty() || (!mixed.get(depth) && s.trim().isEmpty() && s.indexOf('\n') >= 0)) {
            return;
        }
        closeStart();
        mixed.set(depth);
        write(escape(s));
    }

    private void closeStart() throws SAXException {
        if (open) {
            write(">");
            open = false;
        }
    }

    private void indent(int level) throws SAXException {
        write("\n" + " ".repeat(level * indentStep));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String attribute(String s) {
        return escape(s).replace("\"", "&quot;");
    }

    private void write(String s) throws SAXException {
        try {
            out.write(s);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }
}

/*
 * Reads one merged XML file and writes every top-level index term found inside an identified topic
 * into a single file of terms. execute parses the input and selects the outermost index terms.
 * Each one is wrapped in an IndexTerm that recursively collects its nested terms, then added to an
 * IndexTermSet. That set folds terms whose keys match, ignoring case, into one entry carrying the
 * union of their topic ids. The set is then serialised by asXML under one root element, and both
 * file attributes must be set before execute runs.
 */
package com.galveto.outputgenerator.antTasks;

import com.galveto.outputgenerator.utils.DocumentBuilderFactory;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.xerces.util.DOMUtil;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This ant task extracts indexterms from a single merged file and creates one indistinct indexterm file
 */
public class ExtractIndexTermTask extends Task {
    private static Logger logger = Logger.getLogger(ExtractIndexTermTask.class);

    /**
     * Output path for the collected terms; execute fails while it is still null.
     */
    private String indextermfile = null;
    /**
     * Path of the merged XML input, required in the same way as the output path.
     */
    private String mergefile = null;

    public void setIndextermfile(String indextermfile) {
        this.indextermfile = indextermfile;
    }

    public void setMergefile(String mergefile) {
        this.mergefile = mergefile;
    }

    public void execute() {
        logger.debug("Executing Extract Index Term task.");

        if (indextermfile == null)
            throw new BuildException("indextermfile not set");

        if (mergefile == null)
            throw new BuildException("mergefile not set");

        logger.debug("Received indextermfile [" + indextermfile + "]");
        logger.debug("Received mergefile [" + mergefile + "]");

        Document dom;

        DocumentBuilderFactory dbf = new DocumentBuilderFactory(false);

        try {
            dom = dbf.parseFile(mergefile);
        } catch (Exception e) {
            // Any parse failure, whatever its cause, becomes one BuildException carrying the
            // parser's message.
            throw new BuildException("Invalid XML file, a non xml / text file is present on the hard disk.\n" + e.getMessage());
        }

        try {
            // create list of top level indexterms
            IndexTermSet terms = new IndexTermSet();
            // Selects elements whose class contains ' topic/indexterm ' and whose parent is not
            // such an element, so nested terms are reached only through their outermost term's
            // constructor and are never added a second time at top level.
            NodeList nodes = XPathAPI.selectNodeList(dom, "//*[contains(@class,' topic/indexterm ')][not(parent::*[contains(@class,' topic/indexterm ')])]");
            for (int i = 0; i < nodes.getLength(); i++) {
                // getChildText joins only the direct text children, so a term whose own text is
                // blank is dropped together with everything nested in it.
                if (org.apache.xerces.util.DOMUtil.getChildText(nodes.item(i)).trim().length() > 0) {
                    // Each kept term must sit inside a topic element that has an id. The nearest
                    // enclosing topic supplies that id; a term outside any such topic (e.g. in map
                    // metadata) is skipped.
                    Node topicId = XPathAPI.selectSingleNode(nodes.item(i), "ancestor::*[contains(@class, ' topic/topic ')][1]/@id");
                    if (topicId != null)
                        terms.add(new IndexTerm(nodes.item(i), topicId.getNodeValue()));
                }
            }

            // Terms are written in the set's order, which is case-insensitive key order, inside
            // one <indexterms> root. The file has no XML declaration, so it is written in UTF-8.
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(indextermfile), "UTF-8"));
            try {
                out.write("<indexterms>");
                // write all subterms
                for (IndexTerm term : terms)
                    out.write(term.asXML());
                out.write("</indexterms>");
            } finally {
                out.close();
            }
        } catch (TransformerException e) {
            // XPath failures and write errors are rethrown as BuildException so Ant stops the
            // build.
            throw new BuildException(e);
        } catch (IOException e) {
            throw new BuildException(e);
        }
    }

    /**
     * One index term: its trimmed direct text as key, its element name and class kept for output,
     * the ids of every topic it occurs in, and its nested terms, which are themselves merged by
     * key.
     */
    private class IndexTerm implements Comparable {
        private String key = null;
        private String elementName = null;
        private String _class = null;
        private Set<String> topicIds = new HashSet<String>();
        private IndexTermSet subTerms = null;

        public IndexTerm(Node term, String topicId) {
            // The key ignores the text of nested elements, so for a term 'printer' with a child
            // term 'laser' the key is just 'printer'.
            key = DOMUtil.getChildText(term).trim();
            elementName = term.getNodeName();
            _class = ((Element) term).getAttribute("class");
            topicIds.add(topicId);
            subTerms = new IndexTermSet();
            try {
                // recursively add all subterms
                NodeList nodes = XPathAPI.selectNodeList(term, "*[contains(@class,' topic/indexterm ') or contains(@class,' topic/index-base ')]");
                for (int i = 0; i < nodes.getLength(); i++)
                    subTerms.add(new IndexTerm(nodes.item(i), topicId));
            } catch (TransformerException e) {
                // ignore
            }
        }

        public String getKey() {
            return key;
        }

        public Set<IndexTerm> getSubTerms() {
            return subTerms;
        }

        public void addTopicId(String topicId) {
            topicIds.add(topicId);
        }

        public Set<String> getTopicIds() {
            return topicIds;
        }

        @Override
        public int compareTo(Object o) {
            // Order and equality rest on the lowercased key, so 'Printer' and 'printer' compare as
            // 0 and become one set entry; against any other object this term reports itself as
            // smaller.
            if (o instanceof IndexTerm)
                return key.toLowerCase().compareTo(((IndexTerm)o).getKey().toLowerCase());
            return -1;
        }

        public String asXML() {
            // topicids opens with a space and every id is followed by one, so ids a and b give
            // topicids=' a b ' in HashSet order, not sorted; the key has & and < escaped, and
            // sub-terms are nested in key order.
            StringBuffer sb = new StringBuffer("<" + elementName + " class=\"" + _class + "\" topicids=\" ");
            if (topicIds != null) {
                for (Iterator<String> it = topicIds.iterator(); it.hasNext(); ) {
                    String id = it.next();
                    sb.append(id);
                    sb.append(" ");
                }
            }
            sb.append("\">");
            sb.append(key.replace("&", "&amp;").replace("<", "&lt;"));
            if (subTerms != null)
                for (Iterator<IndexTerm> it = subTerms.iterator(); it.hasNext(); ) {
                    IndexTerm indexTerm = it.next();
                    sb.append(indexTerm.asXML());
                }
            sb.append("</" + elementName + ">");
            return sb.toString();
        }

        @Override
        public String toString() {
            return "IndexTerm{" +
                    "_class='" + _class + '\'' +
                    ", key='" + key + '\'' +
                    ", topicIds='" + topicIds + "," +
                    ", subTerms='" + subTerms + '\'' +
                    '}';
        }
    }

    /**
     * Sortable Set of IndexTerms trying to merge IndexTerms of equal keys.
     */
    private class IndexTermSet extends TreeSet<IndexTerm> {
        public IndexTermSet() {
        }

        /**
         * Scans all entries linearly for one with the same lowercased key. On a match the new term
         * is not stored; its topic ids go to the existing term, and its sub-terms go through the
         * existing sub-term set's own add, so merging repeats at every depth. The first term's key
         * spelling, element name and class win, and true is returned even when merged.
         */
        @Override
        public boolean add(IndexTerm o) {
            boolean found = false;
            for (Iterator<IndexTerm> it = super.iterator(); it.hasNext(); ) {
                IndexTerm term = it.next();
                if (o.compareTo(term) == 0) {
                    // key already in list - add topicids
                    for (String topicId : o.getTopicIds())
                        term.addTopicId(topicId);
                    // merge subterms
                    for (IndexTerm subterm : o.getSubTerms())
                        term.getSubTerms().add(subterm);
                    found = true;
                    break;
                }
            }
            if (!found)
                super.add(o);
            return true;
        }
    }
}

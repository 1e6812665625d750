/*
 * Turns one stored resourcemeta document into a DITA topic and installs that topic as the bundle's
 * master. packageInternal fetches the named document from the docbase and parses its indexed
 * content alongside a fixed topic template. It copies the id, title, short description, resource
 * type and language into the template's table. It then appends one numbered simpletable per
 * resourceitem, building each row with createRow. The topic is serialized as the new master, and
 * the fetched source document is added to the bundle beside it. prePackageInternal only records
 * the document's own path as a reference.
 */
package com.galveto.outputgenerator.packager;

import com.ixia.textmlserver.IxiaDocBaseServices;
import com.ixia.textmlserver.IxiaDocument;
import com.ixia.textmlserver.IxiaDocumentServices;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.exceptions.UnknownDocumentException;
import com.galveto.outputgenerator.model.Bundle;
import com.galveto.outputgenerator.utils.DocumentBuilderFactory;
import com.galveto.utils.remoteprogressmonitor.IProgressMonitor;
import com.galveto.utils.xml.DOMHelper;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds a DITA topic describing a resource from its resourcemeta document.
 */
public class IxiaResourcePackager extends DitaPackager {
    /**
     * The declaration says UTF-16 and the string is encoded with getBytes("UTF-16"), so the
     * declared encoding matches the bytes the parser reads. Each empty stentry is a cell filled
     * later, and it is located by the label text of its preceding sibling. Renaming a label such
     * as "Title" therefore means changing the matching XPath in packageInternal as well.
     */
    private final static String template = "<?xml version=\"1.0\" encoding=\"UTF-16\"?>\n" +
            "<!DOCTYPE topic PUBLIC \"-//IXIA//DTD IXIA DITA Composite//EN\"\n" +
            "                       \"../../system/dtd/client/IxiaDitabase.dtd\">\n" +
            "<topic id=\"\" xml:lang=\"eng\">\n" +
            "    <title></title>\n" +
            "    <titlealts>\n" +
            "        <navtitle/>\n" +
            "        <searchtitle/>\n" +
            "    </titlealts>\n" +
            "    <shortdesc/>\n" +
            "    <prolog>\n" +
            "        <metadata/>\n" +
            "    </prolog>\n" +
            "    <body>\n" +
            "        <section>\n" +
            "            <simpletable>\n" +
            "                <strow>\n" +
            "                    <stentry>Title</stentry>\n" +
            "                    <stentry/>\n" +
            "                </strow>\n" +
            "                <strow>\n" +
            "                    <stentry>Description</stentry>\n" +
            "                    <stentry/>\n" +
            "                </strow>\n" +
            "                <strow>\n" +
            "                    <stentry>Resource Type</stentry>\n" +
            "                    <stentry/>\n" +
            "                </strow>\n" +
            "                <strow>\n" +
            "                    <stentry>Language</stentry>\n" +
            "                    <stentry/>\n" +
            "                </strow>\n" +
            "            </simpletable>\n" +
            "        </section>\n" +
            "    </body>\n" +
            "</topic>";

    /**
     * @see Packager#packageInternal(com.ixia.textmlserver.IxiaDocBaseServices, Bundle, IProgressMonitor)
     */
    protected void packageInternal(IxiaDocBaseServices docbaseService, Bundle bundle, IProgressMonitor monitor) throws SystemException, UnknownDocumentException {
        IxiaDocumentServices documentService = docbaseService.DocumentServices();
        if (monitor != null) {
            // The label joins collection and name directly, which is the same path string used for
            // the lookup below.
            monitor.subTask("Packaging document '" + bundle.getCollection() + bundle.getName() + "'");
        }
        // The path is the collection and name concatenated with nothing between them, so the
        // collection must already end in a separator. Only one path is requested, so results[0] is
        // the only entry examined.
        IxiaDocumentServices.Result[] results = documentService.GetDocuments(new String[]{bundle.getCollection() + bundle.getName()}, 127L);
        // A missing document surfaces as UnknownDocumentException, which Packager._package wraps
        // in a SystemException that names the server, docbase and path.
        if (results[0].error != null) {
            throw new UnknownDocumentException(results[0].error.getMessage());
        }
        IxiaDocument master = IxiaDocument.getInstance();
        // The generated master is placed in the same collection as the source resource.
        master.SetCollection(results[0].document.GetCollection());
        master.SetMimeType("text/xml");


        DocumentBuilderFactory dbf = new DocumentBuilderFactory();

        byte[] bytes = null;
        try {
            // The Java platform always supports UTF-16, so the catch cannot run and bytes is set
            // before it is parsed.
            bytes = template.getBytes("UTF-16");
        } catch (UnsupportedEncodingException e) {
            //won't be called
        }
        Document topic = dbf.parseBytes(new ByteArrayInputStream(bytes));
        // The source is read from its indexed content, not its raw stored content.
        Document resourcemeta = dbf.parseString(results[0].document.GetIndexedContent());
        try {
            //gets the resourcemeta/@id attribute and sets topic/@id attribute
            Node topicIdNode = XPathAPI.selectSingleNode(topic, "/topic/@id");
            Node id = XPathAPI.selectSingleNode(resourcemeta, "/resourcemeta/@id");
            // The suffix is added to the source id, and the master file is named after the result;
            // for example, id "r42" gives topic id "r42.res" and the file "r42.res.xml".
            String topicId = id.getNodeValue()+".res";
            topicIdNode.setNodeValue(topicId);
            //name the master document after the topic id
            master.SetName(topicId+".xml");

            //set topic/body/section/simpletable/strow/stentry.. with required values
            Node titlesibling = XPathAPI.selectSingleNode(topic, "/topic/body/section/simpletable/strow/stentry[text()=\"Title\"]/following-sibling::stentry");
            // The XPath is evaluated twice, once to test that it matches and once to read the
            // value. A missing title gives an empty string, so the cell and the topic title are
            // empty rather than absent. The same text fills both the table cell and /topic/title.
            String title = (XPathAPI.selectSingleNode(resourcemeta, "/resourcemeta/title/text()") != null) ? XPathAPI.selectSingleNode(resourcemeta, "/resourcemeta/title/text()").getNodeValue() : "";
            titlesibling.appendChild(topic.createTextNode(title));
            Node toptitle = XPathAPI.selectSingleNode(topic, "/topic/title");
            toptitle.appendChild(topic.createTextNode(title));

            Node descriptionsibling = XPathAPI.selectSingleNode(topic, "/topic/body/section/simpletable/strow/stentry[text()=\"Description\"]/following-sibling::stentry");
            String description = (XPathAPI.selectSingleNode(resourcemeta, "/resourcemeta/shortdesc/text()")!=null) ? XPathAPI.selectSingleNode(resourcemeta, "/resourcemeta/shortdesc/text()").getNodeValue() : "";
            descriptionsibling.appendChild(topic.createTextNode(description));

            Node resourcetypesibling = XPathAPI.selectSingleNode(topic, "/topic/body/section/simpletable/strow/stentry[text()=\"Resource Type\"]/following-sibling::stentry");
            String resourcetype = (XPathAPI.selectSingleNode(resourcemeta, "/resourcemeta/resourcebody/resourcetype/text()")!=null) ? XPathAPI.selectSingleNode(resourcemeta, "/resourcemeta/resourcebody/resourcetype/text()").getNodeValue() : "";
            resourcetypesibling.appendChild(topic.createTextNode(resourcetype));

            Node languagesibling = XPathAPI.selectSingleNode(topic, "/topic/body/section/simpletable/strow/stentry[text()=\"Language\"]/following-sibling::stentry");
            // Language comes from the xml:lang attribute of the resourcemeta root, and an absent
            // attribute leaves the cell empty.
            String language = (XPathAPI.selectSingleNode(resourcemeta, "/resourcemeta/@xml:lang") != null) ? XPathAPI.selectSingleNode(resourcemeta, "/resourcemeta/@xml:lang").getNodeValue() : "";
            languagesibling.appendChild(topic.createTextNode(language));

            //loop through each resourceitem and add a table for it to the section
            NodeList nl = XPathAPI.selectNodeList(resourcemeta, "//resourceitem");
            // Item tables are appended to the same section as the summary table, so they follow it
            // in order.
            Node section = XPathAPI.selectSingleNode(topic, "/topic/body/section");
            for (int i=0; i<nl.getLength(); i++){
                Node simpletable = topic.createElement("simpletable");

                //append sthead
                Node sthead = topic.createElement("sthead");
                Node stentry = topic.createElement("stentry");
                // The sthead holds only the item's 1-based position; for example, the third
                // resourceitem gets the heading "3".
                Node stvalue = topic.createTextNode(""+(i+1));
                stentry.appendChild(stvalue);
                sthead.appendChild(stentry);
                simpletable.appendChild(sthead);

                //append the rest
                Node item = nl.item(i);
                // The paths start with "./" so they are evaluated relative to the current item,
                // not the whole resourcemeta document.
                simpletable.appendChild(createRow(topic, item, "Item Name", "./itemname/text()"));
                simpletable.appendChild(createRow(topic, item, "Item Mime-Type", "./itemmime-type/text()"));
                simpletable.appendChild(createRow(topic, item, "Item Description", "./resourceitemdesc/text()"));
                section.appendChild(simpletable);
            }
        } catch (TransformerException e) {
            // An XPath evaluation failure is reported as SystemException, with its message kept
            // and null as the second argument.
            throw new SystemException(e.getMessage(), null);
        }
        // The serialized topic becomes the master's content. The source document is added
        // separately, so the bundle carries both the generated topic and the original resource.
        master.AttachContent(IxiaDocument.MakeContent(DOMHelper.asByteArray(topic)));
        bundle.setMaster(master);
        bundle.addDocument(results[0].document);
        if (monitor != null) {
            monitor.worked(1);
        }
    }

    //constructs each row
    private Element createRow(Document document, Node item, String rowname, String rowvaluepath) throws TransformerException {
        // createRow builds a two-cell strow, with the fixed label in the first stentry and the
        // first match of rowvaluepath, evaluated against item, in the second.
        Element strow = document.createElement("strow");

        Element descentry = document.createElement("stentry");
        descentry.appendChild(document.createTextNode(rowname));
        strow.appendChild(descentry);

        Element valueentry = document.createElement("stentry");
        // Only the first match is used. When nothing matches, the value cell is still created with
        // empty text, so every row always has two cells.
        Node valueNode = XPathAPI.selectSingleNode(item, rowvaluepath);
        String value = "";
        if(valueNode != null){
            value = valueNode.getNodeValue();
        }
        valueentry.appendChild(document.createTextNode(value));
        strow.appendChild(valueentry);

        return strow;
    }

    @Override
    protected void prePackageInternal(IxiaDocBaseServices docbaseService, Bundle bundle) throws SystemException, UnknownDocumentException {
        // Recording the source path during pre-packaging lets a later stage see this document
        // before packageInternal runs.
        bundle.addDocumentRef(bundle.getCollection()+bundle.getName());
    }
}

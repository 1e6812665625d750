/*
 * Renames packaged documents after a name read from their own content, rewrites href and conref
 * values that point at the old names, and adds an alias document. process makes three passes, each
 * over the master and then every packaged document: fillFileNames records old name to new name in
 * fileNames and alias id to names in aliases, renameDocument applies the new names, and
 * fixContentLinks rewrites links through extractFileName. All names must be collected before any
 * rename or link fix, because links in one document refer to names of others. Both maps are filled
 * only in the constructor and by fillFileNames and addAliasKey, so a second process call on the
 * same instance keeps the earlier entries.
 */
package com.galveto.outputgenerator.preprocessor;

import com.ixia.textmlserver.IxiaDocument;
import com.galveto.outputgenerator.Document;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.BuildFile;
import com.galveto.outputgenerator.utils.DocumentBuilderFactory;
import com.galveto.utils.remoteprogressmonitor.IProgressMonitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class renames the documents after the predictable name found in their
 * content, fixes the href and conref links accordingly and generates an alias
 * file.
 */
public class FileRenameProcessor extends Preprocessor {

	/** logger from the log4j framework. */
	private static Logger logger = Logger.getLogger(FileRenameProcessor.class);

	/** The locator of the new name of the file to rename from */
	private String xpathNewNameLocator = "//resourceid[@appname='predictable' and @id !='undefined']";
	/**
	 * Matches meta elements by local name, so an XHTML namespace or prefix does not stop the
	 * match.
	 */
	private String htmlXpathNewNameLocator = "//*[local-name()='meta' and ( @name='predictable' and @content!='undefined' )]";

	/** The locator of the new aliases of the file to rename from */
	private String xpathAliasLocator = "//resourceid[@appname='sw_alias']";
	/**
	 * Takes no filter on the value; empty content values are dropped later by addAliasKey.
	 */
	private String htmlXpathAliasLocator = "//*[local-name()='meta' and @name='sw_alias']";

	/** The file names repository */
	private Map<String, String> fileNames;

	/** The aliases repository */
	private Map<String, List<String>> aliases;

	/**
	 * Keys of fileNames are the document names as read before renaming; lookups are case
	 * sensitive.
	 */
	public FileRenameProcessor() {
		this.fileNames = new HashMap<String, String>();
		this.aliases = new HashMap<String, List<String>>();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.galveto.outputgenerator.preprocessor.Preprocessor#init()
	 */
	public void init() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.galveto.outputgenerator.preprocessor.Preprocessor#process(com.
	 * galveto.outputgenerator.Document,
	 * com.galveto.outputgenerator.corba.OutputGeneratorPackage
	 * .BuildFile,
	 * com.galveto.utils.remoteprogressmonitor.IProgressMonitor)
	 */
	protected void process(Document document, BuildFile buildfile, IProgressMonitor monitor) {

		logger.info("Processing FileRenameProcessor ... " + name);
		IxiaDocument masterDocument = document.getIxiaDocument();
		List<IxiaDocument> docs = document.getDocuments();

		// This pass must finish for every document before renaming starts, since renameDocument
		// and the link fixes look up the original names.
		fillFileNames(masterDocument);
		for (IxiaDocument ixiadocument : docs) {
			fillFileNames(ixiadocument);
		}

		logger.info("Renaming documents");

		// Renaming changes GetName, so the extension checks in fixContentLinks see the new names.
		renameDocument(masterDocument);
		for (IxiaDocument ixiadocument : docs) {
			renameDocument(ixiadocument);
		}

		logger.info("Fixing links");

		fixContentLinks(masterDocument);
		for (IxiaDocument ixiadocument : docs) {
			fixContentLinks(ixiadocument);
		}

		// Added after the passes, so the alias document is itself never scanned, renamed or
		// link-fixed.
		createALIFile(document);

		logger.info("Done Processing FileRenameProcessor. " + name);
	}

	/**
	 * Writes one key=value line per alias and document name. Key order follows HashMap iteration
	 * and is not fixed; with no aliases an empty document is still added.
	 */
	private void createALIFile(Document document) {
		IxiaDocument ali = IxiaDocument.getInstance();
		ali.SetCollection("/");
		ali.SetName("generated.ali");
		ali.SetMimeType("text/text");

		StringBuffer buf = new StringBuffer();
		for (String key : this.aliases.keySet()) {
			List<String> values = aliases.get(key);

			for (String value : values) {
				buf.append(key + "=" + value + System.getProperty("line.separator"));
			}
		}
		// Characters not in ISO-8859-1 are written as the charset's replacement byte.
		ali.AttachContent(IxiaDocument.MakeContent(buf.toString().getBytes(Charset.forName("ISO-8859-1"))));
		document.addDocument(ali);

	}

	/**
	 * Names ending in .image or .res are left as they are; any other content is parsed as XML.
	 */
	private void fixContentLinks(IxiaDocument ixiaDocument) {
		String documentName = ixiaDocument.GetName();
		if (documentName.toLowerCase().endsWith(".image") | documentName.toLowerCase().endsWith(".res")) {
			return;
		}

		String format = "xml";

		// The format only chooses the serializer output method; parsing is the same for both.
		if (documentName.toLowerCase().endsWith(".htm") | documentName.toLowerCase().endsWith(".html")) {
			format = "html";
		}

		// Any failure, including content that does not parse, is logged and the document keeps its
		// old content, because AttachContent is the last step.
		try {
			IxiaDocument.Content content = ixiaDocument.GetContent();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			content.SaveTo(baos);

			org.w3c.dom.Document dom = new DocumentBuilderFactory().parseBytes(baos);

			// Selects href attribute nodes on every element, whatever their namespace.
			NodeList nodes = XPathAPI.selectNodeList(dom, "//@href");

			for (int i = 0; i < nodes.getLength(); i++) {

				Node node = nodes.item(i);
				String value = node.getNodeValue();
				String key = extractFileName(value);

				// Unmapped links, such as external URLs or files without a new name, are left
				// unchanged.
				String newHref = this.fileNames.get(key);
				if (newHref != null) {
					// Every occurrence of the key in the value is replaced as plain text. With
					// doc1.xml mapped to new.xml, "doc1.xml#t1" becomes "new.xml#t1".
					newHref = value.replace(key, newHref);
					node.setNodeValue(newHref);
					logger.debug("Renamed link from [" + value + "] to [" + newHref + "] in " + documentName);
				} else {
					logger.debug("Unchanged link [" + value + "] in " + documentName);
				}
			}

			// conref values go through the same extraction, so "doc1.xml#t1/p2" maps on
			// "doc1.xml".
			nodes = XPathAPI.selectNodeList(dom, "//@conref");

			for (int i = 0; i < nodes.getLength(); i++) {

				Node node = nodes.item(i);
				String value = node.getNodeValue();
				String key = extractFileName(value);

				String newHref = this.fileNames.get(key);
				if (newHref != null) {
					newHref = value.replace(key, newHref);
					node.setNodeValue(newHref);
					logger.debug("Renamed link from [" + value + "] to [" + newHref + "] in " + documentName);
				} else {
					logger.debug("Unchanged link [" + value + "] in " + documentName);
				}
			}

			ixiaDocument.AttachContent(IxiaDocument.MakeContent(asByteArray(dom, format)));
		} catch (Exception e) {
			logger.error("Could not create a DOM with content of " + documentName, e);
		}
	}

	/**
	 * Serializes with the encoding the document was parsed with, keeping whitespace and comments.
	 * On an I/O or encoding error the stack trace is printed and whatever bytes were written are
	 * returned, which can be none.
	 */
	public static byte[] asByteArray(org.w3c.dom.Document document, String format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		OutputStreamWriter writer = null;
		try {
			String encoding = document.getInputEncoding();
			writer = new OutputStreamWriter(out, encoding);

			OutputFormat of = new OutputFormat(format, encoding, false);

			of.setPreserveSpace(true);
			of.setOmitComments(false);
			XMLSerializer serializer = new XMLSerializer(writer, of);
			serializer.asDOMSerializer();
			serializer.serialize(document);
			// Closing the writer flushes it; without this, toByteArray could miss buffered output.
			writer.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	/**
	 * Self-check for extractFileName: each case whose result differs prints its name and the
	 * actual result to standard error, so no output means every case passed.
	 */
	public static void main(String[] args) {
		FileRenameProcessor frp = new FileRenameProcessor();
		if (!frp.extractFileName("../onlinehelp.css").equalsIgnoreCase("onlinehelp.css")) {
			System.err.println("Failed CSS");
			System.err.println(frp.extractFileName("onlinehelp.css"));
		}
		if (!frp.extractFileName("doc1292866217905.xml").equalsIgnoreCase("doc1292866217905.xml")) {
			System.err.println("Failed Simple xref");
			System.err.println(frp.extractFileName("doc1292866217905.xml"));
		}
		if (!frp.extractFileName("doc1292866217905_00002.xml").equalsIgnoreCase("doc1292866217905_00002.xml")) {
			System.err.println("Failed localized xref");
			System.err.println(frp.extractFileName("doc1292866217905_00002.xml"));
		}
		if (!frp.extractFileName("doc1292866217905.xml#doc1292866217905").equalsIgnoreCase("doc1292866217905.xml")) {
			System.err.println("Failed Anchor Xref");
			System.err.println(frp.extractFileName("doc1292866217905.xml#doc1292866217905"));
		}
		if (!frp.extractFileName("doc1292866217905_00002.xml#doc1292866217905").equalsIgnoreCase(
				"doc1292866217905_00002.xml")) {
			System.err.println("Failed localized Anchor Xref");
			System.err.println(frp.extractFileName("doc1292866217905_00002.xml#doc1292866217905"));
		}
		if (!frp.extractFileName("javascript:BSSCPopup('doc1292867761489.htm')").equalsIgnoreCase(
				"doc1292867761489.htm")) {
			System.err.println("Failed complex Popup Xref");
			System.err.println(frp.extractFileName("javascript:BSSCPopup('doc1292867761489.htm')"));
		}
		if (!frp.extractFileName("javascript:BSSCPopup('doc1292867761489_00002.htm')").equalsIgnoreCase(
				"doc1292867761489_00002.htm")) {
			System.err.println("Failed localized complex Popup Xref");
			System.err.println(frp.extractFileName("javascript:BSSCPopup('doc1292867761489_00002.htm')"));
		}
		if (!frp.extractFileName("doc1292866217905.xml#doc1292866217905/SOME_WEIRD_ID").equalsIgnoreCase(
				"doc1292866217905.xml")) {
			System.err.println("Failed Conref");
			System.err.println(frp.extractFileName("doc1292866217905.xml#doc1292866217905/SOME_WEIRD_ID"));
		}
		if (!frp.extractFileName("doc1292866217905_00002.xml#doc1292866217905/SOME_WEIRD_ID").equalsIgnoreCase(
				"doc1292866217905_00002.xml")) {
			System.err.println("Failed localized Conref");
			System.err.println(frp.extractFileName("doc1292866217905_00002.xml#doc1292866217905/SOME_WEIRD_ID"));
		}
	}

	/**
	 * Grows a span from the last dot in both directions over letters, digits and underscores and
	 * returns it. For "javascript:BSSCPopup('doc1.htm')", the span goes left to the quote and
	 * right over "htm", giving "doc1.htm". A hyphen also stops the span, so "my-doc.xml" gives
	 * "doc.xml".
	 */
	private String extractFileName(String link) {
		int startPosition = 0;
		int endPosition = link.length();

		int dotPosition;
		// With no dot the whole link is returned, as start is 0 and end is the length.
		if (link.contains(".")) {
			dotPosition = link.lastIndexOf(".");
			startPosition = dotPosition;
			endPosition = dotPosition;

			boolean found = false;
			while (!found) {
				// we are at the beginning
				if (startPosition == 0) {
					startPosition = 0;
					found = true;
					break;
				}
				// We have a separator.
				if (!Character.isLetterOrDigit(link.charAt(startPosition - 1))) {
					if (link.charAt(startPosition - 1) != '_') {
						found = true;
						break;
					}
				}
				startPosition--;
			}

			found = false;
			while (!found) {
				// we are at the end
				if (endPosition + 1 == link.length()) {
					endPosition = link.length();
					found = true;
					break;
				}
				// we have a separator
				if (!Character.isLetterOrDigit(link.charAt(endPosition + 1))) {
					if (link.charAt(endPosition + 1) != '_') {
						endPosition++;
						found = true;
						break;
					}
				}
				endPosition++;
			}

		}
		return link.substring(startPosition, endPosition);
	}

	/**
	 * Documents with no recorded new name keep their name.
	 */
	private void renameDocument(IxiaDocument ixiaDocument) {

		String documentName = ixiaDocument.GetName();
		String newName = this.fileNames.get(documentName);
		if (newName != null && newName.length() > 0) {
			ixiaDocument.SetName(newName);
		}

	}

	/**
	 * Reads the new name and the alias ids from one document. Only the first node matched by each
	 * name locator is used; if both the DITA and the HTML locator match, the HTML value wins
	 * because it is stored second. A failure part way is logged, and entries stored before it
	 * stay.
	 */
	private void fillFileNames(IxiaDocument ixiaDocument) {
		String documentName = ixiaDocument.GetName();
		try {

			if (documentName.toLowerCase().endsWith(".image") | documentName.toLowerCase().endsWith(".res")) {
				return;
			}

			IxiaDocument.Content content = ixiaDocument.GetContent();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			content.SaveTo(baos);

			org.w3c.dom.Document dom = new DocumentBuilderFactory().parseBytes(baos);

			// Deal with DITA elements
			if (XPathAPI.selectSingleNode(dom, this.xpathNewNameLocator) instanceof Element) {

				// Only an element with a non-empty id is used; a null result fails the instanceof
				// test above.
				Element elem = (Element) XPathAPI.selectSingleNode(dom, this.xpathNewNameLocator);
				String newName = elem.getAttribute("id");
				if (newName.length() > 0) {
					this.fileNames.put(documentName, newName);
				}

			}
			// deal with HTML
			if (XPathAPI.selectSingleNode(dom, this.htmlXpathNewNameLocator) instanceof Element) {

				Element elem = (Element) XPathAPI.selectSingleNode(dom, this.htmlXpathNewNameLocator);
				String newName = elem.getAttribute("content");
				if (newName.length() > 0)
					this.fileNames.put(documentName, newName);

			}

			// Deal with DITA elements
			NodeList aliasNodes = XPathAPI.selectNodeList(dom, this.xpathAliasLocator);

			// Runs after the new name is stored, so addAliasKey already maps this document to its
			// new name.
			for (int i = 0; i < aliasNodes.getLength(); i++) {
				Node aliasNode = aliasNodes.item(i);

				if (aliasNode instanceof Element) {
					Element elem = (Element) aliasNode;

					String key = elem.getAttribute("id");
					addAliasKey(key, documentName);
				}
			}

			// Deal with HTML elements
			NodeList htmlAliasNodes = XPathAPI.selectNodeList(dom, this.htmlXpathAliasLocator);

			for (int i = 0; i < htmlAliasNodes.getLength(); i++) {
				Node htmlAliasNode = htmlAliasNodes.item(i);

				if (htmlAliasNode instanceof Element) {
					Element elem = (Element) htmlAliasNode;

					String key = elem.getAttribute("content");
					addAliasKey(key, documentName);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Could not create a DOM with index content of " + documentName, e);
		}

	}

	private void addAliasKey(String key, String documentName) {
		// Empty alias ids are ignored. The same id on several documents gives several lines in the
		// alias file. A document without a new name keeps its name, so the alias points to that.
		if (key.length() > 0) {
			if (this.aliases.containsKey(key)) {
				List<String> values = this.aliases.get(key);
				values.add(this.fileNames.getOrDefault(documentName, documentName));
				this.aliases.put(key, values);
			} else {
				List<String> values = new ArrayList<String>();
				values.add(this.fileNames.getOrDefault(documentName, documentName));
				this.aliases.put(key, values);

			}
		}
	}
}

package com.galveto.outputgenerator.preprocessor;

import com.ixia.textmlserver.IxiaDocument;
import com.galveto.outputgenerator.Document;
import com.galveto.outputgenerator.configuration.PreprocessorReader;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.BuildFile;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.utils.DocumentBuilderFactory;
import com.galveto.utils.remoteprogressmonitor.IProgressMonitor;
import com.galveto.utils.textml.TextmlPathResolver;
import com.galveto.utils.xml.DOMHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements the preprocessing needed to remove conditional text.
 *
 * XPath compiled from parameters
 */
public class ConditionalTextProcessor extends Preprocessor {

	/** logger from the log4j framework. */
	private static Logger logger = Logger.getLogger(ConditionalTextProcessor.class);

	/** Container used to toggle AND OR */
	private static Map<String, String> oppositeOperators = new HashMap<String, String>(2);

	static {
		// We follow DeMorgan law and do the selection based on the
		// conditions that are FALSE
		oppositeOperators.put("or", "and");
		// The generated XPath selects the elements to remove, which are those whose condition
		// fails, so the configured operator is swapped. Keeping an element when any value matches
		// ("or") means removing it when none match ("not a and not b"). Only lowercase "or" and
		// "and" are keys.
		oppositeOperators.put("and", "or");
	}

	/**
	 * Constructor.
	 *
	 */
	public ConditionalTextProcessor() {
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

		// Each user parameter names one attribute and is filtered on its own pass, so the master
		// is prepared and every document is rescanned once per parameter.
		for (Iterator<PreprocessorReader.UserParameter> iterator = userdefs.iterator(); iterator.hasNext();) {
			PreprocessorReader.UserParameter userdef = iterator.next();

			logger.info("Loading user parameters for " + userdef.getName());

			// load the user selected values if needed
			// we can retrieve the value from the buildfile
			loadUserParameters(userdef, buildfile);

			logger.info("User parameters values |" + userdef.getSelectedValues() + "|");

			// With no selected values, nothing is filtered on this attribute.
			if (userdef.getSelectedValues().length() == 0) {
				continue;
			}

			// Runs of spaces give empty entries, which are skipped below. split drops trailing
			// empty entries and turns an all-space string into an empty array, so whenever the
			// loop runs its last entry is non-empty and the closing ") ]" is always appended.
			String[] values = userdef.getSelectedValues().split(" ");

			if (values.length > 0) {
				StringBuffer xpath = new StringBuffer();
				xpath.append("//*[(");
				for (int i = 0; i < values.length; ++i) {
					if (values[i].length() == 0)
						continue;
					xpath.append("not( contains( concat( \" \", @").append(userdef.getName()).append(", \" \"), \"")
							.append(" ").append(values[i]).append(" ").append("\") )");
					// Each non-last term is followed by the swapped operator. An empty middle
					// entry is skipped without adding one, so operators never double.
					if (i != values.length - 1)
						xpath.append(" ").append(oppositeOperators.get(systemdefs.get("operator").toLowerCase())).append(" ");
					else
						xpath.append(") ]");
				}

				logger.debug("Preparing master " + document.getIxiaDocument().GetName());
				// This must run before removal. Copying the condition from each referenced topic's
				// root onto its topicref lets the map entry be removed together with the topic.
				prepareMaster(document, userdef.getName());

				// remove the node using xpath
				removenodes(xpath, userdef.getName(), document);
			}

		}

	}

	/**
	 * Loads the user selected values from the build file properties, if any.
	 * 
	 * @param userdef
	 *            UserParameter
	 * @param buildfile
	 *            BuildFile
	 */
	private void loadUserParameters(PreprocessorReader.UserParameter userdef, BuildFile buildfile) {
		// Values from the build file replace the configured ones only when it has a property named
		// after the attribute; otherwise the configured values stay.
		if (buildfile.properties != null) {
			logger.info("Using buildfile to retrieve values.");
			Properties props = new Properties();
			try {
				ByteArrayInputStream input = new ByteArrayInputStream(buildfile.properties);
				props.load(input);
				String values = (String) props.get(userdef.getName());
				if (values != null) {
					// values are comma separated in the build file
					values = values.replaceAll(", ", " ");
					// Only ", " with a space becomes a separator, so "a,b" stays a single value.
					userdef.setSelectedValues(values);
				}
			} catch (IOException e) {
				// The configured values are kept when the properties cannot be read.
				logger.error("Unable to load property file");
			}
		}
	}

	/**
	 * Prepares the master.
	 * 
	 * @param document
	 *            Document
	 * @param userParameter
	 *            String
	 */
	private void prepareMaster(Document document, String userParameter) {

		IxiaDocument ixiaDocument = document.getIxiaDocument();

		// continue if document is null || return
		if (ixiaDocument.GetContent() == null)
			return;

		org.w3c.dom.Document master = null;
		ByteArrayOutputStream baos = null;
		DocumentBuilderFactory dbf = new DocumentBuilderFactory();

		// copy the condition attribute from the root of each referenced
		// document onto its topicref.

		if (ixiaDocument.GetMimeType().equalsIgnoreCase("text/xml")) {

			try {
				baos = new ByteArrayOutputStream();
				ixiaDocument.GetContent().SaveTo(baos);
				master = dbf.parseBytes(baos);

				// Only a DITA map root is changed; any other master keeps its content untouched.
				if (XPathAPI.eval(master, "boolean(/*[contains(@class,'- map/map ')])").bool()) {

					// Get all the nodes that are in the ditamap.
					NodeList list = XPathAPI.selectNodeList(master, "//*[contains(@class,'- map/topicref ')][@href]");

					// loop through the nodes that have the attribute
					for (int i = 0; i < list.getLength(); i++) {
						Node node = list.item(i);
						Node attr = node.getAttributes().getNamedItem("href");

						// The first token is resolved against the master's collection, and the
						// second is the document name to look up.
						String link = dbf.normalizeRef(attr.getNodeValue());
						String[] tokens = TextmlPathResolver.tokenizePath(link);

						String absolutepath = TextmlPathResolver.resolveTextmlPath(ixiaDocument.GetCollection(),
								tokens[0]);

						logger.info("Processing " + absolutepath + tokens[1]);

						IxiaDocument linked = getDocument(document.getDocuments(), absolutepath, tokens[1]);

						if (linked != null) {
							ByteArrayOutputStream content = new ByteArrayOutputStream();
							linked.GetContent().SaveTo(content);

							org.w3c.dom.Document linkedDom;
							try {
								linkedDom = dbf.parseBytes(content);
							} catch (SystemException e) {
								// One linked document that cannot be parsed (e.g. a DITAVAL) is
								// skipped; the other topicrefs still get their condition.
								logger.error("Unable to parse " + absolutepath + tokens[1], e);
								continue;
							}

							// Only the referenced document's root element is read. setNamedItem
							// replaces any attribute of the same name already on the topicref.
							Attr attribute = linkedDom.getDocumentElement().getAttributeNode(userParameter);

							if (attribute != null) {
								// the attribute must be imported into the master before use.
								Node clone = master.importNode(attribute, true);

								node.getAttributes().setNamedItem(clone);
							}
						}
					}

					// The master is written back only on this branch; an exception above leaves
					// its content unchanged.
					ixiaDocument.AttachContent(IxiaDocument.MakeContent(DOMHelper.asByteArray(master)));

				}
			} catch (IOException e) {
				logger.error("Unable to save content to ByteArrayOutputStream", e);
			} catch (SystemException e) {
				logger.error("Unable to parse XML", e);
			} catch (TransformerException e) {
				logger.error("Unable to selectNodeList on master document", e);
			}

		}
	}

	/**
	 * Locates a IxiaDocument within the list packaged with this document.
	 * 
	 * @param ixiaDocuments
	 *            List<IxiaDocument>
	 * @param collection
	 *            String
	 * @param name
	 *            String
	 * @return IxiaDocument
	 */
	private IxiaDocument getDocument(List<IxiaDocument> ixiaDocuments, String collection, String name) {
		// Collection and name are compared case-insensitively, and the first match wins.
		for (IxiaDocument ixiaDocument : ixiaDocuments) {
			if (ixiaDocument.GetCollection().equalsIgnoreCase(collection)
					&& ixiaDocument.GetName().equalsIgnoreCase(name))
				return ixiaDocument;
		}

		// Returning null leaves the topicref's own attribute as it is.
		logger.warn(collection + name + " was not found in the packaged list.");
		return null;
	}

	/**
	 * Removes all nodes selected by the xpath query that have the specified
	 * attribute in its attributes.
	 * 
	 * @param xpath
	 *            StringBuffer
	 * @param condition
	 *            String
	 * @param document
	 *            Document
	 */
	private void removenodes(StringBuffer xpath, String condition, Document document) {

		// The master is filtered first, then every packaged document, each on its own: one that
		// cannot be parsed is logged and skipped, and the others are still filtered.
		List<IxiaDocument> documents = new ArrayList<IxiaDocument>(document.getDocuments());
		documents.add(0, document.getIxiaDocument());

		// Remove conditional content from the master and each document parsed.
		// (e.g. documents linked from the master)
		for (Iterator<IxiaDocument> iterator = documents.iterator(); iterator.hasNext();) {
			IxiaDocument ixiadocument = iterator.next();
			try {
				logger.debug("Removing nodes[" + xpath + "] from " + ixiadocument.GetName());
				remove(xpath.toString(), condition, ixiadocument);
			} catch (IOException e) {
				logger.error("Unable to remove nodes from " + ixiadocument.GetName() + ".", e);
			} catch (SystemException e) {
				logger.error("Unable to remove nodes from " + ixiadocument.GetName() + ".", e);
			}
		}
	}

	/**
	 * Removes the node selected by the xpath query that has the specified
	 * attribute on the selected attribute.
	 * 
	 * @param xpath
	 *            String
	 * @param condition
	 *            String
	 * @param document
	 *            IxiaDocument
	 * @throws IOException
	 * @throws SystemException
	 */
	private void remove(String xpath, String condition, IxiaDocument document) throws IOException, SystemException {
		// continue if document is null || return
		if (document.GetContent() == null)
			return;

		ByteArrayOutputStream baos = null;
		org.w3c.dom.Document dom = null;
		DocumentBuilderFactory dbf = new DocumentBuilderFactory();

		// Content that is not text/xml is left as it is.
		if (document.GetMimeType().equalsIgnoreCase("text/xml")) {
			baos = new ByteArrayOutputStream();
			document.GetContent().SaveTo(baos);

			dom = dbf.parseBytes(baos);

			// An XPath error is logged and the unchanged DOM is still written back.
			try {
				// remove all elements that has the cond attributes
				NodeList nodes = XPathAPI.selectNodeList(dom, xpath);

				// XXX going backward to avoid missing nodes in case one is deleted
				for (int i = nodes.getLength() - 1; i >= 0; i--) {
					logger.trace(nodes.item(i).getLocalName() + " : " + nodes.item(i).getNodeValue());
					// The XPath also selects elements without the attribute, since concat(" ",
					// absent, " ") contains no value. Only elements carrying a non-empty value are
					// removed.
					if (nodes.item(i).getAttributes().getNamedItem(condition) != null
							&& nodes.item(i).getAttributes().getNamedItem(condition).getNodeValue().length() > 0) {
						logger.trace("Removing node " + nodes.item(i).getLocalName() + " : "
								+ nodes.item(i).getAttributes().getNamedItem(condition).getNodeValue());
						nodes.item(i).getParentNode().removeChild(nodes.item(i));
					}
				}
			} catch (TransformerException e) {
				logger.error("Unable to selectNodeList using |" + xpath + "|", e);
			}

			byte[] bytes = DOMHelper.asByteArray(dom);
			// An empty serialization detaches the content rather than attaching zero bytes.
			if (bytes.length != 0)
				document.AttachContent(IxiaDocument.MakeContent(DOMHelper.asByteArray(dom)));
			else
				document.AttachContent(null);
			baos.close();
		}

	}

}

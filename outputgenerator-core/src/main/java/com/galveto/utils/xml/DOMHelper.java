package com.galveto.utils.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Serializes DOM documents and validates them against the DTD of their DOCTYPE.
 */
public class DOMHelper {

	private static Logger logger = Logger.getLogger(DOMHelper.class);

	private final EntityResolver resolver;

	/**
	 * @param resolver resolves the DTDs of the documents to validate (e.g. an XML catalog).
	 */
	public DOMHelper(EntityResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * Serializes a document as it is: DOCTYPE, comments and whitespace kept, no indenting, in the
	 * encoding the document was parsed with (UTF-8 for a document built in memory).
	 * 
	 * @param document the document.
	 * @return the XML bytes, empty if the document cannot be serialized.
	 */
	public static byte[] asByteArray(Document document) {
		return asByteArray(document, null, null, document.getInputEncoding());
	}

	/**
	 * Serializes a document, keeping comments and whitespace, without indenting. The document's
	 * own DOCTYPE is written when it has one; the given ids are used otherwise.
	 * 
	 * @param document the document.
	 * @param publicId the DOCTYPE public id for a document without DOCTYPE, or null.
	 * @param systemId the DOCTYPE system id for a document without DOCTYPE, or null for none.
	 * @param encoding the output encoding, null for UTF-8.
	 * @return the XML bytes, empty if the document cannot be serialized.
	 */
	public static byte[] asByteArray(Document document, String publicId, String systemId, String encoding) {
		if (encoding == null) {
			encoding = "UTF-8";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			OutputStreamWriter writer = new OutputStreamWriter(out, encoding);
			OutputFormat of = new OutputFormat("xml", encoding, false);
			of.setPreserveSpace(true);
			of.setOmitComments(false);
			if (systemId != null) {
				of.setDoctype(publicId, systemId);
			}
			XMLSerializer serializer = new XMLSerializer(writer, of);
			serializer.serialize(document);
			writer.close();
		} catch (IOException e) {
			logger.error("Unable to serialize document", e);
			return new byte[0];
		}
		return out.toByteArray();
	}

	/**
	 * Validates a document against the DTD its DOCTYPE names, resolved through this helper's
	 * resolver. The document is serialized and parsed again with validation.
	 * 
	 * @param document the document.
	 * @return the validation errors (empty for a valid document), each as
	 *         "line:column: message".
	 */
	public List<String> validate(Document document) {
		final List<String> errors = new ArrayList<String>();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(true);
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			if (resolver != null) {
				reader.setEntityResolver(resolver);
			}
			reader.setErrorHandler(new DefaultHandler() {
				@Override
				public void error(SAXParseException e) {
					errors.add(e.getLineNumber() + ":" + e.getColumnNumber() + ": " + e.getMessage());
				}

				@Override
				public void fatalError(SAXParseException e) {
					error(e);
				}
			});
			reader.parse(new InputSource(new ByteArrayInputStream(asByteArray(document))));
		} catch (Exception e) {
			// a fatal error already recorded stops the parse
			if (errors.isEmpty()) {
				errors.add(String.valueOf(e.getMessage()));
			}
		}
		return errors;
	}
}

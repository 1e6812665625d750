package com.galveto.outputgenerator.utils;

import com.galveto.utils.compress.ZipManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SVGutils {

	private static Logger logger = Logger
			.getLogger(SVGutils.class);

	/**
	 * detect if we have an SVG, extract the images it links to
	 * from the zip into the work directory
	 * @param dom
	 * @param formatName
	 * @param workDirectory
	 * @param filename
	 * @param zm
	 * @param baos
	 * @return
	 * @throws TransformerException
	 * @throws IOException
	 */
	public boolean extractSVG(
							  Document dom,
							  String formatName, 
							  String workDirectory, 
							  String filename, 
							  ZipManager zm, 
							  ByteArrayOutputStream baos)
			throws TransformerException, IOException {

		boolean isSVGExtracted = false;

	    // Only an imageinfo for this format with the SVG mime type triggers extraction.
	    Node svgImageInfo = XPathAPI
				.selectSingleNode(
						dom,
						"//*/imageinfo[contains(formatname , "
								+ xpathLiteral(formatName)
								+ ")][contains( mime-type, 'image/svg+xml')]");
	    if(svgImageInfo != null) {
	    	Document svg;
	    	try {
	    		DocumentBuilderFactory dbf = new DocumentBuilderFactory(false);
	    		// The path is plain concatenation, so workDirectory must end with a separator.
	    		svg = dbf.parseFile(workDirectory+filename);
			} catch (Exception e) {
				throw new BuildException("Invalid XML file, a non xml / text file is present on the hard disk.\n" + e.getMessage());
			}
			if (svg != null) {
		    	/* find references to any images in
		    	 * the wrapper, extract any linked images
				 * from the zip into the work directory */
		    	NodeList links = XPathAPI
		        .selectNodeList(svg,
		        		"//*/@*[local-name()='href' and namespace-uri()='http://www.w3.org/1999/xlink']");
		    	for(int i=0; i < links.getLength(); i++) {
		    		String href = links.item(i).getNodeValue();
					// Fragment and data: references point inside the SVG itself and are not
					// extracted.
					if (!href.startsWith("#") && !href.startsWith("data:")) {
						if (isInsideDirectory(workDirectory, href)) {
							// A fresh stream per link, so every extraction reads the zip from its
							// start.
							ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
							zm.uncompress(bais, href , workDirectory, href );
						} else {
							logger.warn("Linked image outside of the work directory not extracted: " + href);
						}
					}
					// Set for any xlink:href seen, including ones that were skipped.
					isSVGExtracted = true;
		    	}

		    	
			} else {
				logger.error("Unable to parse provided SVG " + workDirectory+filename);
			}
	    }
		return isSVGExtracted;
	}

	/**
	 * Tells whether a relative name resolves to a location within the given directory.
	 */
	private static boolean isInsideDirectory(String directory, String name) throws IOException {
		// Absolute names are rejected outright.
		if (new File(name).isAbsolute()) {
			return false;
		}
		// Canonical paths resolve ".." and links. Path.startsWith compares whole name parts, so
		// "../x.png" and "/work2" are both outside "/work".
		File base = new File(directory == null || directory.isEmpty() ? "." : directory).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		return target.toPath().startsWith(base.toPath());
	}

	/**
	 * Quotes a value as an XPath string literal, whatever quotes it contains.
	 */
	private static String xpathLiteral(String value) {
		String text = String.valueOf(value);
		if (text.indexOf('\'') < 0) {
			return "'" + text + "'";
		}
		if (text.indexOf('"') < 0) {
			return "\"" + text + "\"";
		}
		return "concat('" + text.replace("'", "',\"'\",'") + "')";
	}
}

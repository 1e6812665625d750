/*
 * Loads a branding XML resource into a map from brand type to the set of path values listed under
 * that brand, then answers lookups by type. Digester calls addFile for each branding/brand/path
 * text and addBrand with the brand's type attribute. Because a call with parameters fires at the
 * element's end, the paths gathered in pathset are stored under their brand, and pathset is then
 * reset for the next brand.
 */
package com.galveto.outputgenerator.antTasks;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.xml.sax.SAXException;

public class BrandingReader {
	private static Logger logger = Logger.getLogger(BrandingReader.class);

	private Map<String, Set<String>> brands = null;
	private Set<String> pathset = null;

	public BrandingReader(String filename) {
		Digester digester = new Digester();
		digester.push(this);

		// Rules for reading brands and their paths
		digester.addCallMethod("branding/brand", "addBrand", 1,
				new String[] { "java.lang.String" });
		digester.addCallParam("branding/brand", 0, "type");

		digester.addCallMethod("branding/brand/path", "addFile", 1,
				new String[] { "java.lang.String" });
		digester.addCallParam("branding/brand/path", 0);

		try {
			logger.debug("Reading " + filename);
			// The name is resolved as a class resource, relative to this class's package unless it
			// starts with "/".
			digester.parse(this.getClass().getResourceAsStream(filename));

		} catch (IOException e) {
			e.printStackTrace();
			throw new BuildException("Configuration Error : "
					+ e.getMessage());
		} catch (SAXException e) {
			throw new BuildException("Configuration Error : "
					+ e.getMessage());
		}
	}

	public void addBrand(String type) {
		if (brands == null) {
			brands = new HashMap<String, Set<String>>();
		}
		// Types are lower-cased so lookups ignore case. A brand without paths is stored with a
		// null set, and a repeated type replaces the earlier one.
		brands.put(type.toLowerCase(), pathset);
		pathset = null;
	}

	public void addFile(String filename) {
		if (pathset == null) {
			pathset = new HashSet<String>();
		}
		pathset.add(filename);
	}

	public Set<String> getFiles(String type) {
		logger.debug("Brands " + brands);
		// Unknown types and brands without paths both yield a new empty set.
		Set<String> files = (brands == null) ? null : brands.get(type.toLowerCase());
		if (files == null) {
			logger
					.debug("getFiles: Returning empty hashset for given type ["
							+ type + "]");
			return new HashSet<String>();
		}
		return files;

	}
}

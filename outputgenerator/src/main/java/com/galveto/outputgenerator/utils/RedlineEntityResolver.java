package com.galveto.outputgenerator.utils;

import com.galveto.utils.xml.DTDHelper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xerces.util.XMLCatalogResolver;

/**
 * XML Catalog resolver.
 * 
 */
public class RedlineEntityResolver {
	private static final Logger logger = Logger
			.getLogger(RedlineEntityResolver.class);
	/**
	 * Static, so every instance shares it and each setupResolver call replaces it.
	 */
	private static XMLCatalogResolver resolver = null;

	private String catalogsPath = null;

	/**
	 * Constructor.
	 * 
	 * @param catalogsPath
	 *            : XML catalog's file path.
	 */
	public RedlineEntityResolver(String catalogsPath) {
		if (null == catalogsPath) {
			throw new IllegalArgumentException(
					"Catalogs path can't be null.");
		}
		this.catalogsPath = catalogsPath;
	}

	/**
	 * Loads up a copy of each catalogs located in catalogs folder.
	 * 
	 * @return ArrayList<String>: URIs of the catalog files.
	 * @throws URISyntaxException
	 */
	private ArrayList<String> getCatalogs() throws URISyntaxException {
		ArrayList<String> catalogs = new ArrayList<String>();

		File outputCatalog = new File(catalogsPath);

		// A path that exists but is a file, not a folder, is the one catalog.
		if (outputCatalog.exists()) {
			if (outputCatalog.isDirectory()) {
				// Every file in the folder is loaded as a catalog, whatever its extension.
				for (File catalogFile : outputCatalog.listFiles()) {
					catalogs.add(catalogFile.toURI().toString());
				}
			} else {
				catalogs.add(outputCatalog.toURI().toString());
			}
		} else {
			throw new IllegalArgumentException("Catalogs's file ["
					+ catalogsPath + "] doesn't exist.");
		}
		return catalogs;
	}

	/**
	 * Prepare resolver for use.
	 * 
	 * @return XMLCatalogResolver : resolver
	 */
	public XMLCatalogResolver setupResolver() {
		List<String> catalogs = null;
		try {
			catalogs = getCatalogs();
		} catch (URISyntaxException e) {
			logger.error("Something went wrong while getting dtds: " + e);
			return null;
		}
		// setting resolver with catalogs
		resolver = new XMLCatalogResolver(
				catalogs.toArray(new String[catalogs.size()]), true);
		return resolver;
	}

	/**
	 * Resolve a specific DTD URI for a corresponding PUBLIC and SYSTEM ID.
	 *
	 * @param publicID : Public ID use by resolver to find DTD location.
	 * @param systemID : System ID used by resolver to find DTD location.
	 * @return URI : DTD's URI.
	 */
	public URI resolve(String publicID, String systemID) {

		if (null == publicID) {
			throw new IllegalArgumentException("Public ID can not be null");
		}
		if (null == systemID) {
			throw new IllegalArgumentException("System ID can not be null");
		}

		// A new resolver is built on every call, so the catalogs folder is reread each time.
		XMLCatalogResolver resolver = setupResolver();
		String dtdPath = null;
		try {
			dtdPath = resolver.resolvePublic(publicID, systemID);
			// Values such as "file:/..." are taken as URIs; anything else is treated as a local
			// path.
			if (dtdPath.indexOf(":/") > 0) {
				return new URI(dtdPath);
			} else {
				return new File(dtdPath).toURI();
			}
		} catch (Exception e) {
			logger.error("Something went wrong while getting dtds [PUBLIC "
					+ publicID + " SYSTEM " + systemID + "]" + e);
			return null;
		}
	}
	

	/**
	 *  Helper to get a file DTD Helper 
	 *  
	 * @param publicID : Public ID for the corresponding DTD.
	 * @param systemID : System ID for the corresponding DTD.
	 * @return DTDHelper : DTD corresponding DTDHelper to be use to validate file.
	 */
	public DTDHelper getDTDHelper(String publicID, String systemID) {
		URI dtdURI = resolve(publicID, systemID);
		// An unresolvable DTD surfaces as an exception here. An unreadable DTD gives null instead.
		if(dtdURI == null){
			throw new NullPointerException("URI passed can not be null.");
		}
		try {
			return new DTDHelper(dtdURI);
		} catch (IOException e) {
			logger.error("Error happened while trying to intialize DTDHelper: "+e);
			return null;
		}
	}
}

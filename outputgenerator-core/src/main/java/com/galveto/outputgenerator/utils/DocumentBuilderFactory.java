package com.galveto.outputgenerator.utils;

import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.apache.xerces.util.XMLCatalogResolver;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * utility class to generate a document from a string, a stream or a file.
 * 
 */
public class DocumentBuilderFactory {
	
	private static Logger logger = Logger.getLogger(DocumentBuilderFactory.class);
	
	/**
	 * Defaults: validating and namespace-aware, entity references not expanded, element-content
	 * whitespace kept.
	 */
	private boolean validating = true;
	private boolean namespaceAware = true;
	private boolean ignoreContentWhitespace = false;
	private boolean expandEntities = false;
	private static final String XML_FILE_EXTENSION = ".xml";
	private static final String SVN_FILE_EXTENSION = ".svn";
    
	/**
	 * Default constructor.
	 */
	public DocumentBuilderFactory(){
	}

	/**
	 * Only validation can be chosen. The other settings keep their defaults.
	 */
	public DocumentBuilderFactory(boolean validating) {
		this.validating = validating;
	}
	
	/**
	 * Builds a new builder for every parse and rereads the catalog directory each time.
	 */
	private DocumentBuilder setupDocumentBuilder() throws SystemException {
		//instantiate the document factory's configuration
    	javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
    	factory.setIgnoringElementContentWhitespace(ignoreContentWhitespace);
    	factory.setExpandEntityReferences(expandEntities);
    	
    	// validate the files when this document is being created
    	factory.setValidating(validating);
    	factory.setNamespaceAware(namespaceAware);
    	
        DocumentBuilder db;
        
        try {
			// A parser that does not support this feature throws ParserConfigurationException,
			// reported as SystemException.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setXIncludeAware(false);
			db = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new SystemException(e.getMessage(),null);
		}
		
        ArrayList<String> catalogs = new ArrayList<String>();
        // Add the catalog entry and define the entity resolver      
        URL url = this.getClass().getResource("/catalogs");
        // get the file resource
		File dir;
		try {
			// Requires "/catalogs" to be on the classpath as a file-system directory.
			dir = new File(url.toURI().getPath());
			// load schema from local file system
			if (dir.isDirectory()) {
				// Get all the files from a directory
				File[] files = dir.listFiles();
				for (File file : files) {
					// Only ".xml" files are used as catalogs.
					if (file.getName().endsWith(XML_FILE_EXTENSION))
					{
						catalogs.add(new File(file.getAbsolutePath()).toURI().toString());
					}
					
				}   
			}
			
			//Check the full validation of the folder containing catalog
			if(!validateCatalog(dir)){
				logger.error("No catalog found");
			}
			
			/**
			 * The XMLCatalogResolver implements the EntityResolver interface. It provides 
			 * an implementation of catalog based entity resolution suitable for use with
			 * org.xml.sax.XMLReader implementations or parsers that support the SAX2 extensions. 
			 * This class manages local catalog files and can also be included
			 * into other catalog based resolvers. */
			XMLCatalogResolver resolver = new XMLCatalogResolver(catalogs.toArray(new String[catalogs.size()]), true);
	        db.setEntityResolver(resolver);
			// With this handler, warnings are logged, while errors and fatal errors abort the
			// parse.
			db.setErrorHandler(new DocumentBuilderFactory.DFErrorHandler());
		} 
		catch (URISyntaxException e) {
			// On URISyntaxException the builder is returned without entity resolver or error
			// handler.
			e.printStackTrace();
		}
		return db;
	}
	
	private boolean validateCatalog(File catalogDir) {
		boolean isExist = false;
		/* Returns true if the file denoted by this abstract pathname exists and 
		 * false otherwise.So this code segment check that the file exists(we are passing from the calling method).
		*/  
		if(catalogDir.exists() && catalogDir.isDirectory()){
			
			for(File file : catalogDir.listFiles()){
				String filename = file.getName();
				
				//Check the catalog folder only contains xml file(such as catalog.xml ) not svn folder(.svn)
				if(!filename.endsWith(SVN_FILE_EXTENSION) && filename.endsWith(XML_FILE_EXTENSION) ){
					// True as soon as one ".xml" file is found.
					isExist = true;
					break;
				}
			}
		}
		return isExist;
		
	}
	
    public XMLCatalogResolver getEntityResolver() {
    	ArrayList<String> catalogs = new ArrayList<String>();
    	XMLCatalogResolver resolver = null;
    	
	    // Add the catalog entry and define the entity resolver
    	URL url = this.getClass().getResource("/catalogs");
        
        try {
        	// get the file resource
			File dir = new File(url.toURI().getPath());
	    
			// load schema from local file system
			if (dir.isDirectory()) {
				// Get all the files from a directory			
				File[] files = dir.listFiles();
				// Unlike setupDocumentBuilder, every file in the directory is passed as a catalog,
				// whatever its extension.
				for (int i=0; i<files.length; i++) {
					catalogs.add(new File(files[i].getAbsolutePath()).toURI().toString());
				}
			}
			
			resolver = new XMLCatalogResolver(catalogs.toArray(new String[catalogs.size()]), true);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
    	// Null when the catalog URI cannot be built.
    	return resolver;
    }
    
    /**
     * Initialize and return a default document from a string
     * @param content source of document
     * @return a document
     * @throws SystemException if  the document is empty or invalid based on the DTD referenced by the DOCTYPE of the document.
     */
	public Document parseString(String content) throws SystemException {
		try {
			DocumentBuilder db = setupDocumentBuilder();
			// Parse and I/O failures are both reported as SystemException with the same message
			// prefix.
			return db.parse(new InputSource(new StringReader(content)));
		} catch (SAXException e) {
			throw new SystemException("Invalid XML file, a non xml / text file is present on the hard disk.\n"
					+ e.getMessage(),null);
		} catch (IOException e) {
			throw new SystemException("Invalid XML file, a non xml / text file is present on the hard disk.\n"
					+ e.getMessage(),null);
		}
	}
	
	/**
     * Initialize and return a default document from an input stream
     * @param bais source of document
     * @return a document
     * @throws SystemException if  the document is empty or invalid based on the DTD referenced by the DOCTYPE of the document.
     */
	public Document parseBytes(ByteArrayInputStream bais) throws SystemException {
		
		try {
			DocumentBuilder db = setupDocumentBuilder();
			return db.parse(bais);
		} catch (SAXException e) {
			throw new SystemException("Invalid XML file, a non xml / text file is present on the hard disk.\n"
					+ e.getMessage(),null);
		} catch (IOException e) {
			throw new SystemException("Invalid XML file, a non xml / text file is present on the hard disk.\n"
					+ e.getMessage(),null);
		}
	}
	
	public Document parseBytes(ByteArrayOutputStream baos) throws SystemException {
		// Copies the buffer's bytes and parses them as a stream.
		return parseBytes(new ByteArrayInputStream(baos.toByteArray()));
	}
	
	/**
	 * Initialize and return a default document from a file
	 * @param filename source of document
	 * @return a document
	 * @throws Exception if  the document is invalid based on the DTD referenced by the DOCTYPE of the document.
	 */
	public Document parseFile(String filename) throws Exception {
		
		try {
			DocumentBuilder db = setupDocumentBuilder();
			return db.parse(new File(filename));
		} catch (Exception e) {
			// Every failure, including a SystemException from setup, is rethrown as a plain
			// Exception.
			throw new Exception("Invalid XML file, a non xml / text file is present on the hard disk.\n"
					+ e.getMessage());
		}
	}
	
	public String normalizeRef(String nodeValue) {
	       // Strips the fragment, e.g. "a.dita#t1/p" becomes "a.dita". A value without '#' is
	       // returned unchanged.
	       if (nodeValue.indexOf("#")==-1)
	            return nodeValue;
	        return  nodeValue.substring(0, nodeValue.indexOf("#"));
	    
	}
	    
	    
	private final class DFErrorHandler implements ErrorHandler {
		/**
		 * Receive notification of a warning.
		 * @param e The warning information encapsulated in a SAX parse exception.
		 * @throws SAXException Any SAX exception, possibly wrapping another exception.
		 * @see org.xml.sax.SAXParseException
		 */
		@Override
		public void warning(SAXParseException e) throws SAXException {
			logger.warn(e.getMessage());
		}

		/**
		 * Receive notification of a recoverable error.
		 * @param exception The error information encapsulated in a SAX parse exception.
		 * @throws SAXException Any SAX exception, possibly wrapping another exception.
		 * @see org.xml.sax.SAXParseException
		 */
		@Override
		public void error(SAXParseException exception) throws SAXException {
			// Rethrown so that recoverable validation errors also stop the parse.
			throw exception;
		}

		/**
		 * Receive notification of a parse error.  Parsing cannot continue.
		 * @param exception The error information encapsulated in a SAX parse exception.
		 * @throws SAXException Any SAX exception, possibly wrapping another exception.
		 * @see org.xml.sax.SAXParseException
		 */
		@Override
		public void fatalError(SAXParseException exception) throws SAXException {
			throw exception;
		}
	}

}

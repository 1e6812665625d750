/*
 * Loads renderer definitions once per process from the classpath resource /renderers.xml and then
 * from /client/renderers.xml, into one map keyed by name. Each renderer element's name, instance
 * and class attributes reach addRenderer when that element ends, and a client entry with an
 * existing name replaces the system one. A failure on the system file becomes a SystemException,
 * while an IOException on the client file is ignored.
 */
package com.galveto.outputgenerator.configuration;

import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Renderer XML file Reader
 *
 */
public class RendererReader {
	private static Logger logger = Logger.getLogger(RendererReader.class);
	
	private Map<String, Renderer> renderers = new HashMap<String, Renderer>();
	
	private final static String FILENAME = "/renderers.xml";
	private static RendererReader _instance = null;
	
	/**
	 * Static Singleton method
	 * @throws SystemException 
	 */
	public static RendererReader getInstance() throws SystemException {
		// If construction throws, _instance stays null, so the next call parses again.
		if ( _instance == null ) {
			_instance = new RendererReader();
		}
		return _instance;
	}
	
	/**
	 * Private constructor
	 * @throws SystemException
	 */
	private RendererReader() throws SystemException {
		try {
			Digester digester = retrieveDigester();
			logger.debug("Reading system configuration "+FILENAME);
			digester.parse(getClass().getResourceAsStream(FILENAME));
			
			try {
				digester = retrieveDigester();
				logger.debug("Reading client configuration "+FILENAME.replaceFirst("/", "/client/"));
				// A SAXException from the client file is not caught here and still fails
				// construction through the outer catch.
				digester.parse(getClass().getResourceAsStream(FILENAME.replaceFirst("/", "/client/")));
			}
			catch (IOException e) {
				//Do nothing
			}	
		}
		catch (IOException e) {
			throw new SystemException("["+FILENAME+"] Configuration Error : "+e.getMessage(), null);
		}
		catch ( SAXException e) {
			throw new SystemException("["+FILENAME+"] Configuration Error : "+e.getMessage(), null);
		}
	}
	
	/**
	 * Digester definition 
	 */
	private Digester retrieveDigester() {
		// Configure the digester
		Digester digester = new Digester();
		digester.push(this);
		// This reader is the root object, so addRenderer is called on it; Digester converts the
		// instance attribute to Integer.
		digester.addCallMethod("renderers/renderer", "addRenderer", 3, new String[] {"java.lang.String", "java.lang.Integer", "java.lang.String"});
		digester.addCallParam("renderers/renderer", 0, "name");
		digester.addCallParam("renderers/renderer", 1, "instance");
		digester.addCallParam("renderers/renderer", 2, "class");
		
		return digester;		
	}
	
	/**
	 * Gets renderers
	 */
	public Map<String, Renderer> getRenderers() {
		return renderers;
	}
	
	/**
	 * Returns a Renderer by its name
	 */
	public Renderer getRenderer(String name) {
		// Gives null when no renderer of that name was loaded.
		return renderers.get(name);
	}
	
	public void addRenderer(String name, Integer instance, String _class) {
		// Put replaces any earlier entry of the same name; the Integer is unboxed to int by the
		// Renderer constructor.
		renderers.put(name, new Renderer(name, instance, _class));
	}
	
	/**
	 * Renderer XML node 
	 *
	 */
	public class Renderer {
		private String name;
		/**
		 * The initial 0 is always overwritten by the constructor.
		 */
		private int instance = 0;
		private String _class;
		
		public Renderer(String name, int instance, String _class) {
			this.name = name;
			this.instance = instance;
			this._class = _class;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public int getInstance() {
			return instance;
		}
		public void setInstance(int instance) {
			this.instance = instance;
		}
		public String get_class() {
			return _class;
		}
		public void set_class(String _class) {
			this._class = _class;
		}
		
	}
}

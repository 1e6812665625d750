/*
 * Adds keydef elements to a root DITA map for each key that the map's content references. execute
 * first walks the root map and its submaps to fill keyMapping from key names to hrefs. It then
 * walks the root map and the files those keys point to, collecting referenced keys into allKeyrefs
 * and removing containerref from maps. Finally it inserts one keydef per collected key at a
 * position found from the map's DTD, and saves the root map. Parsed maps are cached in parseCache,
 * so edits made in the second pass are still present when the root map is rewritten.
 */
package com.galveto.outputgenerator.antTasks;

import com.galveto.outputgenerator.utils.DOMVertex;
import com.galveto.outputgenerator.utils.DTDGraphBuilder;
import com.galveto.outputgenerator.utils.DocumentBuilderFactory;
import com.galveto.outputgenerator.utils.Graph;
import com.galveto.utils.xml.DOMHelper;
import com.galveto.utils.xml.DOMInsertionHelper;
import com.galveto.utils.xml.DTDHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.TransformerException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.LogLevel;
import org.apache.xerces.util.XMLCatalogResolver;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AddKeydefsTask extends Task {
	private static final String CONTENT_FOLDER_PATH = "/content/";
	private static final String KEYREF_ELEMENT_ID_SEPARATOR = "/";
	
	
	
	/**
	 * Key name to href, relative to the root map's folder; filled by loadKeydefs and read by
	 * addReference and setAttribute.
	 */
	private Properties keyMapping = new Properties();
	/**
	 * Keys that are both referenced and defined; each becomes one inserted keydef.
	 */
	private Set<String> allKeyrefs = new HashSet<String>();
	/**
	 * Filled through createKeydefParent and consulted by filterRouteByConfig to prefer a route
	 * whose keydef parent matches one of these names.
	 */
	private List<KeydefParent> keydefParents = new ArrayList<KeydefParent>();

	private com.galveto.outputgenerator.utils.DocumentBuilderFactory builder;
	/**
	 * Canonical path to parsed document; only ditamap files are stored here (see getDocument).
	 */
	private Map<String, Document> parseCache;
	
	
	private String filePath;
	private String xmlCatalog;
	

	private static final String KEYREF = "keyref";
	private static final String CONKEYREF = "conkeyref";

	public void setFile(String file) {		
		this.filePath = file;
	}

	
	public void execute()  {	
		if(null == filePath){
			throw new BuildException("file not set");
		}
		// The catalog-dita.xml file under the outgen.ot.dir project property is later used by
		// getDTDHelper to resolve the map's DTD.
		this.xmlCatalog = getProject().getProperty("outgen.ot.dir");
		if(this.xmlCatalog == null){
			throw new BuildException("outgen.ot.dir not set, cannot get xml catalog file." );
		}
		this.xmlCatalog = this.xmlCatalog+System.getProperty("file.separator")+"catalog-dita.xml";

		log("Starting task to add key definitions, using xml catalog:"+ xmlCatalog);

		File file = new File(filePath);
		
		try {
			log("Anaylizing key defintions ... ");
			builder = new com.galveto.outputgenerator.utils.DocumentBuilderFactory(false);
			parseCache = new HashMap<String, Document>();
			Set<String> processed = new HashSet<String>();
			// Keydefs must be loaded before references are read, because addReference drops any
			// key not already in keyMapping.
			this.loadKeydefs(file, processed);
			if (keyMapping.isEmpty()){
				log("No key definition found, task finished.");
				return;
			}
			// Cleared so the reference pass can revisit files that the keydef pass already marked.
			processed.clear();
			log("Anaylizing key references ... ");
			this.readUsedKeysAndRemoveContainerRef(file, processed);
			if (this.allKeyrefs.isEmpty()){
				log("No key reference found, task finished.");
				return;
			}
		
			log("Adding key definitions ...");
			this.addKeydefsToMap();
			
			log("Adding Key Defintion task completed successfully.");

		} catch (TransformerException te) {			
			// Each failure is only logged, not rethrown, so the build goes on with the map
			// unchanged or partly changed.
			log("Unable to execute XPATH on file [" + file.getName() + "]", te,
					LogLevel.ERR.getLevel());
			
		} catch (IOException e) {
			log("Unable to read from file [" + file.getName() + "]", e,
					LogLevel.ERR.getLevel());
			
		} catch (BuildException be) {
			log("Error parsing XML document.", be, LogLevel.ERR.getLevel());
		} catch (Exception e) {
			log("Error occured when add keydefs to document ["  + file.getName() + "]", e, LogLevel.ERR.getLevel());
			
		}

	}
	
	
	private void saveDocument(File file, Document document)throws FileNotFoundException,
	IOException{
		FileOutputStream saveTo = new FileOutputStream(file);
		saveTo.write(DOMHelper.asByteArray(document));
		saveTo.close();
		log("Save file ["+ file.getName() + "] successfully.");
	}
	
	
	/**
	 * Looks up by canonical path. Only .ditamap results are cached, so later calls for a map
	 * return the same, possibly already edited, DOM, while other files are parsed anew on each
	 * call. Any parse failure becomes a BuildException.
	 */
	private Document getDocument(File file) throws IOException, BuildException{
		String filePath = file.getCanonicalPath();
		Document document = parseCache.get(filePath);
		if (null == document){
			try {
				document = builder.parseFile(filePath);
			} catch (Exception e) {				
				throw new BuildException("Invalid XML file, a non xml / text file is present on the hard disk.\n" + e.getMessage());
			}
			if (file.getName().endsWith(".ditamap")){
				parseCache.put(filePath, document);
			}
		}
		return document;
	}
	
	
	
	/**
	 * Fills keyMapping from this map and every map reachable through project fullpath entries or
	 * ditamap topicrefs. When a key is defined twice, the last map loaded wins. A local href is
	 * stored relative to the root map's folder, where the keydefs are written.
	 */
	private void loadKeydefs(File file, Set<String> processed) throws IOException, TransformerException{	
		log("Loading keydefs from " + file.getName());
		
		// Marked before recursing, so a map that can reach itself is loaded only once.
		processed.add(file.getCanonicalPath());
		
		Document document = this.getDocument(file);
		NodeList keydefNodes = XPathAPI.selectNodeList(document,
				"//*[contains(@class, ' mapgroup-d/keydef ')][@keys][@href]");
		int len = keydefNodes.getLength();
		for(int i=0; i<len; i++){
			Element elem = (Element)keydefNodes.item(i);
			String keys = elem.getAttribute("keys").trim();
			String href = elem.getAttribute("href").trim();
			
			// An href containing a colon is kept as it is. Any other href is rebased from this
			// map's folder to the root map's folder: for root /a/root.ditamap and submap
			// /a/sub/m.ditamap, href ../img/x.image gives img/x.image.
			if (keys.length() > 0 && href.length() > 0){				
				if (!href.contains(":")){
					href = new File(filePath).getAbsoluteFile().getParentFile().toPath().normalize().relativize(
							new File(file.getAbsoluteFile().getParentFile(), href).toPath().normalize()).toString().replace(File.separatorChar, '/');
				}
				// A keys value listing several names maps each of them to the same href.
				String[] aKeys = keys.split(" ");			
				for(String key :aKeys){
					keyMapping.put(key, href);				
				}				
			}	
		}
		
		NodeList projectFiles = XPathAPI.selectNodeList(document,"//*[contains(@class, ' project/fullpath ')]");
		len = projectFiles.getLength();
		String ref;
		for(int i=0; i<len; i++){
			Element elem = (Element)projectFiles.item(i);
			ref = elem.getTextContent().trim();
			if (ref.length() > 0){
				// The fullpath text is taken to start with /content/. That prefix is cut off and
				// the rest is resolved against the folder above this map's folder, so
				// /content/p/d.ditamap becomes p/d.ditamap.
				ref = ref.substring(CONTENT_FOLDER_PATH.length());
				log("Project deliverable ref=" + ref);
				File subMap = new File(file.getParentFile().getParentFile(),
						ref);
				if(!processed.contains(subMap.getCanonicalPath())){					
					this.loadKeydefs(subMap, processed);
				}
			}
		}
		// Only references with format ditamap are followed here; keydefs are excluded because they
		// were handled above.
		NodeList maprefNodes = XPathAPI.selectNodeList(document,
				"//*[contains(@class, ' map/topicref ')][not(contains(@class, ' mapgroup-d/keydef '))][@format='ditamap'][@href]");		
		
		len = maprefNodes.getLength();	
		for(int i=0; i<len; i++){
			Element elem = (Element)maprefNodes.item(i);
			String href = elem.getAttribute("href").trim();			
			if(href.length() > 0) {
				File subMap = new File(file.getParentFile(), href);
				if(!processed.contains(subMap.getCanonicalPath())){					
					this.loadKeydefs(subMap, processed);
				}
				
			}
		}		
	}
	
	
	private void addKeydefsToMap() throws BuildException, IOException, TransformerException, URISyntaxException {

		File file = new File(filePath);
		
		Document document = this.getDocument(file);
		if (document == null) {
				log("Error parsing XML document + [" + file + "].", LogLevel.ERR
						.getLevel());
				return;			
		}
		
		// The DTD graph is searched for routes from the root element down to keydef; the chosen
		// route's XPath gives the insert point.
		DTDHelper dtdHelper = this.getDTDHelper(document);		
		DTDGraphBuilder graphDTDBuilder = new DTDGraphBuilder(dtdHelper, document
				.getFirstChild().getNodeName());
		List<Graph.Route> routes = graphDTDBuilder.pathFinder(document
				.getFirstChild().getNodeName(), "keydef",null);			

		if (routes.isEmpty()) {
			log("Cannot find the insert position for element keydef in file [" + filePath + "].",
					LogLevel.ERR
							.getLevel());
			return;
		}
		Graph.Route route = this.filterRouteByConfig(routes);
		String path = route.getXPath();
		log("Found the insert path [" + path + "].");

		DOMInsertionHelper insertionHelper = new DOMInsertionHelper(dtdHelper);
		Node current= XPathAPI.selectSingleNode(document, path);
		Element element = null;
		
		// If nothing matches the route's XPath, the helper builds the missing path and returns the
		// new element. Otherwise a new keydef is placed just before the matched node.
		if (current == null) {
			element = insertionHelper.insertElementWithXPath(
					document, path);
			if(element == null){
				log(
						"Cannot insert the keyref element.", LogLevel.ERR
								.getLevel());
				return;
			}
		}else{										
			element = document.createElement("keydef");
			current.getParentNode().insertBefore(element , current);
		}
		log("Starting to insert [" + allKeyrefs.size() + "] key defintions to file [" + file.getName() + "].");
		
					
		// execute returns before this call when allKeyrefs is empty, so there is always a first
		// key to fill the element found above. Each further key gets its own keydef inserted
		// before that first one.
		Iterator<String> it = allKeyrefs.iterator();			
		String keyref = it.next();
		setAttribute(element, keyref);		
		
		while(it.hasNext()){
			Element newElement = document.createElement("keydef");
			keyref = it.next();
			setAttribute(newElement, keyref);			
			element.getParentNode().insertBefore(newElement , element);
		}	
		// Only the root map is saved here; keydef hrefs were already rebased to its folder in
		// loadKeydefs.
		this.saveDocument(file, document);
		
	}
	
	/**
	 * href is never null here, because allKeyrefs only holds keys found in keyMapping. Targets
	 * ending in .image also get format image, and each keydef is tagged with xtrc
	 * galveto.drm.remove.
	 */
	private void setAttribute(Element element, String keyref){
		String href = keyMapping.getProperty(keyref);				
		element.setAttribute("keys", keyref);	
		element.setAttribute("href", href);
		if(href.endsWith(".image")){
			element.setAttribute("format", "image");
		}
		element.setAttribute("xtrc", "galveto.drm.remove");	
	}

	/**
	 * The second-to-last vertex of a route's full path is the element that would hold keydef. The
	 * first route whose such element matches a configured KeydefParent name is chosen; otherwise
	 * the first route found is used.
	 */
	private Graph.Route filterRouteByConfig(List<Graph.Route> routes) {
		for(Graph.Route r : routes){
			List<DOMVertex> paths = r.getFullPath();
			KeydefParent kdp = new KeydefParent();			
			kdp.name = paths.get(paths.size()-2).getName();
		
			// contains relies on KeydefParent.equals, which compares both the name and the owning
			// task.
			if(this.keydefParents.contains(kdp)){
				return r;			
			}
		}
				
		return routes.get(0);

	}

	
	/**
	 * Scans a file for keyref and conkeyref values and records the defined keys among them. It
	 * then follows each key's target file the same way, so keys used only inside referenced
	 * content are also collected. .image, .res and missing files are only logged.
	 */
	private void readUsedKeysAndRemoveContainerRef(File file, Set<String> processed) throws IOException,
	TransformerException{			
		log("Retrieving key reference in the file [" + file.getName() + "].");
				
		processed.add(file.getCanonicalPath());

		if (file.getName().endsWith(".image") || file.getName().endsWith(".res")){
			log("The file " + file.getCanonicalPath()
					+ " cannot contain references. Skipping", LogLevel.ERR
					.getLevel());
		}else{
			if (!file.isFile()) {
				log("The file " + file.getCanonicalPath()
						+ " does not exist", LogLevel.ERR
						.getLevel());
			}else{				
				Set<String> references = new HashSet<String>();
				parseUsingStaX(file, references);
				for(String ref : references){
					if(ref == null)	continue;
					// Targets containing a colon are treated as external and are not followed.
					if (ref.contains(":")) {
						log("External reference '" + ref + "' found in "
								+ file.getName(), LogLevel.WARN.getLevel());
					} else {
						// keyMapping hrefs are relative to the root map's folder; the file is the part
						// before any '#'.
						File refFile = new File(new File(filePath).getAbsoluteFile().getParentFile(), ref.replaceFirst("#.*", ""));
						if(!processed.contains(refFile.getCanonicalPath())){
							readUsedKeysAndRemoveContainerRef(refFile, processed);
						}	
					}		
				}	
		
				// In each map visited, the first containerref is removed and the map is saved at
				// once. The cached DOM keeps that removal for the later save of the root map.
				if (file.getName().endsWith(".ditamap")){
					Document document = this.getDocument(file);
					Element containerRef = (Element)XPathAPI.selectSingleNode(document, "//containerref");
					if(containerRef !=null){
						log("Removing the containerref element from file [" + file.getName() + "].");
						containerRef.getParentNode().removeChild(containerRef);
						this.saveDocument(file, document);
					}
				}						
			}
		}
				
	}
		
	/**
	 * Streaming parse, so topics are never built into a DOM. Read and parse errors are logged, and
	 * any references found before the error are kept.
	 */
	private void parseUsingStaX(File file, Set<String> references) {
		XMLEventReader eventReader = null;
		InputStream is =  null;
		try {
			is = new FileInputStream(file);
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
	
			eventReader = inputFactory.createXMLEventReader(is);
			readKeyrefAndConkeyref(eventReader, references);
			
		} catch (XMLStreamException e) {
	        log(e, LogLevel.ERR.getLevel());
		} catch (FileNotFoundException e) {
	        log(e, LogLevel.ERR.getLevel());
		} finally{
			if(eventReader != null){
				try {
					eventReader.close();
				} catch (XMLStreamException e) {
				}
			}
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}
		
	private void readKeyrefAndConkeyref(XMLEventReader eventReader, Set<String> references){
		try {
			while(eventReader.hasNext())
			{
				XMLEvent event = eventReader.nextEvent();
				if (event.isStartElement()){
					StartElement startElement = event.asStartElement();
					Iterator<Attribute> attributes = startElement.getAttributes();
	
					while(attributes.hasNext()
							){
						Attribute attribute = attributes.next();
						String ref = "";
						// QName.toString returns the bare local name only for attributes without a
						// namespace, so a namespaced keyref or conkeyref does not match.
						switch(attribute.getName().toString())
						{
							case AddKeydefsTask.KEYREF:
								ref = getKeys(attribute.getValue(), AddKeydefsTask.KEYREF);
								addReference(ref,references);
								break;
							case AddKeydefsTask.CONKEYREF:
								ref = getKeys(attribute.getValue(), AddKeydefsTask.CONKEYREF);
								addReference(ref,references);
								break;
							default:
								break;
						}
					}
				}
			}
		} catch (XMLStreamException e){
			log("Unable to parse file", LogLevel.ERR.getLevel());
			return;
		}
	}
		
	/**
	 * Only keys present in keyMapping count: the key goes into allKeyrefs, and its href goes into
	 * this file's reference set for the recursive walk.
	 */
	private void addReference(String ref, Set<String> references){
		if ((ref == null) || (ref.length() == 0)){
			return;
		}
		String href = (String) keyMapping.get(ref);
		if (href != null) {
			this.allKeyrefs.add(ref);
			references.add(href);
		} else {
			this.log("Skipping the Key Reference of " + ref + " .");
		}
	}
		
	/**
	 * Strips an element id: conkeyref "k1/p2" gives "k1", and a value without a slash is returned
	 * whole.
	 */
	private String getKeys(String ref, String attrName) {
		String keyref = new String(ref);		
		if(ref.contains(AddKeydefsTask.KEYREF_ELEMENT_ID_SEPARATOR)){
			keyref = ref.substring(0, ref.indexOf(AddKeydefsTask.KEYREF_ELEMENT_ID_SEPARATOR));
		}
		return keyref;
	}
		
	/**
	 * Resolves the map's DOCTYPE public id through the XML catalog. Both the public and the system
	 * id must be present, and an unresolved id is an error. A result with ":/" after its first
	 * character is used as a URI; anything else is treated as a file path.
	 */
	private DTDHelper getDTDHelper(Document document) throws IOException, URISyntaxException {
		XMLCatalogResolver resolver = new XMLCatalogResolver(
				new String[] { new File(this.xmlCatalog).toURI()
						.toString() }); 
		String systemID = document.getDoctype().getSystemId();
		String publicID = document.getDoctype().getPublicId();
		if (publicID == null)
			throw new IllegalArgumentException("Public ID can not be null");
		if (systemID == null)
			throw new IllegalArgumentException("System ID can not be null");
		
		String dtdPath = resolver.resolvePublic(publicID, systemID);
		
		if (dtdPath == null){
			log(
					"Cannot get dtd path for PUBLIC ID [" + publicID + "], please check your catalog setting.", LogLevel.ERR
							.getLevel());
			throw new IllegalArgumentException("No dtd path for PUBLIC ID [" + publicID + "]");
		}

		URI uri = null;
		if (dtdPath.indexOf(":/") > 0) {
			uri = new URI(dtdPath);
		} else {
			uri = new File(dtdPath).toURI();
		}
		
		return new DTDHelper(uri.toURL(), resolver);
	}
		
	/**
	 * Nested configuration element; Ant sets name from the element's name attribute.
	 */
	public class KeydefParent {
		String name;

		public void setName(String n) {

			this.name = n;
		}

		public String getName() {
			return name;
		}

		/**
		 * Hash and equality include the enclosing task, so only parents created by the same task
		 * instance compare equal.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((getOuterType() == null) ? 0 : getOuterType().hashCode());
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			KeydefParent other = (KeydefParent) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			return true;
		}

		private AddKeydefsTask getOuterType() {
			return AddKeydefsTask.this;
		}
	}

	/**
	 * Ant calls this for each nested keydefparent element. The returned object, filled in by Ant,
	 * is already held in keydefParents.
	 */
	public KeydefParent createKeydefParent() {
		KeydefParent keydefParent = new KeydefParent();
		this.keydefParents.add(keydefParent);
		return keydefParent;
	}
	
}

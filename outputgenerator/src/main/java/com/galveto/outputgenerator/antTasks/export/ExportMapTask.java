/*
 * Exports a DITA map and its linked topics to a TextML collection. It logs in, empties the target
 * collection, and queues each file in `dir` as a document. A `MapStructureManager` then builds a
 * tree from the master map. Walking that tree filters and tags each topic's XML by the product,
 * platform and version metadata of its branch, and writes the branch attributes back onto the map
 * references. One `SetDocuments` call then stores everything. The setters must run before
 * `execute`, and the `docs` list is shared by every step, including the tree builder.
 */
package com.galveto.outputgenerator.antTasks.export;

import com.ixia.textmlserver.ClientServices;
import com.ixia.textmlserver.ClientServicesFactory;
import com.ixia.textmlserver.IxiaDocument;
import com.ixia.textmlserver.TextmlserverError;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.utils.DocumentBuilderFactory;
import com.galveto.utils.io.FileSystemHelper;
import com.galveto.utils.textml.Server;
import com.galveto.utils.textml.ServerSecurity;
import com.galveto.utils.textml.Session;
import com.galveto.utils.textml.User;
import com.galveto.utils.xml.DOMHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.tools.ant.Task;
import org.apache.xerces.dom.DeferredAttrNSImpl;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Ant task to Export a map and all of it's linked documents to textml based on the
 * products, platforms, and versions impacted.
 *
 */
public class ExportMapTask extends Task {
	private static Logger logger = Logger.getLogger( ExportMapTask.class );
	
	private String dir;
	private String server;
	private String port;
	
	private boolean secure;
	private String version;
	private String docbase;
	private String collection;
	private String username;
	private String password;
	private String masterMap;
	private String type;
	private String imageformat;

	/**
	 * Counts every topic renamed during one run, so suffixes keep rising across the whole tree
	 * rather than restarting for each map.
	 */
	private int branchCount = 0;
	/**
	 * Root of the tree built by `MapStructureManager`; its title is read while each topic is
	 * processed, so it must be filled before any topic branch is handled.
	 */
	private TreeBranch mapBranch;
	private IxiaDocument masterMapIxiaDocument;
	/**
	 * Every document queued for storage; the same list object is handed to `MapStructureManager`,
	 * which looks up maps in it, and renamed topics are appended to it during step 2.
	 */
	private List<IxiaDocument> docs = new ArrayList<IxiaDocument>();
	
	/**
	 * Matched as a case-insensitive substring of file names, so several files can match; the last
	 * one read wins.
	 */
	public void setMasterMap( String masterMap) {
		this.masterMap = masterMap;
	}

	/**
	 * Only version 4 is accepted; any other value throws, and a non-numeric version throws from
	 * `parseInt` before that.
	 */
	private ClientServices getClientServices( User user, Server serv) 
		throws Exception{
		HashMap<String, String> params = new HashMap<String, String>(1);
		
		switch ( Integer.parseInt(version)) { 
		case 4:
			params.put("instance", "TextmlServer");
			ClientServices cs = ClientServicesFactory.getInstance("CORBA", params);
			// When a port is given the host becomes "host:port", e.g. "srv" with 8080 gives
			// "srv:8080"; this changes the shared `Server` object that the session later receives.
			if( serv.getPort() != 0) {
				serv.setHost( serv.getHost() + ":" + serv.getPort() );
			}
			cs.Login( user.getDomain(), user.getUsername(), user.getPassword() );
			return cs;
		default:
			throw new Exception( "Unsuported Textml version.");
		}
	}
	
	public void execute() {		
		
		logger.debug("Executing ExportMapTask." );
		User user = new User("", "localhost", username, password);		
		
		if( secure ) {
			logger.debug("Using secure connection to server");
		} else {
			logger.debug("Using non-secured connection to server");
		}
		
		// `secure` is a primitive, so an unset attribute means no SSL.
		ServerSecurity security = secure ? ServerSecurity.SSL : ServerSecurity.NONE ;
		Server serv = new Server(server, Integer.parseInt(port), security, Integer.parseInt(version));
		ClientServices cs = null;
		try {
			cs = getClientServices( user, serv);
	    }
		catch (Exception e) {
	    	logger.error(e.getMessage(), e);
	    	return;
	    }
		// The fifth argument is null here; the session is used only for its collection, docbase
		// and document services.
		Session session = new Session( user, serv, docbase, cs, null );
		List<File> files = FileSystemHelper.visitAllFiles( new File( dir ));
		TextmlserverError[] errors = null;
		
		// The collection name drops its map extension, e.g. "guide.ditamap" becomes "guide"; the
		// cut is made at the first occurrence.
		if ( collection.endsWith(".ditamap") ) {
			collection = collection.substring(0, collection.indexOf(".ditamap"));
		}
			
		//CREATE OR GET COLLECTION
		session.getCollectionServices().CreateCollection(collection, 2);
		// The collection is recreated or reused and then emptied, so its contents afterwards are
		// exactly what this run stores.
		String[] documents = session.getCollectionServices().GetCollection(collection).GetDocuments(true, true);
		//clear collection if non empty
		if ( documents.length > 0 ){ 
			errors = session.getDocumentServices().RemoveDocuments(documents);
		}
		// The error array can contain null slots; only the non-null ones are logged.
		if ( errors != null ) {
			for (TextmlserverError err : errors ) {
				if ( err != null ) {
					logger.error(err.getMessage(), err);
				}
			}
		}
			
		try {
		    
		    IxiaDocument tempDoc = null;
		    //STEP 1 : READ FILES FROM DISK
			for( File file : files ) {		
				//Do not load zip or indexedcontent files into Textml
				if( file.getName().endsWith(".zip") || file.getName().endsWith(".indexedcontent") ) {
					continue;
				}
				else {	
					// A new document is made for each file, so each entry in `docs` is distinct
					// even though the variable is reused.
					tempDoc = IxiaDocument.getInstance (); //temp ixiadoc that will be reinitialized for each file
					tempDoc.SetCollection(collection);	
					tempDoc.SetMimeType("text/xml");
					//Set document name and attach content						
					tempDoc.SetName(file.getName());
					tempDoc.AttachContent(IxiaDocument.MakeBinaryContent (file)); 
					
        			//Load the master map		
					if( file.getName().toLowerCase().contains( masterMap.toLowerCase() ) ){						
						// The master map is picked before the image and resource checks, so it is
						// chosen even when those checks later skip that file.
						masterMapIxiaDocument = tempDoc;
			    	}
					//Add indexed content and mimetypes for images and resources
        			if ( ! handleImages(tempDoc, file) )
						continue;
		            if ( ! handleResources(tempDoc, file) )
		                continue;
        			// A file reaches the list only when both helpers return true, so an image or
        			// resource without valid indexed content is left out.
        			docs.add(tempDoc);  
				}			
	 		}	
			
		} catch ( Throwable e ) {
			logger.error(e.getMessage(), e);
			return;
		}			
		
		//STEP 2 : REDUCE & NORMALIZE CONTENT (XML)
		MapStructureManager msm = new MapStructureManager();
		msm.setIxiaDocs(docs);
		
		try {
			// A null branch tells `loadMap` to build a new root; an unmatched master map leaves
			// this argument null and the loader logs and returns false.
			msm.loadMap(masterMapIxiaDocument, null );
			mapBranch = msm.getMapBranch();		
			//update element attributes
			processBranch(mapBranch);
			
			//write new content to textml			
			errors = session.getDocBaseServices( ).DocumentServices().SetDocuments( docs, 7);
			for (TextmlserverError err : errors ) {
				if ( err != null ) {
					logger.error(err.getMessage(), err);
				}
			}								
			
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
			return;
		}	
	}
	
	
	/**
	 * Returns false to skip the file and true otherwise; files not ending in ".res" pass through
	 * unchanged.
	 */
	private boolean handleResources ( IxiaDocument tempDoc, File file ) throws IOException, SystemException, TransformerException {        
        if( file.getName().endsWith(".res")) {
            String line, indexedContent;
            // The sidecar shares the base path, e.g. "a/x.res" pairs with "a/x.indexedcontent".
            File indexcontentfile = new File ( file.getPath().substring(0, file.getPath().lastIndexOf(".res")) + ".indexedcontent");
            if ( ! indexcontentfile.exists()){
                logger.error("No indexed content to add. [" + indexcontentfile.getPath()+ "]");
                return false;
            }
               
            FileInputStream is = new FileInputStream( indexcontentfile );
            
            byte[] bom = new byte[3];
            is.read( bom, 0, 3);
            is.close();
            
            // The first two bytes must be a UTF-16 byte order mark of either endianness (FE FF or
            // FF FE); otherwise the resource is skipped.
            if  (! ( bom[0] == (byte)0xFE  && bom[1] == (byte)0xFF ) && ! ( bom[0] == (byte)0xFF && bom[1] == (byte)0xFE)) {
                logger.error("Invalid index content.\nIndex content was not un UTF-16 format, document not released.");
                return false;
            }
               
            // The sidecar is opened again so that the "UTF-16" decoder sees the byte order mark
            // and picks the byte order from it.
            BufferedReader rdr = new BufferedReader( new InputStreamReader (new FileInputStream(indexcontentfile), "UTF-16"));
            indexedContent = "";
            while ( ( line=rdr.readLine() ) != null ) {
                // Lines are joined with no separator, so line breaks in the indexed content are
                // lost before parsing.
                indexedContent += line;                    
            }
            rdr.close();

            //Add indexed content and mime type to the document
            tempDoc.SetIndexedContent(indexedContent);	
            DocumentBuilderFactory dbf = new DocumentBuilderFactory();
            Document docres = dbf.parseString(indexedContent);

            // Only the first resource item's mime type is used; if there is none, the generic
            // binary type is set.
            Node mimetype = XPathAPI.selectSingleNode(docres,  "//resourceitem[1]/itemmime-type" );
            if (mimetype != null){
                tempDoc.SetMimeType( mimetype.getFirstChild().getNodeValue());
            }
            else
            {
                tempDoc.SetMimeType( "application/octet-stream" );
            }
            tempDoc.AttachContent(IxiaDocument.MakeBinaryContent(file));
        }
		return true;
    }
	
	/**
	 * Same sidecar and UTF-16 check as for resources, applied to ".image" files; other files
	 * return true untouched.
	 */
	private boolean handleImages ( IxiaDocument tempDoc, File file ) throws IOException, SystemException, TransformerException {        
		if( file.getName().endsWith(".image")) {
			String line, indexedContent;
			File indexcontentfile = new File ( file.getPath().substring(0, file.getPath().lastIndexOf(".image")) + ".indexedcontent");
			if ( ! indexcontentfile.exists()){
				logger.error("No indexed content to add. [" + indexcontentfile.getPath()+ "]");
				return false;
            }
			   
			FileInputStream is = new FileInputStream( indexcontentfile );
			
			byte[] bom = new byte[3];
			is.read( bom, 0, 3);
			is.close();
			
			if  (! ( bom[0] == (byte)0xFE  && bom[1] == (byte)0xFF ) && ! ( bom[0] == (byte)0xFF && bom[1] == (byte)0xFE)) {
				logger.error("Invalid index content.\nIndex content was not un UTF-16 format, document not released.");
				return false;
			}
		   
			BufferedReader rdr = new BufferedReader( new InputStreamReader (new FileInputStream(indexcontentfile), "UTF-16"));
			indexedContent = "";
			while ( ( line=rdr.readLine() ) != null ) {
				indexedContent += line;                    
			}
			rdr.close();

			//Add indexed content and mime type to the document
			tempDoc.SetIndexedContent(indexedContent);	
			DocumentBuilderFactory dbf = new DocumentBuilderFactory();
			Document docimage = dbf.parseString(indexedContent);
			
			// The format is resolved only once: the first image's default format name is stored in
			// the field and then used for every later image in the run.
			if (imageformat == null) {
				Node defaultformat = XPathAPI.selectSingleNode(docimage,  "//images/defaultformatname" );
				imageformat = defaultformat.getTextContent();
			}
			
			// The format name is inserted directly into the XPath literal; the mime type of the
			// matching image entry is used, falling back to generic binary.
			Node mimetype = XPathAPI.selectSingleNode(docimage,  "//images/imageinfo[formatname='" + imageformat + "']/mime-type" );
			if (mimetype != null){
				tempDoc.SetMimeType( mimetype.getFirstChild().getNodeValue());
			}
			else
			{
			    tempDoc.SetMimeType( "application/octet-stream" );
			}
		}
		return true;
	}
		
	/**
	 * Increments first and then pads to five digits: the first call gives "00001", call 123 gives
	 * "00123", and from 100000 on there is no padding.
	 */
	private String getBranchCounter() {
		branchCount ++;
		if(branchCount < 10) {
			return "0000" + branchCount;
		} else if(branchCount < 100) {
			return "000" + branchCount;	
		} else if(branchCount < 1000) {
			return "00" + branchCount;
		} else if(branchCount < 10000) {
			return "0" + branchCount;
		} else {
			return "" + branchCount;
		} 				
	}
	
	private void processBranch(TreeBranch branch) throws IOException {
		if( branch.getObjType() == TreeBranch.MAP) {
			processMapBranch(branch);
		} else {
			processDocumentBranch(branch);
		}		
	}
	
	/**
	 * Does nothing when the file named by the branch cannot be read under `dir`, so that branch's
	 * topic is not stored.
	 */
	private void processDocumentBranch(TreeBranch branch) throws IOException {
		String tempName = "";
		File file = new File( dir + File.separator + branch.getName() );
		IxiaDocument tempDoc = null;
		if( file.canRead() ) {						
			tempDoc = IxiaDocument.getInstance();
			tempDoc.SetCollection(this.collection);
			tempDoc.SetMimeType("text/xml");
			
			//rename document to incorporate branch counter			
			tempName = file.getName().substring(0, file.getName().lastIndexOf("."));
			String extension = file.getName().substring(file.getName().lastIndexOf("."));			
			// For example, "install.xml" at counter 3 is stored as "install_00003.xml", so a topic
			// used in several branches becomes several documents.
			tempName = tempName + "_" + getBranchCounter() + extension;
			tempDoc.SetName(tempName);
				
			ByteArrayOutputStream baos = null;
			byte[] bytes = null;
			Document dom = null ;
			DocumentBuilderFactory dbf = new DocumentBuilderFactory();
			String xpath;
			Node node;
							
			try {
				baos = new ByteArrayOutputStream();				
				IxiaDocument.BinaryContent bc = IxiaDocument.MakeBinaryContent(file);
				bc.SaveTo(baos);
				
				dom = dbf.parseBytes(baos); 
				
				//remove elements that do not contain at least of of the products, platforms, or
				//versions 
				if( branch.getPlatforms().size() > 0 ) {
					xpath = "//*[@platform and not(";					
					for( String value : branch.getPlatforms() ){
						xpath += "contains(@platform,'" + value + "') or ";
					}
					xpath = xpath.substring(0, xpath.lastIndexOf(" or"));
					xpath += ")]";
					removeNodes(xpath, dom);
				}
				if( branch.getProducts().size() > 0 ) {
					xpath = "//*[@product and not(";					
					for( String value : branch.getProducts() ){
						xpath += "contains(@product,'" + value + "') or ";
					}
					xpath = xpath.substring(0, xpath.lastIndexOf(" or"));
					xpath += ")]";
					removeNodes(xpath, dom);
				}
				if( branch.getVersions().size() > 0 ) {
					xpath = "//*[@rev and not(";					
					for( String value : branch.getVersions() ){
						xpath += "contains(@rev,'" + value + "') or ";
					}
					xpath = xpath.substring(0, xpath.lastIndexOf(" or"));
					xpath += ")]";
					removeNodes(xpath, dom);
				}
				
				//add metadata to documents
				xpath = "//prolog/metadata";
				node = XPathAPI.selectSingleNode(dom, xpath);		
				// A topic without a prolog metadata section is stored without the map metadata.
				if (node != null) {
					Element mapTitle = dom.createElement("othermeta");
					mapTitle.setAttribute("name", "map_title");
					// The root map's title is used, filled earlier by `addAttributesInBranch` in
					// `processMapBranch`, not the title of the immediate parent.
					mapTitle.setAttribute("content", mapBranch.getTitle());
					node.appendChild(mapTitle);	
							
					for( String value : branch.getProducts() ){
						Element mapProduct = dom.createElement("othermeta");
						mapProduct.setAttribute("name", "map_product");
						mapProduct.setAttribute("content", value);
						node.appendChild(mapProduct);
					}
					for( String value : branch.getVersions() ){
						Element mapVersion = dom.createElement("othermeta");
						mapVersion.setAttribute("name", "map_version");
						mapVersion.setAttribute("content", value);
						node.appendChild(mapVersion);
					}
					for( String value : branch.getPlatforms() ){
						Element mapPlatform = dom.createElement("othermeta");
						mapPlatform.setAttribute("name", "map_platform");
						mapPlatform.setAttribute("content", value);
						node.appendChild(mapPlatform);
					}
				
					// Only the values "kb" and "help", ignoring case, add a search marker; a null
					// `type` throws here.
					if ( type.compareToIgnoreCase("kb") == 0 ){
						Element kb = dom.createElement("othermeta");
						kb.setAttribute("name", "search");
						kb.setAttribute("content", "kb");
						node.appendChild(kb);					
					}
					if ( type.compareToIgnoreCase("help") == 0 ){
						Element kb = dom.createElement("othermeta");
						kb.setAttribute("name", "search");
						kb.setAttribute("content", "help");
						node.appendChild(kb);					
					}
				}
				
				//Replace topics with node id and topic specific paramenters
				for( TreeBranch child : branch.getChildren() ) {
					processBranch(child);
				}						
								
				//Update current dom objects indentification elements
				addAttributesInBranch( branch, dom );
				// Writes onto the reference element in the parent map's DOM, which the parent
				// serializes after all its children return.
				addAttributes( branch);			
			} catch (TransformerException e) {
				logger.error(e.getMessage(), e);
			} catch (SystemException e) {
				logger.error(e.getMessage(), e);
			}
			finally{
				baos.close();
			}
			
			//flatten xml
			bytes = DOMHelper.asByteArray(dom);				
									
			//add document to save list
			if ( bytes.length != 0 ) {					
				// The DOM is serialized a second time here; the length check only guards against
				// empty output.
				tempDoc.AttachContent( IxiaDocument.MakeContent( DOMHelper.asByteArray(dom)) );
				docs.add(tempDoc);	
			}
		}		
	}
	
	/**
	 * The map DOM comes from the tree, while the stored document is found by case-insensitive name
	 * in `docs`; the last match is used.
	 */
	private void processMapBranch(TreeBranch branch) throws IOException {
		IxiaDocument tempDoc = null;		
		
		//find the loaded document for this map
		for ( IxiaDocument doc : docs ) {
			if ( doc.GetName().compareToIgnoreCase(branch.getName()) == 0 ) {
				tempDoc = doc;
			}
		}
		Document dom = branch.getMapDom();
		
		//Update current dom objects indentification elements
		addAttributesInBranch( branch, dom );	
		
		//Replace map topics with node id and topic specific paramenters
		for( TreeBranch child : branch.getChildren() ) {
			processBranch(child);
		}
		addAttributes( branch);			
		
		//add document to save list, unless it is there from step 1
		byte[] bytes = DOMHelper.asByteArray(dom);
		if ( bytes.length != 0 ) {					
			tempDoc.AttachContent( IxiaDocument.MakeContent( DOMHelper.asByteArray(dom)) );
			// A map loaded in step 1 is already in the list, so only its content is replaced and
			// no second entry is added.
			if ( ! docs.contains(tempDoc) )
				docs.add(tempDoc);	
		}
	}
	
	private void addAttributesInBranch( TreeBranch branch, Document dom ) {
		String title = "";
		String id = "";
		String type = "";
		
		try {
			String[] words;
			Node ndaudience;
			String audience;
			// The title comes from the first node found by the union in document order, whether a
			// title attribute or a title element.
			Node node = XPathAPI.selectSingleNode(dom, "/map/@title | /*/title | /dita/*/title | /ixiamap/@title | /atimap/@title");
			title = node.getTextContent();
			// The id is the first id attribute anywhere in the document, not necessarily the
			// root's.
			node = XPathAPI.selectSingleNode(dom, "//@id");
			id = node.getNodeValue();
			
			//Select the dom objects type
			node = XPathAPI.selectSingleNode(dom, "/*[local-name(.) != 'dita' ]");
			type = node.getNodeName();	
			
			ndaudience = XPathAPI.selectSingleNode(dom, "/*/@audience");
			audience = "";
			if ( ndaudience != null )
					audience = ndaudience.getNodeValue();
			
			if (title == null )
				title = "";
			title = title.trim();
			// The title is split on whitespace and double quotes and rejoined with single spaces,
			// e.g. ' My  "Guide"\n' becomes "My Guide".
			words = title.split("[\\s\"\\t\\r\\n]");
			title = "";
			for( String word :  words) {
			    if ( word.length() > 0 )
			        title += word + " ";
			}
			title = title.trim();
			if (type == null )
				type="";
			if (id == null )
				id="";
			
			branch.setAudience ( audience );		
			branch.setTitle( title );
			branch.setType( type );
			branch.setId( id );

		} catch (TransformerException e) {
			logger.error(e.getMessage(), e);
		}
		
	}
	/**
	 * Decorate topic references in maps with the product, platform, version, type, id,
	 * navtitle and audience attributes of their branch.
	 * 
	 */
	private void addAttributes( TreeBranch branch ) {
		
		// The root branch has no reference node and is skipped; for others the node is the href or
		// mapref attribute, so the cast reaches its owning element in the map.
		if( branch.getDomNode() != null) {
			
			((DeferredAttrNSImpl) branch.getDomNode()).getOwnerElement().setAttribute("product", branch.getProductsString());		
			((DeferredAttrNSImpl) branch.getDomNode()).getOwnerElement().setAttribute("platform", branch.getPlatformsString());		
			((DeferredAttrNSImpl) branch.getDomNode()).getOwnerElement().setAttribute("rev", branch.getVersionsString());
			((DeferredAttrNSImpl) branch.getDomNode()).getOwnerElement().setAttribute("type", branch.getType());
			((DeferredAttrNSImpl) branch.getDomNode()).getOwnerElement().setAttribute("id", branch.getId());
			((DeferredAttrNSImpl) branch.getDomNode()).getOwnerElement().setAttribute("navtitle", branch.getTitle());
			// Audience is written only when one was found, so an empty value never overwrites an
			// existing attribute.
			if (branch.getAudience().length() > 0) {
				((DeferredAttrNSImpl) branch.getDomNode()).getOwnerElement().setAttribute("audience", branch.getAudience());
			}
		}		
	}
		
	/**
	 * Remove dom nodes based on xpath statement
	 * 
	 * @param xpath
	 * @param dom
	 * @throws TransformerException
	 */
	private void removeNodes( String xpath, Document dom) throws TransformerException {
		// The node list is gathered fully before removal starts, so each matched element is
		// detached from its current parent, including ones inside an already removed subtree.
		NodeList nodes = XPathAPI.selectNodeList( dom, xpath );
		for ( int i = 0; i < nodes.getLength(); i ++){
			nodes.item(i).getParentNode().removeChild(nodes.item(i));
		}				
	}		
	
	public void setCollection(String collection) {
		this.collection = collection;
	}
	public void setDocbase(String docbase) {
		this.docbase = docbase;
	}
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Parsed with `Integer.parseInt` in `execute`, so the port must be numeric.
	 */
	public void setPort(String port) {
		this.port = port;
	}

	public void setServer(String server) {
		this.server = server;
	}
	public void setSecure(boolean secure) {
		this.secure = secure;
	}
	public void setUsername(String username) {
		this.username = username;
	}

	public void setVersion(String version) {
		this.version = version;
	}
	public void setDir(String dir) {
		this.dir = dir;
	}
	/**
     * @return the type
     */
    public String getType() {
        return type;
    }
    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }
    /**
     * @return the imageformat
     */
    public String getImageformat() {
        return imageformat;
    }
    /**
     * @param imageformat the imageformat to set
     */
    public void setImageformat(String imageformat) {
        this.imageformat = imageformat;
    }
	
}

package com.galveto.outputgenerator.antTasks.export;

import com.ixia.textmlserver.IxiaDocument;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.utils.DocumentBuilderFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class that builds a DOM tree of a map document and any child maps (nested).
 *
 */
public class MapStructureManager {

	private static Logger logger = Logger.getLogger( MapStructureManager.class );
	
	private DocumentBuilderFactory dbf = new DocumentBuilderFactory();
	
    /**
     * Collects every href and mapref value across all maps loaded by this instance.
     */
    private List<String> sDocNameList = new ArrayList<String>();
    private TreeBranch mapBranch;    
    private IxiaDocument masterMapIxiaDocument;    
    private List<IxiaDocument> ixiaDocs;
    /**
     * The maps whose references are being loaded, from the root map down to the current one.
     */
    private List<IxiaDocument> loadingMaps = new ArrayList<IxiaDocument>();
   
    
	public List<IxiaDocument> getIxiaDocs() {
		return ixiaDocs;
	}

	public void setIxiaDocs(List<IxiaDocument> ixiaDocs) {
		this.ixiaDocs = ixiaDocs;
	}

	public TreeBranch getMapBranch() {
		return mapBranch;
	}

	/**
	 * Picks the loaded document whose name contains childMap ignoring case; the last match wins.
	 * With no match loadMap logs an error and the branch keeps no children.
	 */
	private void loadChildMap(String childMap, TreeBranch branch) {

	    //look up ixiadocument for map
	    //cycle through until name matches
	    
	    //recursively call loadMap
		
        if ( masterMapIxiaDocument == null || ixiaDocs == null ){ 
            logger.error("Could not read child map [" + childMap + "]" );
            return;
        }
		
        IxiaDocument ixiaDocument = null;
        
        for (IxiaDocument doc : ixiaDocs ){
            if (doc.GetName().toLowerCase().contains( childMap.toLowerCase() )){
                ixiaDocument = doc;
            }
        }

        
        try {
            loadMap( ixiaDocument, branch);            
        } catch (SystemException e) {
            logger.error(e.getMessage(), e);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        
	}

    public boolean loadMap( IxiaDocument ixiaDocument, TreeBranch branch ) throws IOException, SystemException {
    	//Read the map document content into a dom
        Document document;              
		if ( ixiaDocument != null ) {
	 	    ByteArrayOutputStream  baos = new ByteArrayOutputStream();
	 	    ixiaDocument.GetContent().SaveTo(baos);
	 	    document = dbf.parseBytes(baos);
			NodeList nodes = null;
			// the map references with querries on the nodes in xpath
			try {
				// hrefs inside a reltable are excluded; mapref values are taken wherever they
				// occur.
				nodes = XPathAPI.selectNodeList( document, "//@href[not(ancestor::*[contains(@class, 'map/reltable')])] | //@mapref" );
			}
			catch (TransformerException e) {
				logger.error(e.getMessage(), e);
			}
	
			if ( nodes.getLength() > 0 ) {
				for ( int i = 0; i < nodes.getLength(); i ++ ) {												
					sDocNameList.add( nodes.item(i).getNodeValue() );
				}
			}
	    }
		else {
			logger.error("Invalid Map on Disk.  Validate that map was not deleted.");
			return false;
		}
	        
        NodeList nodeList = document.getChildNodes();
	    //Create root map branch  if one is not already availiable (building submap branch).
	    if ( branch == null  ){
	    	mapBranch = new TreeBranch( ixiaDocument.GetName(),TreeBranch.MAP );
	    	branch = mapBranch;
	    	masterMapIxiaDocument = ixiaDocument;
	    }	//if        
        
	    // Branches created below keep attribute nodes from this DOM, so later attribute edits land
	    // in it.
	    branch.setMapDom(document);
	    // A map that references a map above it, or itself, keeps its DOM, but the references of a
	    // map already being loaded are not followed again.
	    if ( loadingMaps.contains( ixiaDocument ) ) {
	    	logger.error("Map [" + ixiaDocument.GetName() + "] is referenced from within itself; its references are not loaded again.");
	    	return true;
	    }
	    loadingMaps.add( ixiaDocument );
	    for ( int i = 0; i < nodeList.getLength(); i ++ ) {
            loadChildNodes( branch, nodeList.item(i) );
        } //For
	    loadingMaps.remove( ixiaDocument );
            
        return true;

    } //loadMap

    /**
     * Collect the product, platform, and version metadata of a map node into
     * its tree branch.
     * 
     * @param currentTreeBranch
     * @param node
     */
    private void setBranchValues( TreeBranch currentTreeBranch, Node node ) {
    	// Only direct topicmeta children are read; the class tests keep the surrounding spaces so
    	// they match whole class tokens.
    	try {
	    	NodeList productNodes = XPathAPI.selectNodeList( node, "./*[contains( @class, ' map/topicmeta ' )]/*[contains( @class, ' topic/othermeta ' )][@name='product']/@content" );
	    	NodeList platformNodes = XPathAPI.selectNodeList( node, "./*[contains( @class, ' map/topicmeta ' )]/*[contains( @class, ' topic/othermeta ' )][@name='platform']/@content" );
	    	NodeList versionNodes = XPathAPI.selectNodeList( node, "./*[contains( @class, ' map/topicmeta ' )]/*[contains( @class, ' topic/othermeta ' )][@name='version']/@content" );
	    	
	    	for( int i = 0; i < productNodes.getLength(); i ++ ){
	    		currentTreeBranch.addProduct( productNodes.item(i).getNodeValue() );
	    	}
	    	for( int i = 0; i < platformNodes.getLength(); i ++ ){
	    		currentTreeBranch.addPlatform( platformNodes.item(i).getNodeValue() );
	    	}
	    	for( int i = 0; i < versionNodes.getLength(); i ++ ){
	    		currentTreeBranch.addVersion( versionNodes.item(i).getNodeValue() );
	    	}
	    	
    	} catch (TransformerException e) {
			logger.error(e.getMessage(), e);
		}
    }
    /**
     * Depth-first walk. An element with href, or with mapref when it has no href, that lies
     * outside a reltable becomes a branch. Other nodes are passed through, so their descendants
     * attach to the nearest referencing ancestor.
     */
    private void loadChildNodes( TreeBranch branch, Node currentNode  ) {
        
        TreeBranch currentTreeElement;
        NodeList nodeList = currentNode.getChildNodes();

        for ( int i = 0; i < nodeList.getLength(); i ++ ) {

        	NamedNodeMap attributes = nodeList.item( i ).getAttributes();
			Node refNode = null;
    		
        	NodeList ancestorNodes = null;
        	
			// Non-element nodes have no attributes, so refNode stays null and they are only
			// descended into.
			if ( attributes != null ) {
			 	
				// is the nodelisr under reltable?
				try {
						ancestorNodes = XPathAPI.selectNodeList( nodeList.item(i), "ancestor::*[contains(@class, 'map/reltable')]" );
					}
				catch (TransformerException e) {
						logger.error(e.getMessage(), e);
					}

					
	            	refNode = attributes.getNamedItem("href");
	            	
	            	if ( refNode == null ) {
	            		refNode = attributes.getNamedItem("mapref");
	            	}
	            	
			}
			    
			//only add topic nodes to branch
        	//and exclude nodes that were under reltable
			if ( refNode != null && ancestorNodes.getLength() == 0 ) {	
	            //create tree branch object				
            	//create subdoc branch object 
				if( refNode.getNodeValue().contains(".ditamap") ) {
            		currentTreeElement = new TreeBranch( refNode.getNodeValue(), TreeBranch.MAP );
            		//search for and add child map structure
            		loadChildMap( refNode.getNodeValue(), currentTreeElement );
            	} else {
            	   currentTreeElement = new TreeBranch( refNode.getNodeValue(), TreeBranch.DOCUMENT );
            	}

                logger.info("Adding node : " + refNode );
            	
                setBranchValues( currentTreeElement, nodeList.item( i ) );
                currentTreeElement.setParent( branch );
                currentTreeElement.setDomNode(refNode);
                
                branch.addChild( currentTreeElement);
                // Nested references become children of the new branch.
                loadChildNodes( currentTreeElement, nodeList.item( i ) );	    	           				
			}
			else {
			    loadChildNodes( branch, nodeList.item( i ) );		    			    			
			}// if
       	
        } // for
        
    } // loadChildNodes       
   
} // Class

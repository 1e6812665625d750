package com.galveto.outputgenerator.utils;

import com.ixia.textmlserver.IxiaDocument;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.utils.xml.DOMHelper;
import com.galveto.utils.xml.DOMInsertionHelper;
import com.galveto.utils.xml.DTDHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A class to parse a list of file names starting with a ditamap all the way down to the last topic related to it. 
 * this class is used when redlining (ditacompare output) is being processed. It tracks the relationship between a
 * file and its parent files.
 *
 */
public class RedlineMapTree {

	/**
	 * Document associated with this node.
	 */
	private IxiaDocument ixiaDocument;
	/**
	 * File names that my node might reference.
	 */
	private Set<RedlineMapTree> childNodes = new HashSet<>();
	/**
	 * File that might reference me.
	 */
	private RedlineMapTree parentNode;
	/**
	 * List of documents that this class knows about.
	 */
	private List<IxiaDocument> flatChildrenList;
	/**
	 * Document builder factory to parse DITA files to look for children nodes.
	 */
	private DocumentBuilderFactory dbf = new DocumentBuilderFactory(true);

	private final Logger logger = Logger.getLogger(RedlineMapTree.class);

	private RedlineEntityResolver entityResolver;

	private Map<String, String> keyDefinitionMap;

	private String keyReference;


	public String getKeyReference() {
		return keyReference;
	}

	/**
	 * Key definitions live only on the root node. Every other node walks up the parent chain, so
	 * the whole tree shares the root's map.
	 */
	public Map<String, String> getKeyDefinitionMap() {
		if (parentNode != null)
			return parentNode.getKeyDefinitionMap();
		return keyDefinitionMap;
	}

	
	public RedlineMapTree(RedlineMapTree parentNode, IxiaDocument ixiaDocument, List<IxiaDocument> flatChildrenList,RedlineEntityResolver entityResolver) {
		this(parentNode, ixiaDocument, null, flatChildrenList, entityResolver);
	}
	private RedlineMapTree(RedlineMapTree parentNode, IxiaDocument ixiaDocument, Node node,
			List<IxiaDocument> flatChildrenList,RedlineEntityResolver entityResolver) {
		if (ixiaDocument == null) {
			throw new IllegalArgumentException("ixiadocument can't be empty");
		}
		if (entityResolver == null) {
			throw new IllegalArgumentException("Redline entity resolver can't be empty");
		}
		// After this block flatChildrenList is never null: a null list becomes a new empty list,
		// and a non-null list (even an empty one) is used as given.
		if (flatChildrenList == null || flatChildrenList.size() == 0) {
			this.flatChildrenList = new ArrayList<>();
		}
		this.ixiaDocument= ixiaDocument;
		this.parentNode = parentNode;
		if (flatChildrenList != null) {
			this.flatChildrenList = flatChildrenList;
		}
		this.entityResolver = entityResolver;
		// Only the root loads key definitions. If loading fails, the tree is still built, and
		// keyref children whose key is missing are skipped with a warning.
		if (parentNode == null) {
			keyDefinitionMap = new HashMap<>();
			try {
				loadKeyDefinitions(this.ixiaDocument, null);
			} catch (Exception e) {
				logger.error("Load key definitions failed.", e);
			}
		}
		// The referencing element is known only for nodes built from a found child. Only the key
		// part of "key/element" is kept, so "intro/sec1" gives "intro".
		if (node != null) {
			Node keyref = node.getAttributes().getNamedItem("keyref");
			if (keyref != null) {
				String reference = keyref.getNodeValue();				
				this.keyReference = reference.split("/")[0];			
			}
		}
		// addNode runs from the constructor, and each child constructor runs it again, so building
		// the root builds the whole tree.
		addNode();	
	}
	/**
	 * add node to the tree
	 */
	private void addNode( ) {
		// Only names ending in ditamap, xml or dita are scanned. Images and other files stay
		// leaves.
		if(this.ixiaDocument.GetName().endsWith("ditamap") || this.ixiaDocument.GetName().endsWith("xml") || this.ixiaDocument.GetName().endsWith("dita") ){
		//first level of children is not in the IxiaDocument only in the list of all nodes
		logger.debug("Adding a node: " + ixiaDocument.GetName());
		Collection<NodeList> nodes = findChildren(this.ixiaDocument);
		for (NodeList children: nodes){
			if (children!=null) {
				logger.debug("found for: " + ixiaDocument.GetName() + " "+ children.getLength() + " children ");
				for (int i=0; i<children.getLength(); i++) {				
					Node possibleChild = children.item(i);
					if (possibleChild.getNodeType() == Node.ELEMENT_NODE) {
						String hrefValue = null;
						Node ref = possibleChild.getAttributes().getNamedItem("href");
						if (ref == null) {
							ref = possibleChild.getAttributes().getNamedItem("keyref");
							// findChildren selects only elements with @href or @keyref, so ref is
							// set here. A keyref must match a loaded key exactly.
							hrefValue = getKeyDefinitionMap().get(ref.getNodeValue());
							if (hrefValue == null) {
								logger.warn("There is no keys [" + ref.getNodeValue() + "] defined.");
								continue;
							}
						} else {
							hrefValue = ref.getNodeValue();
						}
						logger.debug("Processing an element: "+ hrefValue);
						for(IxiaDocument child:this.flatChildrenList) {
							// The name must equal the reference: "a.dita" matches "a.dita" but not
							// "ba.dita", and a map never matches a "guide.dita" that it holds.
							if (child.GetName().equals(hrefValue)) {	
												
								RedlineMapTree childNode = new RedlineMapTree(this, child, possibleChild,
										this.flatChildrenList, entityResolver);
								// A child equal to one already present (see equals) is not added
								// twice.
								this.childNodes.add(childNode);
							}
						}
					}
				}			
			}
		}
	  }
	}

	/**
	 * Reads keydefs from this map and then from the submaps it references. Documents already in
	 * processed are skipped so that maps referring back to each other terminate.
	 */
	private void loadKeyDefinitions(IxiaDocument document, Set<IxiaDocument> processed) throws Exception {
		if (!document.GetName().endsWith("ditamap") && !(document.GetName().endsWith("xml") || document.GetName().endsWith("dita")))
			return;			
		if (processed == null)
				processed = new HashSet<>();
		if (processed.contains(document))
			return;
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();        
	    document.GetContent().SaveTo(bos);
	    Document dom = dbf.parseBytes(bos);
	    NodeList keydefNodes = XPathAPI.selectNodeList(dom, "//*[contains(@class, ' mapgroup-d/keydef ')][@keys][@href]");
	    int len = keydefNodes.getLength();
	    // keys is space-separated, and every key gets the same href: keys="a b" href="x.dita"
	    // gives a and b both mapping to x.dita. Because put overwrites, a key read later, for
	    // example in a submap, replaces the earlier href.
	    for (int i = 0; i < len; i++) {			
			Element elem = (Element) keydefNodes.item(i);
			String keys = elem.getAttribute("keys").trim();
			String href = elem.getAttribute("href").trim();
			if (keys.length() > 0 && href.length() > 0) {
				String[] aKeys = keys.split(" "); 
				for(String key : aKeys) {
					keyDefinitionMap.put(key, href);
				}
			}
	    }		
		// Marked before descending, so a submap that refers back to this map stops at the check
		// above.
		processed.add(document);
		NodeList maprefNodes = XPathAPI.selectNodeList(dom, "//*[contains(@class, ' map/topicref ')][not(contains(@class, ' mapgroup-d/keydef '))][@format='ditamap'][@href]");
		len = maprefNodes.getLength();
		for (int i = 0; i < len; i++) {			
			Element elem = (Element) maprefNodes.item(i);
			String href = elem.getAttribute("href").trim();			
			if (href.length() > 0) {
				// Only the last path segment is compared, and it must equal the document name:
				// "maps/sub/child.ditamap" looks for "child.ditamap".
				int lastSlashPosition = href.lastIndexOf("/");
				if (lastSlashPosition != -1)
					href = href.substring(lastSlashPosition + 1);
				for(IxiaDocument child:this.flatChildrenList) {
					if (child.GetName().equals(href)) {
						loadKeyDefinitions(child, processed);
					}				
				}				
			}
		}
	}	
	/**
	 * Mimics addNode method. However rather than searching for children within same document it will look for children 
	 * within a document that was discovered to be within a topicref of a ditamap.
	 * Therefore the indirect children don't show up in regular topicrefs but in a childNode of the document itself.
	 * We need descend into past one generation of children with only setting childNode to be the ones used in the 
	 * topic ref and not just within the document alone. The respective children are then passed to addChildNode.    
	 * @param ixiaNode the child node of the parent document that is present in the topicref.
	 */
	public void addChildNode(RedlineMapTree ixiaNode) {

		IxiaDocument ixiaDocument = ixiaNode.getIxiaDocument();
		// The public constructor takes no referencing element, so keyReference is copied by hand
		// on the next line. The constructor has already scanned the document through addNode.
		RedlineMapTree newChildNode = new RedlineMapTree(this, ixiaDocument, ixiaNode.getFlatChildrenList(),entityResolver);
		newChildNode.keyReference = ixiaNode.keyReference;
		// The parent document is rewritten only when the child is new here. If the rewrite fails,
		// the child is removed and nothing below it is added.
		if (this.childNodes.add(newChildNode)) {				
			try {
				modifyIxiaDocument(ixiaNode);
			} catch (SystemException e) {
				// Modifying the parent document failed; drop the new child.
				this.childNodes.remove(newChildNode);
				return;
			}
		}
		//add the node that was passed in to the map. This node has children
		if(ixiaDocument.GetName().endsWith("ditamap") ){
			//first level of children is not in the IxiaDocument only in the list of all nodes
			logger.debug("Adding a node: " + ixiaDocument.GetName());
			Collection<NodeList> nodes = findChildren(ixiaDocument);
			for ( NodeList children : nodes)
			{
				logger.debug("found for: " + ixiaDocument.GetName()+ " " + children.getLength()+ " children ");
				for (int i = 0; i < children.getLength(); i++) {				
					Node possibleChild = children.item(i);
					if (possibleChild.getNodeType() == Node.ELEMENT_NODE) {
						String hrefValue = null;
						Node ref = possibleChild.getAttributes().getNamedItem("href");
						if (ref == null) {
							ref = possibleChild.getAttributes().getNamedItem("keyref");
							hrefValue = getKeyDefinitionMap().get(ref.getNodeValue());
							if (hrefValue == null) {
								logger.warn("There is no keys [" + ref.getNodeValue() + "] defined.");
								continue;
							}
						} else {
							hrefValue = ref.getNodeValue();
						}
						logger.debug("Processing an element: "+ hrefValue);
						for(IxiaDocument child:this.flatChildrenList) {
							if (child.GetName().equals(hrefValue)) {	
								logger.debug("Creating a node: + "+ child.GetName() + " while adding it to parent: " + this.ixiaDocument.GetName());
								logger.debug("number of flatChildrenList items: " + flatChildrenList.size());
								RedlineMapTree childNode = new RedlineMapTree(newChildNode, child, possibleChild,
										this.flatChildrenList, entityResolver);						
								newChildNode.addChildNode(childNode);
							}
						}
					}
				}			
			}
		}
	    
	}
	/**
	 * method to modify the xml file to add, remove or modify the relationship between the parent and it's deleted / moved
	 * child
	 * @param deletedNode
	 * @throws SystemException 
	 */
	private void modifyIxiaDocument(RedlineMapTree deletedNode) throws SystemException {
		try {
			ByteArrayOutputStream deletedItem = new ByteArrayOutputStream();
			ByteArrayOutputStream newHome = new ByteArrayOutputStream();
			ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
			logger.debug("authoring parent node found: " + ixiaDocument.GetName());
			logger.debug("deleted node looking for : " + deletedNode.getIxiaDocument().GetName());
			// The reference is copied from the document that held it (the deleted node's parent)
			// into this document.
			deletedNode.getParentNode().getIxiaDocument().GetContent().SaveTo(deletedItem);
			ixiaDocument.GetContent().SaveTo(newHome);
			Document deletedDocument = dbf.parseBytes(deletedItem);
			Document authoringDocument = dbf.parseBytes(newHome);
			
			String refAttribute = "href";
			// The name is quoted through xpathLiteral so that quotes in it cannot break the query.
			// href must equal the document name exactly, while keyref only has to contain the key.
			String xpathQuery = "//*[@href =" + xpathLiteral(deletedNode.getIxiaDocument().GetName()) + " ]";
		
			if (deletedNode.getKeyReference() != null) {
				refAttribute = "keyref";
				xpathQuery = "//*[contains(@keyref, " + xpathLiteral(deletedNode.getKeyReference()) + ")]";
			}
			
			Element deletedDocNode = (Element) XPathAPI.selectSingleNode(deletedDocument, xpathQuery);
			Node deletedDocNodeExistInAuthoring = XPathAPI.selectSingleNode(authoringDocument, xpathQuery);
			// The authoring document must carry a DOCTYPE, whose IDs choose the DTD used to place
			// a new reference.
			String systemID = authoringDocument.getDoctype().getSystemId();
			String publicID = authoringDocument.getDoctype().getPublicId();

			// If this document already holds the reference, nothing is written.
			if (deletedDocNodeExistInAuthoring == null) {
				Element deletedItems = (Element)XPathAPI.selectSingleNode(authoringDocument, "//*[@rev ='deltaxml-delete' and @status='deleted' ]");
				if (deletedItems == null) {
					DTDHelper dtdHelper = entityResolver.getDTDHelper(publicID, systemID);					
					DTDGraphBuilder dtd = new  DTDGraphBuilder(dtdHelper, authoringDocument.getFirstChild().getNodeName());					
					DOMInsertionHelper insertionHelper = new	DOMInsertionHelper();
					DOMHelper domHelper = new DOMHelper(dbf.getEntityResolver());
					// Candidate element paths from the root to the reference attribute that avoid
					// backmatter. The first one that leaves the document valid is kept.
					List<Graph.Route> possibleStructures = dtd.pathFinderNoPassingThrough(authoringDocument.getFirstChild().getNodeName(), refAttribute, "backmatter");										
					// It may be a new topic/map. Trying to fit it in the right place.
					for (Graph.Route possibleStructure : possibleStructures) {
						String xmlSegment = Graph.Route.buildXMLSegment(possibleStructure.getPath(),deletedDocNode.getAttribute(refAttribute));
						Node newNode = new DocumentBuilderFactory(false).parseString(xmlSegment).getDocumentElement();
	    				Element importedNode = (Element) authoringDocument.importNode(newNode, true);					
	    				insertionHelper.insertChild(authoringDocument.getDocumentElement(), importedNode);	    				
	        			// An insertion with any validation error is undone. If no route validates,
	        			// nothing is inserted, but the document is still written back.
	        			if (domHelper.validate(authoringDocument).size() > 0) {
	        				logger.debug("Adding a node resulted in an invalid document " + deletedNode.getIxiaDocument().GetName());
		    				authoringDocument.getDocumentElement().removeChild(importedNode);		    				
		    			} else {
		    				break;
	        			}
	        		}
				} else {
					// The deltaxml-delete placeholder is deep-copied, keeping its rev and status,
					// and given the reference. The copy goes right before the placeholder.
					Element elementForDeletedSection = (Element) deletedItems.cloneNode(true);
					elementForDeletedSection.setAttribute(refAttribute, deletedDocNode.getAttribute(refAttribute));
					Element importedNode = (Element) authoringDocument.importNode(elementForDeletedSection, true);
    				Node parentNode = deletedItems.getParentNode();
    				parentNode.insertBefore(importedNode, deletedItems);
				}	        	
	        	OutputFormat format = new OutputFormat(
	        			authoringDocument); 
	        	format.setIndenting(true);     
	        	XMLSerializer serializer = new XMLSerializer(format); 
	        	serializer.setOutputByteStream(resultStream);
	        	serializer.serialize(authoringDocument); 	           	
				this.ixiaDocument.AttachContent(IxiaDocument.MakeContent(resultStream.toByteArray()));
				//clean up
				deletedDocNode = null;
				deletedItem.reset();
				newHome.reset();
				resultStream.reset();
			}

		} catch (IOException e) {
			logger.error("Could not modify xml content for:" + deletedNode);
			// Both failure kinds become SystemException, which addChildNode uses to drop the new
			// child.
			throw new SystemException ("Could not modify xml content for:" + deletedNode,null);
		} catch (TransformerException e) {
			logger.error("xpath for finding href attribute caused a problem for: " + deletedNode);
			throw new SystemException("xpath for finding href attribute caused a problem for: " +deletedNode, null);
		} 

	}

	/**
	 * Quotes a value as an XPath string literal, whatever quotes it contains.
	 */
	private static String xpathLiteral(String value) {
		// null becomes the text "null". A value with both quote kinds is split with concat: it's
		// "x" becomes concat('it',"'",'s "x"').
		String text = String.valueOf(value);
		if (text.indexOf('\'') < 0) {
			return "'" + text + "'";
		}
		if (text.indexOf('"') < 0) {
			return "\"" + text + "\"";
		}
		return "concat('" + text.replace("'", "',\"'\",'") + "')";
	}

	/**
	 * Returns a flat list of documents that this tree is allowed to look for.
	 * @return
	 */
	public List<IxiaDocument> getFlatChildrenList() {
		return flatChildrenList;
	}
	/**
	 * Returns the immediate children of this node.
	 * @return
	 */
	public Set<RedlineMapTree> getChildNodes() {
		return childNodes;
	}
	/**
	 * Returns the parent node of this node.
	 * @return
	 */
	public RedlineMapTree getParentNode() {
		return parentNode;
	}
	/**
	 * Returns an ditadocument associated with this node.
	 * @return
	 */
	public IxiaDocument  getIxiaDocument() {
		return ixiaDocument;
	}
	public Set<RedlineMapTree> findNode(RedlineMapTree node){ 
        Set<RedlineMapTree> foundNodes = new HashSet<RedlineMapTree>();
        // Uses equals, so every node in the subtree with the same key or name under an equal
        // parent is collected.
        if(this.equals(node)){
           foundNodes.add(this);
        }
        for (RedlineMapTree ixiaNode : childNodes){
           foundNodes.addAll(ixiaNode.findNode(node));
        }
        return foundNodes;
    }
    public Set<RedlineMapTree> findDocument(IxiaDocument ixiaDocument){ 
        Set<RedlineMapTree> foundNodes = new HashSet<RedlineMapTree>();
        // Matches on document name only, whatever the parent, so one document can be found at
        // several places.
        if(this.getIxiaDocument().GetName().equals(ixiaDocument.GetName())){
           logger.debug("found what we were looking for ");
           foundNodes.add(this);
        }
        for (RedlineMapTree ixiaNode : childNodes){
           foundNodes.addAll(ixiaNode.findDocument(ixiaDocument));
        }
        return foundNodes;
    }
    public String toString(){
        String output = "Document name: " +ixiaDocument.GetName() + "\n" ;
        if(keyReference != null){
        	output += "Key Reference: " + keyReference + "\n";
        }
        if(!childNodes.isEmpty()){
           output += "\t " + "+my childrend are: +++" + childNodes+ "\n"; 
        }        
        return output;
    }
    /**
     * the children nodes are images and topicrefs outside of relationship tables, referenced either by href
     * or by keyref.
     * @param ixiadocument
     * @return
     */
    private Collection<NodeList> findChildren(IxiaDocument ixiadocument){
    	Collection<NodeList> children = new ArrayList<NodeList>();
    	if(ixiadocument.GetName().endsWith("ditamap") || ixiadocument.GetName().endsWith("xml") || ixiadocument.GetName().endsWith("dita") ){
		    try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();        
			    ixiadocument.GetContent().SaveTo(bos);
			    Document doc = dbf.parseBytes(bos);
				// Four lists in fixed order: images by href, topicrefs outside relationship tables
				// by href (excluding snapshotref and containerref), images by keyref, topicrefs by
				// keyref. Class tokens include the surrounding spaces so that specialised classes
				// still match.
				children.add(XPathAPI.selectNodeList(doc, "//*[contains(@class,' topic/image ')][@href]"));
				children.add(XPathAPI.selectNodeList(doc, "//*[contains(@class,' map/topicref ')][not(ancestor::*[contains(@class, ' map/reltable ')])][@href][not(contains(@class, ' snapshot/snapshotref '))][not(contains(@class,' containerref-d/containerref '))]"));
				children.add(XPathAPI.selectNodeList(doc, "//*[contains(@class,' topic/image ')][@keyref]"));
				children.add(XPathAPI.selectNodeList(doc, "//*[contains(@class,' map/topicref ')][not(ancestor::*[contains(@class, ' map/reltable ')])][@keyref]"));
				
		    
				
			} catch (Exception e) {
				// A read or parse failure is only logged, and the lists gathered so far are
				// returned, possibly none, so the document gets no children.
				logger.error("Error in findChildren Method "+ e);
			}
	    } 
    	return children;
    }
	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != this.getClass()) {return false;}
		if (this == obj) {return true;}
		RedlineMapTree node = (RedlineMapTree) obj;	
		logger.debug("comparing two elements: " + this + " passed object:" + node );
		// Nodes are equal when they share the key reference or the document name, and both have
		// equal parents or both are roots. The parent check recurses up to the root.
		if ((this.keyReference != null && this.keyReference.equals(node.keyReference)) || this.ixiaDocument.GetName().equals(node.getIxiaDocument().GetName()) ) {
			if (node.getParentNode() != null && 
				this.getParentNode() != null && 
				node.getParentNode().equals(this.getParentNode()))  
				{return true;}
			else if (node.getParentNode() == null && this.getParentNode() == null) {return true;}
		}
		return false;		
	}
	@Override
	public int hashCode() {
		int hash = 7;
		// The hash uses the key reference when there is one, and the document name otherwise.
		if (this.keyReference != null)
			hash = 31 * hash + this.keyReference.hashCode();
		else
			hash = 31 * hash + (null == this.ixiaDocument ? 
				0 : this.ixiaDocument.GetName().hashCode());
		return hash;
	}

}

/*
 * Compares an authoring and a published version of a DITA map and their dependent documents, marks
 * each dependency as unchanged, changed, new or deleted, and merges topic-level differences into
 * the authoring document. compareMaps loads an external compare class by reflection from jars in
 * ../libs/delta (_initDelta), then performDelta pairs the documents of both maps, runs the
 * reflective compare on pairs whose CRC32 checksums differ, and records each outcome in
 * dependenciesStatus. Published nodes of deleted documents are then grafted into the authoring map
 * tree. Map statuses are rolled up from their children (setMapStatus) and finally written as
 * status and rev attributes onto the referencing elements (writeMapStatus). _initDelta must run
 * before any compare, because compareTwoDoc uses the method and instance it stores, and
 * performDelta clears that instance when it finishes.
 */
package com.galveto.outputgenerator.utils;

import com.ixia.textmlserver.IxiaDocument;
import com.galveto.outputgenerator.Document;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.BuildFile;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.packager.NullPackager;
import com.galveto.utils.classloader.ChildFirstJarClassloader;
import com.galveto.utils.remoteprogressmonitor.IProgressMonitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;

public class DeltaXMLComparator {

	private static Logger logger = Logger.getLogger(DeltaXMLComparator.class);

	/**
	 * Status of every document seen in either map, keyed by document and holding one of the STATUS
	 * constants; performDelta fills it, and prepareMap, setMapStatus, traverse and writeMapStatus
	 * read it or update it.
	 */
	private HashMap<IxiaDocument, String> dependenciesStatus = new HashMap<IxiaDocument, String>();

	/**
	 * Shared parser used by manageDocumentDeletedElements and writeMapStatus to turn serialized
	 * content into a DOM.
	 */
	private DocumentBuilderFactory dbf = new DocumentBuilderFactory();
	/**
	 * Class and method names resolved reflectively against the classes loaded from the delta jars.
	 */
	private final String DITACOMPARECLASS = "com.deltaxml.dita.DitaTopicCompare";
	private final String INVALIDCALSTABLEBEHAVIOUR = "com.deltaxml.dita.InvalidCalsTableBehaviour";
	private final String METHODSETENTITYRESOLVER = "setEntityResolver";
	private final String METHODGETINVALIDCALSTABLEBEHAVIOUR = "getInvalidCalsTableBehaviour";
	private final String METHODSETINVALIDCALSTABLEBEHAVIOUR = "setInvalidCalsTableBehaviour";
	private final String INVALIDCALSTABLEBEHAVIOURVALUE = "propagateUp";
	private final String METHODCOMPARE = "compare";
	private final String STATUSUNCHANGED = "unchanged";
	private final String STATUSCHANGED = "changed";
	private final String STATUSNEW = "new";
	private final String STATUSDELETED = "deleted";
	/**
	 * Placeholder for maps, whose final status setMapStatus derives from the statuses of the
	 * documents they reference.
	 */
	private final String STATUSUNKNOWN = "tobedetermine";
	private final String MAPEXTENSION = ".ditamap";
	/**
	 * Both set by _initDelta and used together by compareTwoDoc; the object is cleared again at
	 * the end of performDelta.
	 */
	private Method deltaCompareMethod;
	private Object deltaCompareClassObject;
	private Properties compareProperties = new Properties();

	/**
	 * Maps a status to the rev attribute value that writeMapStatus writes next to the status
	 * attribute; STATUSUNKNOWN has no entry.
	 */
	private final Map<String,String> REV_ATTRIBUTE = new HashMap<String, String>() {{
		put(STATUSUNCHANGED, "deltaxml-unchanged");
		put(STATUSCHANGED, "deltaxml-changed");
		put(STATUSNEW, "deltaxml-add");
		put(STATUSDELETED, "deltaxml-delete");
	}};

	/**
	 * PUBLIC METHOD TO BE CALLED TO PERFORM COMPARE USING DELTA 
	 * 
	 * @param doc1
	 * @param doc2
	 * @param buildFile
	 * @param monitor
	 * @return the authoring document carrying the compare result
	 * @throws SystemException 
	 */
	public Document compareMaps(Document doc1, Document doc2,  BuildFile buildFile,  IProgressMonitor monitor) throws SystemException{

		OutputDocumentUtility documentUtil = new OutputDocumentUtility();
		//attach the package content into the document
		documentUtil.packageDocument(doc1, null);
		//attach the package content into the document

		documentUtil.packageDocument(doc2, null);
		Document deltaDoc = null;

		//initialize the classes that are being loaded and get handle on the respective method
		deltaCompareMethod = _initDelta(buildFile);
		// The result is doc1 itself, with changed topic contents and map attributes replaced in
		// place.
		deltaDoc = performDelta(doc1, doc2,monitor);

		// Set "NullPackager" on the result document
		deltaDoc.setPackager(new NullPackager());
		return deltaDoc;
	}

	private URL[] locateJars() throws SystemException {

		// Resolved against the process working directory, so the jars are expected one level up
		// under libs/delta.
		File jarFiles = new File(".."+File.separator+"libs"+File.separator+"delta"+File.separator);

		List<URL> jarURLs = new ArrayList<URL>();

		// If the folder is missing, the list stays empty and the check below throws.
		if (jarFiles.isDirectory()){
			for (File fileInDir : jarFiles.listFiles()){
				try {
					//Split the file name to extract the extension.
					String fileName = fileInDir.getName();
					// Takes the text after the last dot, so "compare.jar" gives lastIndexOf 7 and
					// substring(8), which is "jar"; a name with no dot yields the whole name.
					String extension = fileName.substring(fileName.lastIndexOf(".")+1,fileName.length());

					if(extension.equals("jar")){
						logger.info("Getting url for jar: "+fileInDir.getName());
						jarURLs.add(fileInDir.toURL());
					}
				} catch (MalformedURLException e) {
					throw new SystemException("Couldn't find required jar files",null);
				}
			}
		}


		// An empty folder, or one without jar files, is reported here rather than later as a
		// missing class.
		if(jarURLs.size()==0){
			throw new SystemException("Couldn't find required jars in ../libs/delta directory",null);
		}

		URL[] urls = new URL[jarURLs.size()];
		return jarURLs.toArray(urls);
	}	


	/**
	 * THIS METHOD IS USED TO LOAD DELTA CLASSES AND METHODS
	 */
	private Method _initDelta(BuildFile buildFile) throws SystemException {
		
		Method deltaCompareMethod = null;
		try {

			DocumentBuilderFactory dbf = new DocumentBuilderFactory();

			URL[] jarFileLocation = locateJars();
			logger.debug("jar path " + jarFileLocation[0].getPath());
			// A child-first loader looks classes up in these jars before its parent, so the
			// versions in libs/delta take precedence over same-named classes elsewhere on the
			// classpath.
			ChildFirstJarClassloader cfjcl = ChildFirstJarClassloader.getInstance(jarFileLocation);


			Class[] getCals =  new Class[1];
			getCals[0] = String.class;
			logger.info("Loading "+INVALIDCALSTABLEBEHAVIOUR+" class");
			Class<?> _calsTableBehaviourEnum = cfjcl.loadClass(INVALIDCALSTABLEBEHAVIOUR);
			logger.info("Successfully loaded: "+INVALIDCALSTABLEBEHAVIOUR+" class");
			// Looks up a one-String-argument method that turns the text "propagateUp" into the
			// behaviour value; it is invoked with the Class object as target, which only works if
			// the method is static.
			Method getCalsBehaviourValue = _calsTableBehaviourEnum.getMethod(METHODGETINVALIDCALSTABLEBEHAVIOUR, getCals);
			logger.info("Trying to call METHOD: "+METHODGETINVALIDCALSTABLEBEHAVIOUR);
			Object result = getCalsBehaviourValue.invoke(_calsTableBehaviourEnum, INVALIDCALSTABLEBEHAVIOURVALUE);
			logger.info("Successfully called METHOD: "+METHODGETINVALIDCALSTABLEBEHAVIOUR);


			// Signature of setEntityResolver(EntityResolver, boolean), needed because getMethod
			// matches parameter types exactly.
			Class[] parameterTypes = new Class[2];
			parameterTypes[0] = EntityResolver.class;
			parameterTypes[1] = boolean.class;

			Class<?> _ditaCompareklass = cfjcl.loadClass(DITACOMPARECLASS);
			// Requires a public no-argument constructor; otherwise InstantiationException or
			// IllegalAccessException is caught below.
			deltaCompareClassObject =  _ditaCompareklass.newInstance();

			Method methodSetEntityResolver = _ditaCompareklass.getMethod(METHODSETENTITYRESOLVER, parameterTypes);
			methodSetEntityResolver.setAccessible(true);

			Object[] args = new Object[2];
			// The local factory's resolver lets the compare class resolve DTDs and entities the
			// same way this module parses them.
			args[0] = dbf.getEntityResolver();
			args[1] = false;        

			methodSetEntityResolver.invoke(deltaCompareClassObject, args);

			Class[] setCalsTableValue = new Class[1];
			setCalsTableValue[0] = _calsTableBehaviourEnum;

			Method setCalsTableBehaviourValue = _ditaCompareklass.getMethod(METHODSETINVALIDCALSTABLEBEHAVIOUR, setCalsTableValue);
			// Applies the behaviour value obtained above, whose type must be the loaded behaviour
			// class for the lookup to match.
			setCalsTableBehaviourValue.invoke(deltaCompareClassObject, result);

			// Signature compare(InputStream, String, InputStream, String, OutputStream);
			// compareTwoDoc passes null for both String arguments.
			Class[] compareParam = new Class[5];
			compareParam[0] = InputStream.class;
			compareParam[1] = String.class;
			compareParam[2] = InputStream.class;
			compareParam[3] = String.class;
			compareParam[4] = OutputStream.class;

			logger.info("Trying to call METHOD: "+METHODCOMPARE);
			// The compare method is only resolved here; it is invoked once per changed document
			// pair in compareTwoDoc.
			deltaCompareMethod = _ditaCompareklass.getMethod(METHODCOMPARE, compareParam);
			logger.info("Successfully called METHOD: "+METHODCOMPARE);
			
			// check for topicPublicId and topicSystemId in the build properties
			if(buildFile.properties != null){
				compareProperties.load(new ByteArrayInputStream(buildFile.properties));
			}
			// The topic public and system identifiers are optional; each setter is looked up and
			// called only when its key is present.
			if(compareProperties.containsKey("ixia.default.topic.public.id")){  
				Class[] topicPublicParam = new Class[1];
				topicPublicParam[0] = String.class;
				Method methodSetTopicPublicId = _ditaCompareklass.getMethod("setTopicPublicId", topicPublicParam);
				Object[] pubId = new Object[1];
				pubId[0] = compareProperties.getProperty("ixia.default.topic.public.id");
				methodSetTopicPublicId.invoke(deltaCompareClassObject, pubId);
			}
			//if topicSystemId property is found
			if(compareProperties.containsKey("ixia.default.topic.system.id")){  
				Class[] topicSystemParam = new Class[1];
				topicSystemParam[0] = String.class;
				Method methodSetTopicSystemId = _ditaCompareklass.getMethod("setTopicSystemId", topicSystemParam);
				Object[] sysId = new Object[1];
				sysId[0] = compareProperties.getProperty("ixia.default.topic.system.id");
				methodSetTopicSystemId.invoke(deltaCompareClassObject, sysId);
			}



		} catch (ClassNotFoundException e) {
			logger.error("Trying to call a class that does not exist "+e.getMessage(), e);
			throw new SystemException("Tring to call a class that does not exist ",null);
		} catch (IllegalArgumentException e) {
			logger.error("Trying to call a method with wrong arguments "+e.getMessage(), e);
			throw new SystemException("Trying to call a method with wrong arguments",null);
		} catch (IllegalAccessException e) {
			logger.error("Trying to call a method that has access restrictions "+e.getMessage(),e);
			throw new SystemException("Trying to call a method that has access restrictions ",null);
		} catch (InvocationTargetException e) {
			logger.error("Trying to call a method that can not be called "+e.getMessage(),e);
			throw new SystemException("Trying to call a method that can not be called ",null);
		} catch (SecurityException e) {
			logger.error("Trying to do an action that violates classloader security "+e.getMessage(),e);
			throw new SystemException("Trying to do an action that violates classloader security",null);
		} catch (NoSuchMethodException e) {
			logger.error("Trying to call a method that does not exist "+e.getMessage(),e);
			throw new SystemException("Trying to do call a method that does not exist",null);
		} catch (IOException e) {
			logger.error("Trying to load property file that does not exist or has invalid bytes "+e.getMessage(),e);
			throw new SystemException("Trying to load property file that does not exist or has invalid bytes",null);
		} catch (InstantiationException e) {
			logger.error("Trying to instantiate ditacompare class "+e.getMessage(),e);
			throw new SystemException("Trying to instantiate ditacompare class and encoutered an error",null);
		} 

		return deltaCompareMethod; 
	}

	/**
	 * 
	 * @param doc1
	 * @param doc2
	 * @param monitor 
	 * @return deltaResultDoc
	 * @throws SystemException 
	 */
	@SuppressWarnings("unchecked")
	private Document performDelta(Document doc1, Document doc2,  IProgressMonitor monitor) throws SystemException {

		try {

			// Two buffers reused for each document pair; they are reset before each save so
			// earlier content does not leak into a checksum.
			ByteArrayOutputStream orgDocOutputStream = new ByteArrayOutputStream();
			ByteArrayOutputStream pubDocOutputStream = new ByteArrayOutputStream();
			//NOTE:  authoring version of document will be modified with delta output of each document
			List<IxiaDocument> dependenciesOfOriginalMap = doc1.getDocuments();
			List<IxiaDocument> dependenciesOfPublishedMap = doc2.getDocuments();

			// The root authoring map starts as unknown so that setMapStatus derives its status
			// from its children.
			dependenciesStatus.put(doc1.getIxiaDocument(), STATUSUNKNOWN);

			// Catalogs under the document's temp folder resolve DTDs while the two map trees are
			// built.
			RedlineEntityResolver entityResolver = new RedlineEntityResolver(doc1.getTempdir() + 
					File.separator + "system" + File.separator + "catalogs" + File.separator);
			// The trees give each document's node, parent and key reference, used for key-based
			// pairing and for placing deleted nodes.
			RedlineMapTree authoringNode = new RedlineMapTree(null, doc1.getIxiaDocument(),
					dependenciesOfOriginalMap, entityResolver);
			RedlineMapTree publishedNode = new RedlineMapTree(null, doc2.getIxiaDocument(),
					dependenciesOfPublishedMap, entityResolver);

			/**
			 * if document deleted
			 * 		find it's parent; add it to the authoring map
			 * else
			 * 		if document added
			 * 			make it status as new
			 * 		end if
			 * 		else if modified
			 * 			perform delta
			 * 		end-else if modified
			 * end if deleted
			 */

			Map<IxiaDocument, String> documentToKeyreferenceMap = new HashMap<IxiaDocument, String>();

			// For each published dependency, searches the authoring dependencies for its
			// counterpart; if none is found, the document is deleted.
			for(IxiaDocument pubDoc: dependenciesOfPublishedMap){

				boolean pubDocExist = false;

				for(IxiaDocument orgDoc: dependenciesOfOriginalMap){
					boolean isSameDocument = orgDoc.GetName().equals(pubDoc.GetName());

					// Maps with the same name pair directly and stay unknown until the roll-up.
					if(isSameDocument && orgDoc.GetName().endsWith(MAPEXTENSION)){
						dependenciesStatus.put(orgDoc, STATUSUNKNOWN);
						pubDocExist = true;
						break;
					}

					// Topics with different names can still pair when both are bound to the same
					// key, e.g. key "intro" pointing to a.dita in the published map and to b.dita
					// in the authoring map.
					if(!isSameDocument && (orgDoc.GetName().endsWith(".xml") || orgDoc.GetName().endsWith(".dita")) ){
						String keyRefInPub = documentToKeyreferenceMap.get(pubDoc);
						if(keyRefInPub == null){
							Set<RedlineMapTree> pubNodes = publishedNode.findDocument(pubDoc);
							if(!pubNodes.isEmpty()){
								keyRefInPub = pubNodes.iterator().next().getKeyReference(); 
								logger.debug("found the keyref ["+keyRefInPub+"] for doc "+ pubDoc.GetName() +" in pub.");
							}
						}
						String keyRefInAuth = documentToKeyreferenceMap.get(orgDoc);
						if(keyRefInAuth == null){
							Set<RedlineMapTree> authNodes = authoringNode.findDocument(orgDoc);
							if(!authNodes.isEmpty()){
								keyRefInAuth = authNodes.iterator().next().getKeyReference();
								logger.debug("found the keyref ["+keyRefInAuth+"] for doc "+ orgDoc.GetName() +" in auth.");
							}
						}

						// With no key found in the published tree the pair keeps its name-based
						// result, which here is false.
						if(keyRefInPub != null){
							isSameDocument = keyRefInPub.equals(keyRefInAuth);
						}
					}

					// A paired .xml or .dita topic is checked for modification; other pairs are
					// handled below.
					if(isSameDocument
							&&
							(orgDoc.GetName().endsWith(".xml" )|| orgDoc.GetName().endsWith(".dita")) ) { //modified
						orgDocOutputStream.reset();
						pubDocOutputStream.reset();
						orgDoc.GetContent().SaveTo(orgDocOutputStream);
						pubDoc.GetContent().SaveTo(pubDocOutputStream);
						// compare publish-1 and publish: Perform a checksum comparison...if there is a difference, then use Delta
						if(getChecksum(orgDocOutputStream.toByteArray()) != getChecksum(pubDocOutputStream.toByteArray())){ //check if the content is modified

							logger.info("Comparing "+orgDoc.GetName());
							// The published version is the base, so the result shows the authoring
							// version's insertions and deletions.
							ByteArrayOutputStream compareResultOutputStream = compareTwoDoc(orgDocOutputStream, pubDocOutputStream);
							// Runs before the result is attached so images removed from this topic
							// are found and marked deleted.
							manageDocumentDeletedElements(compareResultOutputStream, dependenciesOfPublishedMap, dependenciesOfOriginalMap, authoringNode.getKeyDefinitionMap());
							//Now take the output stream and put it on the IxiaDocument so that the rest of the map can use it
							orgDoc.AttachContent(IxiaDocument.MakeContent(compareResultOutputStream.toByteArray()));
							compareResultOutputStream.close();
							logger.info("Successfully compared "+orgDoc.GetName());
							// Both sides are marked so that a lookup by name finds the changed
							// status whichever document it hits.
							dependenciesStatus.put(orgDoc, STATUSCHANGED);
							dependenciesStatus.put(pubDoc, STATUSCHANGED);

						}else{
							dependenciesStatus.put(orgDoc, STATUSUNCHANGED);
						}
						pubDocExist = true;
						break;
					}
					// Other files, such as images, pair by name alone.
					if(isSameDocument){
						pubDocExist = true;
						break;
					}
				}

				// An unmatched published dependency is deleted; prepareMap later grafts its node
				// into the authoring tree.
				if(!pubDocExist){
					dependenciesStatus.put(pubDoc, STATUSDELETED);
				}

			}

			// Pairs by exact name only, so an authoring topic that matched above through a shared
			// key under another name is also marked new here.
			for(IxiaDocument orgDoc: dependenciesOfOriginalMap){
				boolean orgDocExist = false;
				for(IxiaDocument pubDoc: dependenciesOfPublishedMap){
					if(orgDoc.GetName().equals(pubDoc.GetName())){
						orgDocExist = true;
						break;
					}
				}
				if(!orgDocExist){
					dependenciesStatus.put(orgDoc, STATUSNEW);
				}
			}

			logger.info("Authoring Map: "+authoringNode);
			logger.info("Published Map: "+publishedNode);
			// Runs after the statuses are final, because it collects the published nodes of every
			// document marked deleted.
			prepareMap(authoringNode, publishedNode, doc1);
			logger.info("Authoring Map AFTER prepare MAP: "+authoringNode);

			// All map statuses are rolled up before any are written, because writeMapStatus reads
			// the statuses of child maps that setMapStatus stores.
			for(IxiaDocument ixiaDocument: dependenciesStatus.keySet()){
				if(ixiaDocument.GetName().endsWith(".ditamap")){
					setMapStatus(ixiaDocument, authoringNode.getKeyDefinitionMap());
				}
			}

			for(IxiaDocument ixiaDocument: dependenciesStatus.keySet()){
				if(ixiaDocument.GetName().endsWith(".ditamap")){
					writeMapStatus(ixiaDocument, authoringNode.getKeyDefinitionMap());
				}
			}
		} catch (Exception e) {
			logger.error("Error in performDelta Method "+e.getMessage(),e);
			throw new SystemException ("Error in compareMaps--performDelta",null);
		}finally{
			// Cleared on every exit, so the next compare needs a fresh _initDelta call.
			deltaCompareClassObject = null;
		}

		return doc1;
	}

	private ByteArrayOutputStream compareTwoDoc(ByteArrayOutputStream orgDocOutputStream,
			ByteArrayOutputStream pubDocOutputStream)
					throws IllegalAccessException, InvocationTargetException {
		ByteArrayInputStream orgDocInputStream = new ByteArrayInputStream(orgDocOutputStream.toByteArray());
		ByteArrayInputStream pubDocInputStream = new ByteArrayInputStream(pubDocOutputStream.toByteArray());
		logger.debug("pubDocInputStream size: "+pubDocOutputStream.toByteArray().length);
		logger.debug("orgDocInputStream size: "+orgDocOutputStream.toByteArray().length);

		ByteArrayOutputStream compareResultOutputStream = new ByteArrayOutputStream();
		//compare using pubDocInputStream as first parameter (base) and orgDocInputStream as third,
		//so that the changes (insertion, deletion) are reflected on the authoring version in delta's xml.
		Object[] CompareArgs = new Object[]{pubDocInputStream, null, orgDocInputStream, null, compareResultOutputStream};
		// The compare output is written into compareResultOutputStream, which the caller parses
		// and attaches.
		deltaCompareMethod.setAccessible(true);
		logger.debug("Calling Method: " + deltaCompareMethod.getName() +" on class "+deltaCompareClassObject.getClass());
		deltaCompareMethod.invoke(deltaCompareClassObject, CompareArgs);
		return compareResultOutputStream;
	}

	private void manageDocumentDeletedElements(
			ByteArrayOutputStream compareResultOutputStream, List<IxiaDocument> dependenciesOfPublishedMap,
			List<IxiaDocument> dependenciesOfOriginalMap, Map<String, String> keysMap)
					throws SystemException, TransformerException {

		org.w3c.dom.Document modifiedDocByDelta = dbf.parseBytes(compareResultOutputStream);
		// Selects elements that the compare result marks as deleted.
		NodeList deletedNodesInDoc = XPathAPI.selectNodeList(modifiedDocByDelta,"//*[@rev ='deltaxml-delete' and @status='deleted']");
		Set<String> deletedElements = new HashSet<String>();

		for (int i=0; i<deletedNodesInDoc.getLength();i++){
			Node deletedNode = deletedNodesInDoc.item(i);
			if(deletedNode instanceof Element){
				Element deletedElement = (Element)deletedNode;
				// Only deleted images are turned into deleted dependencies; other deleted elements
				// are ignored.
				if(deletedElement.getAttribute("class").contains("topic/image")){
					String reference = deletedElement.getAttribute("href");
					// An image without an href uses its keyref, where only the key before any
					// slash is looked up, so "logo/small" looks up "logo".
					if(reference == null || reference.isEmpty()){//this is a key reference
						reference = deletedElement.getAttribute("keyref");
						if(reference != null && keysMap != null){
							reference = keysMap.get(reference.split("/")[0]);
						}
					}
					// A key with no definition gives null and is skipped.
					if(reference != null) {
						deletedElements.add(reference);
					}
				}
			}
		}

		// An image that the authoring map still holds is not deleted.
		for (IxiaDocument ixiaDocument : dependenciesOfOriginalMap) {
			// An image that the authoring map still holds is kept out of the deleted set.
			deletedElements.remove(ixiaDocument.GetName());
		}

		// Matching against published dependency names ignores case.
		for (IxiaDocument ixiaDocument : dependenciesOfPublishedMap) {
			for (String deletedElement : deletedElements) {
				if(ixiaDocument.GetName().equalsIgnoreCase(deletedElement)) {
					dependenciesStatus.put(ixiaDocument, STATUSDELETED);
				}
			}
		}

	}

	/**
	 * 
	 * @param authoringNode
	 * @param publishedNode
	 * @param authoringDocument 
	 */
	private void prepareMap(RedlineMapTree authoringNode,
			RedlineMapTree publishedNode, Document authoringDocument) {

		//get deleted Nodes in a set
		Set<RedlineMapTree> deletedNodes = new HashSet<RedlineMapTree>();
		// Collects the published tree nodes for every document marked deleted; a document used in
		// several places yields several nodes.
		for (IxiaDocument ixiaDocument: dependenciesStatus.keySet()) {
			if (dependenciesStatus.get(ixiaDocument).equals(STATUSDELETED)) {
				//get its nodes from the published map tree.
				for (RedlineMapTree ixiaNode : publishedNode.findDocument(ixiaDocument)) {
					deletedNodes.add(ixiaNode);
					logger.debug("deleted Nodes are: "+ixiaNode);
				}
			}
		}

		//for each deletedNode, find it's parent and append it to all authoringNodes
		for (RedlineMapTree deletedNode: deletedNodes) {
			// The deleted node's published parent is located in the authoring tree, and the node
			// is attached under every matching authoring node.
			RedlineMapTree deletedNodeParent = deletedNode.getParentNode();
			for (RedlineMapTree ixiaNode: authoringNode.findNode(deletedNodeParent)) {
				//append the deleted node to each matching authoring node
				ixiaNode.addChildNode(deletedNode);
				// Moves the document into the collection of its new parent so it is packaged
				// alongside it.
				deletedNode.getIxiaDocument().SetCollection(ixiaNode.getIxiaDocument().GetCollection());
				// Registers the deleted document as a dependency of the authoring result.
				authoringDocument.addDocument(deletedNode.getIxiaDocument());
			}
		}
	}

	/**
	 * Returns a map's status and stores it in dependenciesStatus, recursing into child maps that
	 * are still unknown; errors are logged and give "".
	 */
	private String setMapStatus(IxiaDocument map, Map<String,String> keysMap) {
		try {

			DocumentBuilderFactory dbf = new DocumentBuilderFactory();

			ByteArrayOutputStream bos =  new ByteArrayOutputStream();

			map.GetContent().SaveTo(bos);
			org.w3c.dom.Document doc = dbf.parseBytes(bos);

			// Container maps count as unchanged and are not recorded.
			if(doc.getDocumentElement().getAttribute("class").contains(" container/container ")){
				return STATUSUNCHANGED;
			}

			logger.debug("Map passed in "+map.GetName());

			// Statuses of the images and topics this map references, matched by name.
			HashMap<IxiaDocument, String> mapChildrenStatus = traverse(doc, keysMap);

			HashSet<String> status = new HashSet<String>();
			for(IxiaDocument childStatus : mapChildrenStatus.keySet()){
				// An unknown child is a nested map, so its status is computed recursively first.
				if(mapChildrenStatus.get(childStatus).equals(STATUSUNKNOWN)){	
					logger.debug("in for/if "+STATUSUNKNOWN+" "+childStatus.GetName()+"status : "+ mapChildrenStatus.get(childStatus));
					status.add(setMapStatus(childStatus, keysMap));
				}else{
					logger.debug("in for/else "+childStatus.GetName()+"status : "+ mapChildrenStatus.get(childStatus));
					status.add(mapChildrenStatus.get(childStatus));
				}

			}

			if(status==null)
				return "";

			// Mixed child statuses mean changed, e.g. {unchanged, new} gives changed, while {new}
			// alone gives new.
			if(status.size()>1){
				dependenciesStatus.put(map, STATUSCHANGED);
				logger.debug("in status.size()>1 "+map.GetName()+"status :"+STATUSCHANGED+" ");
				return STATUSCHANGED;
			}

			// A single distinct status becomes the map's status; an empty set falls through to ""
			// without recording anything.
			String tempStatus;
			for(Iterator it = status.iterator();it.hasNext();){
				tempStatus = (String)it.next();
				dependenciesStatus.put(map, tempStatus);
				logger.debug("in for/if "+STATUSUNKNOWN+" "+map.GetName()+"status "+ tempStatus);
				return tempStatus;
			}
		} catch (Exception e) {

			logger.error("Error in setMapStatus Method "+e);
		}

		return "";

	}

	/**
	 * Writes the status of each referenced dependency onto the map's href or keyref elements and
	 * reattaches the content.
	 */
	private void writeMapStatus(IxiaDocument map, Map<String,String> keysMap) throws SystemException {
		try {

			ByteArrayOutputStream bos =  new ByteArrayOutputStream();
			ByteArrayOutputStream resultStream =  new ByteArrayOutputStream();

			map.GetContent().SaveTo(bos);

			org.w3c.dom.Document doc = dbf.parseBytes(bos);


			// Container maps are left as they are.
			if(doc.getDocumentElement().getAttribute("class").contains(" container/container ")){
				return;
			}

			logger.debug("Map passed in "+map.GetName());

			NodeList list = XPathAPI.selectNodeList(doc, "//*[@href or @keyref]");

			for(int i=0; i<list.getLength(); i++){
				Node aNode = list.item(i);

				if(aNode.getNodeType() == Node.ELEMENT_NODE){
					String hrefValue = null;
					// href wins over keyref; a keyref is resolved through the key map as a whole
					// value, with no splitting at a slash.
					Node attrNode = aNode.getAttributes().getNamedItem("href");
					if(attrNode == null){
						if(keysMap == null){
							continue;
						}
						attrNode = aNode.getAttributes().getNamedItem("keyref");
						// A missing key is logged and skipped.
						hrefValue = keysMap.get(attrNode.getNodeValue());
						if(hrefValue == null){
							logger.warn("There is no keys ["+attrNode.getNodeValue()+"] defined.");
							continue;
						}
					}else
						hrefValue = attrNode.getNodeValue();

					// only the first document with a matching name is written
					for(IxiaDocument ixiaDocument : dependenciesStatus.keySet()){ 
						if(ixiaDocument.GetName().equals(hrefValue)){
							// The whole document is reserialized after every attribute change, so
							// the last serialization holds all of them.
							resultStream.reset();
							Element elem = (Element)aNode;
							String status = dependenciesStatus.get(ixiaDocument);
							elem.setAttribute("status", status);
							elem.setAttribute("rev", REV_ATTRIBUTE.get(status));
							OutputFormat format = new OutputFormat(doc);
							format.setIndenting(true);
							XMLSerializer serializer = new XMLSerializer(format);
							serializer.setOutputByteStream(resultStream);
							serializer.serialize(doc);
							break;
						}
					}					
					
				}
				
			}
			// keep the map content when nothing was rewritten
			if(resultStream.size() > 0){
				map.AttachContent(IxiaDocument.MakeContent(resultStream.toByteArray()));
			}
			
		} catch (Exception e) {
			logger.error("Error in writeMapStatus Method "+e);
			throw new SystemException("Error in writeMapStatus Method", null);
		}
	}

	/**
	 * CRC32 over the full byte array, used by performDelta to detect changed content.
	 */
	private long getChecksum(byte[] byteArray){
		Checksum checksumEngine = new CRC32();

		// using update method we can update the byte from the byte buffer
		checksumEngine.update(byteArray,0,byteArray.length);

		// get the current checksum value
		return checksumEngine.getValue();
	}

	private HashMap<IxiaDocument, String> traverse(org.w3c.dom.Document document, Map<String, String> keysMap) throws TransformerException{

		HashMap<IxiaDocument, String> mapChildrenStatus= new HashMap<IxiaDocument, String>();

		if(document==null){
			return mapChildrenStatus;
		}

		List<NodeList> contentDependencies = new ArrayList<NodeList>();
		// Collects referenced images and topicrefs outside reltables, excluding snapshotref and
		// containerref elements; the keyref variants are added only when a key map exists.
		contentDependencies.add( XPathAPI.selectNodeList(document, "//*[contains(@class,' topic/image ')][@href]") );
		contentDependencies.add( XPathAPI.selectNodeList(document, "//*[contains(@class,' map/topicref ')][not(ancestor::*[contains(@class, ' map/reltable ')])][@href][not(contains(@class, ' snapshot/snapshotref '))][not(contains(@class,' containerref-d/containerref '))]") );
		
		if(keysMap != null){
			contentDependencies.add( XPathAPI.selectNodeList(document, "//*[contains(@class,' topic/image ')][@keyref]") );
			contentDependencies.add( XPathAPI.selectNodeList(document, "//*[contains(@class,' map/topicref ')][not(ancestor::*[contains(@class, ' map/reltable ')])][@keyref]") );
			
		}

		for(NodeList nodes : contentDependencies ){

			for(int index=0; index<nodes.getLength(); index++){
				Node aNode = nodes.item(index);
			
				if(aNode.getNodeType() == Node.ELEMENT_NODE){
					String hrefValue = null;
					Node ref = aNode.getAttributes().getNamedItem("href");
					if(ref == null) {
						if(keysMap == null){
							continue;
						}
						ref = aNode.getAttributes().getNamedItem("keyref");
						if(ref == null){
							continue;
						}
						// Keyrefs resolve through the key map as whole values; undefined keys are
						// logged and skipped.
						hrefValue = keysMap.get(ref.getNodeValue());
						if(hrefValue == null){
							logger.warn("There is no keys ["+ref.getNodeValue()+"] defined.");
							continue;
						}
					}else{
						hrefValue = ref.getNodeValue();
					}
					// Every status entry whose name equals the reference is copied, so duplicate
					// names all contribute.
					for(IxiaDocument ixiaDocument : dependenciesStatus.keySet()){ 
						if(ixiaDocument.GetName().equals(hrefValue)){
							mapChildrenStatus.put(ixiaDocument, dependenciesStatus.get(ixiaDocument)); /** get status from document itself! */
						}
					}

				}
			}
		}

		return mapChildrenStatus;
	}

	@SuppressWarnings("unused")
	private void printMap(IxiaDocument map){
		try {

			DocumentBuilderFactory dbf = new DocumentBuilderFactory();

			ByteArrayOutputStream bos =  new ByteArrayOutputStream();

			map.GetContent().SaveTo(bos);
			org.w3c.dom.Document doc = dbf.parseBytes(bos);

			// create an instance of factory, so that we can evaluate an expression
			XPathFactory xPathFactory = XPathFactory.newInstance();
			// create an  instance of XPath object
			XPath xPath = xPathFactory.newXPath();
			// create an instance of  XPath Expression object
			XPathExpression xPathExpression = xPath.compile("//*[@href]");
			// evaluate expression result on XML document
			NodeList nodes = (NodeList) xPathExpression.evaluate(doc, XPathConstants.NODESET);

			for(int index=0; index<nodes.getLength(); index++){
				Node aNode = nodes.item(index);
				if(aNode.getNodeType() == Node.ELEMENT_NODE){
					String hrefValue = aNode.getAttributes().getNamedItem("href").getNodeValue();
					String statusValue =aNode.getAttributes().getNamedItem("status").getNodeValue();
					logger.debug("document HREF "+hrefValue+" status: "+statusValue);
				}
			}

		} catch (Exception e) {
			logger.error("Error in printMap Method "+e);
		}
	}

}

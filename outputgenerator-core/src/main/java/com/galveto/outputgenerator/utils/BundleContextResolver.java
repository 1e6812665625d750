package com.galveto.outputgenerator.utils;

import com.ixia.textmlserver.IxiaDocumentServices;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.model.Bundle;
import com.galveto.outputgenerator.packager.treewalkers.BreadthFirstKeyReferenceResolver;
import com.galveto.utils.textml.TextmlPathResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Used for resolving the context of a given bundle.  This context resolver will attempt to
 * use either parents of children or description of both both to calculate all of the
 * references of a given bundle.  The description of the context is determined by the 
 * contextRoot parameter a single context root can exist for each bundle.
 * 
 */
public class BundleContextResolver {
	
	private static Logger logger = Logger.getLogger(BundleContextResolver.class);

	/**
	 * INDEX CONSTANTS
	 */
	// the name of the index used to find references to child maps
	private static final String MAPREF_CHILDMAPS = "mapref-childMaps";
	// the name of the index holding the key definition pairs
	private static final String KEYDEF_HREF_PAIR = "keydef-pairs";
	// the name of the key that corresponds to the name of the parent map
	private static final String CONTAINERREF_HREF = "containerref";
	// the name of the key that corresponds to the name of the referenced part
	private static final String CONTAINERPARTREF_HREF = "containerpartref";
		
	/**
	 * Get references associated with part indexes
	 * @param ids
	 * @param bundle
	 * @param contextMaps
	 * @throws SystemException
	 */
	private void getContextReferenceParts(IxiaDocumentServices ids, Bundle bundle, Set<String> contextMaps) throws SystemException {
		
	    // Retrieve all the parts and working maps that are in this context by inspecting
	    // the "containerpartref" index in the Textml server.
		Set<String> partSet = TEXTMLUtils.retrieveValuesFromIndex(ids, contextMaps, bundle.getTextml().getMajorVersion(), CONTAINERPARTREF_HREF,true);

		// TODO : determine if we really need to keep the parts separate from the maps
		for (String partFilename: partSet) 
		{
			// Parts go into the same set as the maps, so the key context and the document refs
			// built from it include them.
			contextMaps.add(partFilename);
		}
	}

	/**
	 * Get the context root of the bundle from the containerref index
	 * @param bundle
	 * @param documentServices
	 * @return the context root, or null if there is not exactly one
	 * @throws SystemException
	 */
	protected String retrieveContextRoot(Bundle bundle, IxiaDocumentServices documentServices) throws SystemException {
		
		List<String> refList = new ArrayList<String>();
		refList.add(bundle.getCollection() + bundle.getName());
		Set<String> values = TEXTMLUtils.retrieveValuesFromIndex(documentServices,refList,bundle.getTextml().getMajorVersion(), CONTAINERREF_HREF);
		
		// Zero or several containerref values both give null. resolveContext then resolves nothing
		// further.
		if (values.size() != 1)
			return null;

		// The index value is resolved relative to the bundle's collection.
		return TextmlPathResolver.resolveTextmlPath(bundle.getCollection(), values.iterator().next());
	}

	/**
	 * Update the context keys for this bundle.  The keys are created using the
	 * keydef-pairs index.  The format of an entry in this index is as follows:
	 * <keyword>=<xml file>
	 * The doc ID of the document is determined by merging the bundle collection
	 * with the <xml file>.
	 * @param bundle the bundle for which the keys will be updated.
	 * @param contextMaps the list of context maps
	 * @param documentService textml service used to retrieve the values from
	 *                         the server
	 * @throws SystemException 
	 */
	private void buildKeyContext(Bundle bundle, Set<String> contextMaps, IxiaDocumentServices documentService) throws SystemException{
		Map<String,String> keydefTable  = new HashMap<String,String>();
		Set<String> keydefPairs = TEXTMLUtils.retrieveValuesFromIndex(documentService, contextMaps,bundle.getTextml().getMajorVersion(), KEYDEF_HREF_PAIR);
	    logger.debug("Retrieved a total of " + keydefPairs.size() + " using the one call method.");

	    if (keydefPairs != null) {
	    	        
	    	// fill the key table with the contents of the set.
	        for (String pair: keydefPairs) {
	        	// split up the key definition
	        	 String[] split = pair.split("=");
	        	// Entries without '=' or with more than one '=' are skipped. For example,
	        	// "k1=a.xml" in collection "/c/" maps k1 to "/c/a.xml". A key defined twice keeps
	        	// the pair iterated last.
	        	if (split.length  == 2) {
	        		logger.debug("Adding " + split[0] + " = " + bundle.getCollection() + split[1] + " to key context.");
	        		keydefTable.put(split[0],bundle.getCollection() + split[1]);
	        	}
	        }
	        // Replaces any key context the bundle already had.
	        bundle.setKeyContext(keydefTable);
	    }
	}
	
	/**
	 * Fill set of referenced maps recursively from parent xml map's context document
	 * @param documentService
	 * @param bundle
	 * @param references
	 * @param contextMaps
	 * @throws SystemException
	 */
	private void getContextReferences(IxiaDocumentServices documentService, Bundle bundle, Collection<String> references, Set<String> contextMaps) throws SystemException {

		// 1- Keep only the references that were not processed yet
		Set<String> readyToProcess = new HashSet<String>();
		// contextMaps also serves as the visited set. Only names added for the first time are
		// expanded, so cyclic map references terminate.
		for (String fn : references) {
			if (contextMaps.add(fn))
				readyToProcess.add(fn);
		}

		// Stops when a level brings no new maps.
		if (readyToProcess.isEmpty()) 
			return;
		
		// 2- Get the list of children from this item
		getContextReferences(documentService, bundle,TEXTMLUtils.retrieveValuesFromIndex(documentService, readyToProcess, bundle.getTextml().getMajorVersion(), MAPREF_CHILDMAPS, true),contextMaps);
	}
	/**
	 * Update the context root and key context of the given bundle. An N- way join
	 * is computed in order to calculate all the references of a given bundle
	 * BOTH child and parent references are used.
	 * @param bundle the bundle for which the context will be resolved
	 * @param ids the textml service information for 
	 *                            the bundle.
	 * @param index the name of the index used to resolve key document  
	 *           references  
	 * @throws SystemException
	 */
	public void resolveContext(Bundle bundle, IxiaDocumentServices ids, String index) throws SystemException {

		// Set even when null, clearing any earlier context root.
		bundle.setContextRoot(retrieveContextRoot(bundle, ids));
		if (bundle.getContextRoot() != null) {

			// Get parents files
			String rootContext = bundle.getContextRoot();
			Set<String> contextMaps = new HashSet<String>();
			// Collects the context root and every map reachable from it through the child-map
			// index.
			getContextReferences(ids, bundle, Arrays.asList(rootContext), contextMaps);

			// Add the parts referenced by the context maps
			getContextReferenceParts(ids, bundle, contextMaps);
			// Document refs are set before key resolution. Keys resolved below are added on top of
			// these.
			bundle.setDocumentRefs(contextMaps);

			// retrieve key definition/key usage table
			buildKeyContext(bundle, contextMaps, ids); 
			
			// Retrieve the list of resolvable key references from the **entire** list of 
			// context maps for this bundle.  The order in which these resolved keys appears
			// is not relevant since it was retrieved using breadth first search.
			Collection<String> resolvedReferences = BreadthFirstKeyReferenceResolver.resolveKeys(bundle.getCollection() + bundle.getName(), bundle.getKeyContext(), ids, bundle.getTextml().getMajorVersion(), index);
			for (String contextMap : contextMaps)
				resolvedReferences.addAll(BreadthFirstKeyReferenceResolver.resolveKeys(contextMap, bundle.getKeyContext(), ids, bundle.getTextml().getMajorVersion(), index));
			
			// Add every unique key to the context map
			for (String reference : resolvedReferences) 
				bundle.addDocumentRef(reference);
		}
	}
	
}

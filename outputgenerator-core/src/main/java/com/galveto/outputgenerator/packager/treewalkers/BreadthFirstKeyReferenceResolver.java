package com.galveto.outputgenerator.packager.treewalkers;

import com.ixia.textmlserver.IxiaDocumentServices;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.utils.TEXTMLUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 
 * This implementation of a walker will start resolving each of the key references
 * in a breadth first manner.  On each recurse the keys will be used to resolve 
 * the next level key references.
 *
 */
public class BreadthFirstKeyReferenceResolver {

	private static Logger logger = Logger.getLogger(BreadthFirstKeyReferenceResolver.class);
	/**
	 * Get all of the references whose keys are resolvable.
	 * @param root the document from which resolution starts
	 * @param contextKeys the hashtable of keywords/initial context
	 * @param ids the service document to be used to access the textml server
	 * @param version the major version of the textml server
	 * @param index the key indexer plugin to be used
	 * @return the collection of document references represented by the keys in the document.
	 * @throws SystemException when the index cannot be retrieved
	 */
	public static Collection<String> resolveKeys(String root, Map<String,String> contextKeys, IxiaDocumentServices ids, int version, String index) throws SystemException {
		// Resolution is seeded with the root document only. The root is never in the result unless
		// a key resolves back to it.
		Set<String> resolvedObjects = new HashSet<String>();
		resolvedObjects.add(root);
		Set<String> references = new HashSet<String>();
		getKeysAsString(resolvedObjects, references, contextKeys, ids, version, index);
		return references;
	}
	
	/** 
	 * Recursively call function to resolve ALL references in BFM.
	 * @param parents the references to resolve
	 * @param references the resulting resolved references
	 * @param contextKeys the hashtable of keywords/initial context
	 * @param ids the textml connection
	 * @param version the major version of the textml server
	 * @param index the index to be used to resolve key references.
	 * @throws SystemException when the index cannot be retrieved
	 */
	private static void getKeysAsString(Set<String> parents, Set<String> references, Map<String,String> contextKeys, IxiaDocumentServices ids, int version, String index) throws SystemException {
		Set<String> children = new HashSet<String>();
		
		if (parents.size() > 0) {
			try {
				 // On an index failure the error is logged and passed to the caller.
				 Collection<String> localKeys = TEXTMLUtils.retrieveValuesFromIndex(ids, parents, version, index);

				 for (String key : localKeys) {

					 // Only the part before the first '/' is used as the key, e.g. "k1/topic"
					 // becomes "k1".
					 key = key.split("/")[0];
					 
						if (contextKeys.containsKey(key)) {
							logger.trace("Resolved key " + key + " to ["
									+ contextKeys.get(key) + "]");
							children.add(contextKeys.get(key));
						} else {
							logger.warn("Key [" + key + "] not found in context.");
						}
					}
				}
			catch (SystemException e) {
				logger.error("Unable to retrieve values from index [" + index + "]",e );
				throw e;
			}
		}
		
		// Add all the children to the final list and remove the dups
		Iterator<String> it = children.iterator();
		// Drops children already seen at an earlier level. Each reference is expanded at most
		// once, so key cycles end the recursion instead of looping.
		while(it.hasNext()){
			String child = it.next();
			if(!references.add(child)){
				it.remove();
			}
		}
		
		// resolve the next level from the newly found references
		if (children.size() > 0) {
			// Each call handles one breadth level. Recursion depth equals the number of levels
			// that produce new references.
			getKeysAsString(children, references, contextKeys, ids, version, index);
		}
	}

}

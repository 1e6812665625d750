package com.galveto.outputgenerator.packager;

import com.ixia.textmlserver.IxiaDocumentServices;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.model.Bundle;
import com.galveto.outputgenerator.packager.treewalkers.BreadthFirstKeyReferenceResolver;
import com.galveto.outputgenerator.utils.TEXTMLUtils;
import com.galveto.utils.textml.TextmlPathResolver;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the packagers of DITA documents: collects what a document references, directly or
 * through the documents it references.
 */
public abstract class DitaPackager extends Packager {

	/**
	 * Index holding the absolute paths of every document a document references (href, conref).
	 */
	protected static final String ALLREFERENCES_INDEX = "allreferences";

	/**
	 * Adds fullpath and every document it references, level by level, to the bundle's document
	 * refs. References come from the allreferences index; when the bundle has a key context, the
	 * key references of each document are resolved in it as well. Index values come back
	 * lowercase (document lookups ignore case), so each document is followed once, whatever its
	 * case.
	 * 
	 * @param documentService services used to read the indexes.
	 * @param bundle the bundle whose refs are filled.
	 * @param fullpath collection and name of the document to start from.
	 * @throws SystemException declared by the index lookups.
	 */
	protected void getChildrenReferences(IxiaDocumentServices documentService, Bundle bundle, String fullpath) throws SystemException {
		bundle.addDocumentRef(fullpath);
		Set<String> seen = new HashSet<String>();
		seen.add(fullpath.toLowerCase());
		Set<String> level = new HashSet<String>();
		level.add(fullpath);
		while (!level.isEmpty()) {
			Set<String> found = new HashSet<String>();
			Set<String> references = TEXTMLUtils.retrieveValuesFromIndex(documentService, level, bundle.getTextml().getMajorVersion(), ALLREFERENCES_INDEX);
			if (references != null) {
				found.addAll(references);
			}
			if (bundle.getKeyContext() != null) {
				for (String ref : level) {
					found.addAll(BreadthFirstKeyReferenceResolver.resolveKeys(ref, bundle.getKeyContext(), documentService, bundle.getTextml().getMajorVersion(), KEYREF_INDEX));
				}
			}
			level = new HashSet<String>();
			for (String ref : found) {
				ref = TextmlPathResolver.resolveTextmlPath("/", ref);
				if (seen.add(ref.toLowerCase())) {
					logger.debug("Adding reference " + ref);
					bundle.addDocumentRef(ref);
					level.add(ref);
				}
			}
		}
	}
}

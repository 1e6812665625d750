package com.galveto.outputgenerator.packager;

import com.ixia.textmlserver.IxiaDocBaseServices;
import com.ixia.textmlserver.IxiaDocument;
import com.ixia.textmlserver.IxiaDocumentServices;
import com.ixia.textmlserver.IxiaDocumentServices.Result;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.exceptions.UnknownDocumentException;
import com.galveto.outputgenerator.model.Bundle;
import com.galveto.utils.remoteprogressmonitor.IProgressMonitor;

import java.util.HashSet;
import java.util.Set;

/**
 * Packages a DITA map: the map is the master, and every document it references, directly or
 * through submaps, topics and keys, goes into the bundle's documents.
 */
public class DitaMapPackager extends DitaPackager {

	/**
	 * Sets the map as master and collects its references, then those of its DRM containers
	 * when it has a containerref.
	 */
	@Override
	protected void prePackageInternal(IxiaDocBaseServices docbaseService, Bundle bundle) throws SystemException, UnknownDocumentException {
		IxiaDocumentServices documentService = docbaseService.DocumentServices();
		IxiaDocument map = getMap(documentService, bundle);
		bundle.setMaster(map);

		getChildrenReferences(documentService, bundle, bundle.getCollection() + bundle.getName());
		logger.debug("Found " + bundle.getDocumentRefs().size() + " references.");

		chkIfDRMAndRetreiveDocuments(docbaseService, map, bundle);
	}

	/**
	 * Fetches the map as master and each reference once into the documents. The map is required;
	 * a reference that cannot be fetched is logged and skipped.
	 */
	@Override
	protected void packageInternal(IxiaDocBaseServices docbaseService, Bundle bundle, IProgressMonitor monitor) throws SystemException, UnknownDocumentException {
		IxiaDocumentServices documentService = docbaseService.DocumentServices();
		if (monitor != null) {
			monitor.subTask("Packaging document '" + bundle.getCollection() + bundle.getName() + "'");
		}
		bundle.setMaster(getMap(documentService, bundle));

		// Full paths already packaged, lowercase: refs may name one document in several cases.
		Set<String> packaged = new HashSet<String>();
		packaged.add((bundle.getMaster().GetCollection() + bundle.getMaster().GetName()).toLowerCase());

		for (String ref : bundle.getDocumentRefs()) {
			logger.debug("Getting Document " + ref + " from textml.");
			if (monitor != null) {
				monitor.subTask("Packaging document '" + ref + "'");
			}
			Result[] results = documentService.GetDocuments(new String[] { ref }, 127L);
			if (results[0].error != null) {
				logger.warn("Unable to retrieve reference " + ref + " this might be normal in the case of an external link.");
				continue;
			}
			if (packaged.add((results[0].document.GetCollection() + results[0].document.GetName()).toLowerCase())) {
				bundle.addDocument(results[0].document);
			}
			if (monitor != null) {
				monitor.worked(1);
			}
		}
	}

	/**
	 * The bundle's map, at the bundle's revision unless it is LATEST.
	 */
	private IxiaDocument getMap(IxiaDocumentServices documentService, Bundle bundle) throws UnknownDocumentException {
		String fullpath = bundle.getCollection() + bundle.getName();
		if (bundle.getRevision() != Bundle.LATEST) {
			fullpath += ";" + bundle.getRevision();
		}
		logger.debug("Getting Document " + fullpath + " from textml.");
		Result[] results = documentService.GetDocuments(new String[] { fullpath }, 127L);
		if (results[0].error != null) {
			throw new UnknownDocumentException(results[0].error.getMessage());
		}
		return results[0].document;
	}
}

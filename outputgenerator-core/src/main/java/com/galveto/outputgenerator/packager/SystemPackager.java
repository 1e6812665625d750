/*
 * Copies every document in the system catalog, plugin and DTD collections into the bundle.
 * packageInternal builds a query whose result space name is made unique with a new UID.
 * synchronizeSystemFiles runs that query, fetches all hits in one call, and adds each document it
 * retrieves. prePackageInternal does nothing.
 */
package com.galveto.outputgenerator.packager;

import com.ixia.textmlserver.IxiaDocBaseServices;
import com.ixia.textmlserver.IxiaDocumentServices;
import com.ixia.textmlserver.IxiaResultSpace;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.exceptions.UnknownDocumentException;
import com.galveto.outputgenerator.model.Bundle;
import com.galveto.utils.remoteprogressmonitor.IProgressMonitor;

import java.rmi.server.UID;

public class SystemPackager extends Packager {

	protected void packageInternal(IxiaDocBaseServices docbaseService, Bundle bundle, IProgressMonitor monitor)
			throws SystemException, UnknownDocumentException {
		String systemQuery = "<?xml version=\"1.0\" encoding=\"UTF-16\"?>" + 
		"<query RESULTSPACE=\"synchronizeSystemFiles"+new UID()+"\" VERSION=\"4.1\">";	
	    // anystr matches any continuation of the collection path. The catalogs and dtd entries
	    // have no trailing slash, while the plugins entry requires /system/plugins/ followed by
	    // anything.
	    systemQuery += "<property NAME=\"Collection\"><or><elem>/system/catalogs<anystr/></elem>" +
	    					"<elem>/system/plugins/<anystr/></elem><elem>/system/dtd<anystr/></elem></or></property></query>";
	    
	    synchronizeSystemFiles(systemQuery, docbaseService, bundle);
	}
	
	/**
	 * The method is synchronized on the packager instance, so concurrent calls on the same
	 * packager run one at a time.
	 */
	private synchronized void synchronizeSystemFiles(String systemQuery, IxiaDocBaseServices docbaseService, Bundle bundle){
		IxiaResultSpace results = docbaseService.SearchServices().SearchDocuments(systemQuery);
		IxiaDocumentServices.Result[] resultDoc = docbaseService.DocumentServices().
				GetDocuments(results.subList(0, results.size()), 2L);
		for (IxiaDocumentServices.Result doc : resultDoc) {
			// A document that cannot be retrieved has no document, only an error, and is skipped.
			if (doc.error != null) {
				logger.warn("Unable to retrieve system document.", doc.error);
				continue;
			}
			bundle.addDocument(doc.document);
		}
		// The logged count is the full hit count, including documents skipped because of retrieval
		// errors.
		logger.debug(results.Count() + " documents changed or added since last synchronization.");
		// The result space is released only after the documents are fetched and counted.
		results.Release();
	}

	@Override
		protected void prePackageInternal(IxiaDocBaseServices docbaseService, Bundle bundle) throws SystemException, UnknownDocumentException {
		}
	}

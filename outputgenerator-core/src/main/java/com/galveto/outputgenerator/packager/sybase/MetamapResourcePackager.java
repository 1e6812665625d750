/*
 * Packages a zipped metamap together with the documents it marks for building. prePackageInternal
 * first records the metamap's own reference in the bundle. packageInternal then fetches the
 * metamap, unzips and parses it, and passes it to packagemetamap. packagemetamap hands each
 * build-enabled attribute path to getChildrenReferences, then fetches every reference the bundle
 * now holds. The metamap itself is added last, and each fetched document advances the progress
 * monitor by one; the monitor may be null throughout.
 */
package com.galveto.outputgenerator.packager.sybase;

import com.ixia.textmlserver.IxiaDocBaseServices;
import com.ixia.textmlserver.IxiaDocumentServices;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.exceptions.UnknownDocumentException;
import com.galveto.outputgenerator.model.Bundle;
import com.galveto.outputgenerator.packager.DitaPackager;
import com.galveto.outputgenerator.utils.DocumentBuilderFactory;
import com.galveto.utils.compress.ZipManager;
import com.galveto.utils.remoteprogressmonitor.IProgressMonitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * A packager for metamaps. The metamap is stored zipped; its build-enabled
 * resources determine the other documents that are packaged with it.
 *
 */
public class MetamapResourcePackager extends DitaPackager {

	@Override
	protected void packageInternal(IxiaDocBaseServices docbaseService, Bundle bundle, IProgressMonitor monitor)
			throws SystemException, UnknownDocumentException {

		IxiaDocumentServices documentService = docbaseService.DocumentServices();
		if (monitor != null) {
			monitor.subTask("Packaging document '" + bundle.getCollection() + bundle.getName() + "'");
		}
		
		logger.debug("Getting Document " + bundle.getName() + " from textml.");
		IxiaDocumentServices.Result[] results = documentService.GetDocuments(new String[] { bundle.getCollection()
				+ bundle.getName() }, 127L);

		// A missing metamap stops packaging here, before the bundle's master or documents are
		// changed.
		if (results[0].error != null)
			throw new UnknownDocumentException(results[0].error.getMessage());

		// make sure the document is set for future reference
		bundle.setMaster(results[0].document);

		ZipManager zm = new ZipManager();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			results[0].document.GetContent().SaveTo(baos);
			
			byte[] bytes = baos.toByteArray();
			
			Map<String,ByteArrayOutputStream> outstreams = zm.uncompress(new ByteArrayInputStream(bytes));
			// Only one entry of the unzipped archive is parsed: whichever value the returned map
			// yields first. An empty archive makes get(0) throw IndexOutOfBoundsException.
			List<ByteArrayOutputStream> unzippedFiles = new ArrayList<ByteArrayOutputStream>(outstreams.values());
			DocumentBuilderFactory dbf = new DocumentBuilderFactory();

			// The no-argument factory validates, so a metamap that breaks its DTD fails here with
			// a SystemException.
			Document metamapdom = dbf.parseBytes(new ByteArrayInputStream(unzippedFiles.get(0).toByteArray()));

			// we use this in order to determine if a given resource is to be
			// packaged.
			packagemetamap(monitor, documentService, bundle, metamapdom);
			
		} catch (IOException e) {
			throw new SystemException("Unable to package metamap. [" + e.getMessage() + "]",null);
		}
		
		// add the initial document this bundle was generated for
		bundle.addDocument(results[0].document);

		if (monitor != null) {
			// notify Feedback handler that this particular document was packaged
			monitor.worked(1);
		}
	}

	private void packagemetamap(IProgressMonitor monitor,
			IxiaDocumentServices documentServices, Bundle bundle, Document dom)
			throws SystemException, UnknownDocumentException {
		
		NodeList list;
		try {
			// An attribute is taken only if its element has build='true' and no ancestor has
			// build='false'. For example, a topicref with build='true' and href='a.xml' inside a
			// group marked build='false' is skipped, while the same element outside that group
			// yields 'a.xml'.
			list = XPathAPI.selectNodeList(dom, "//*[@build='true'][not(ancestor::*[@build='false'])]/@href" +
					"|//*[@build='true'][not(ancestor::*[@build='false'])]/@chm-resource" +
					"|//*[@build='true'][not(ancestor::*[@build='false'])]/@pdf-resource" +
					"|//*[@build='true'][not(ancestor::*[@build='false'])]/@web-resource" +
					"|//*[@build='true'][not(ancestor::*[@build='false'])]/@xhtml-resource" +
					"|//*[@build='true'][not(ancestor::*[@build='false'])]/@feature-resource" +
					"|//*[@build='true'][not(ancestor::*[@build='false'])]/@plugin-resource" +
					"|//*[@build='true'][not(ancestor::*[@build='false'])]/@context-resource"+
					"|//*[@build='true'][not(ancestor::*[@build='false'])]/@source" +
					"|//*[@build='true'][not(ancestor::*[@build='false'])]/@valfile");
		} catch (TransformerException e1) {
			throw new SystemException(e1.getMessage(),null);
		}
		
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			String fullpath = node.getNodeValue();
			// Blank values such as ' ' are skipped rather than resolved.
			if (fullpath.trim().length() > 0)
				getChildrenReferences(documentServices, bundle, fullpath);
		}
		
		// The master's ID is kept so it is not added twice. prePackageInternal put the master's
		// own reference into the refs, and packageInternal adds the master after this method
		// returns.
		String id = bundle.getMaster().GetCollection()+bundle.getMaster().GetName();
		for (String ref : bundle.getDocumentRefs()) {
		
			logger.debug("Getting Document " + ref + " from textml.");
			if (monitor != null) {
				monitor.subTask("Packaging document '" + ref + "'");
			}
			IxiaDocumentServices.Result[] results = documentServices.GetDocuments(new String[] { ref }, 127L);
	
			if (results[0].error != null) {
				// An unfetchable reference is logged and skipped, and the monitor is not advanced
				// for it.
				logger.warn("Unable to retrieve reference " + ref + " this might be normal in the case of an external link.");
			}
			else {
				// The comparison ignores case, so a ref '/docs/map.xml' matches a master
				// '/docs/Map.xml' and is not added.
				if (id.compareToIgnoreCase(results[0].document.GetCollection() + results[0].document.GetName())!=0) {
					bundle.addDocument(results[0].document);
				}
				
				if (monitor != null) {
					// notify Feedback handler that this particular document was packaged
					monitor.worked(1);
				}
			}
		
		}
	}

	@Override
	protected void prePackageInternal(IxiaDocBaseServices docbaseService,
			Bundle bundle) throws SystemException, UnknownDocumentException {
		bundle.addDocumentRef(bundle.getCollection()+bundle.getName());
	}
}

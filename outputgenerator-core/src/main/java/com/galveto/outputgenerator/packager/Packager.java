/*
 * Base for the packagers. Each public entry point opens its own TextML connection, runs work
 * against it, and logs out in a finally block. _prePackage runs only prePackageInternal. _package
 * runs prePackageInternal and then packageInternal. _createContext resolves the bundle context
 * through the keyref index. Each of these stores the given Config in a field that getConfig
 * exposes to the subclass hooks. chkIfDRMAndRetreiveDocuments follows a map's container reference
 * through chained reference searches and records each document it finds in the bundle.
 */
package com.galveto.outputgenerator.packager;

import com.ixia.textmlserver.IxiaDocBaseServices;
import com.ixia.textmlserver.IxiaDocument;
import com.ixia.textmlserver.IxiaDocumentServices;
import com.ixia.textmlserver.IxiaResultSpace;
import com.ixia.textmlserver.IxiaSearchServices;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.exceptions.UnknownDocumentException;
import com.galveto.outputgenerator.model.Bundle;
import com.galveto.outputgenerator.utils.BundleContextResolver;
import com.galveto.outputgenerator.utils.Config;
import com.galveto.outputgenerator.utils.DocumentBuilderFactory;
import com.galveto.utils.remoteprogressmonitor.IProgressMonitor;
import com.galveto.utils.textml.IxiaTextMLManager;
import com.galveto.utils.textml.Server;
import com.galveto.utils.textml.TextmlPathResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class Packager {
	/**
	 * This is the name of the index that _createContext passes to BundleContextResolver.
	 */
	protected static String KEYREF_INDEX = "keyref";
	protected static Logger logger = Logger.getLogger(Packager.class);
	/**
	 * The name is used only in the debug log line and in toString.
	 */
	protected String name;

	protected Config config;

    public Packager() {
    }

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	protected abstract void packageInternal(IxiaDocBaseServices docbaseService, Bundle bundle, IProgressMonitor monitor) throws SystemException, UnknownDocumentException;
    protected abstract void prePackageInternal(IxiaDocBaseServices docbaseService, Bundle bundle) throws SystemException, UnknownDocumentException;

	/**
	 * Pre-packaging runs without a progress monitor and never calls packageInternal.
	 */
	public void _prePackage(Bundle bundle, Config config) throws SystemException {
    	_package(bundle, true, config, null);
    }

    public void _package(Bundle bundle, Config config, IProgressMonitor monitor) throws SystemException {
    	_package(bundle, false, config, monitor);
    }

    /**
     * Stores the config and resolves the bundle context through the keyref index, on a connection
     * of its own that is logged out afterwards.
     */
    public void _createContext(Bundle bundle, Config config) throws SystemException {
    	this.config = config;
		IxiaTextMLManager textml = connectServer(bundle, config);
		try {
			BundleContextResolver bcr = new BundleContextResolver();
			bcr.resolveContext(bundle, textml.getDocumentServices(), KEYREF_INDEX);
		} finally {
			textml.logout();
		}
    }

	/**
	 * Pre-packaging always runs first, and packaging follows only when prePackageOnly is false. An
	 * UnknownDocumentException from either hook is logged and rethrown as SystemException with the
	 * server, docbase and path. The finally block logs out on success and failure alike.
	 */
	private void _package(Bundle bundle, boolean prePackageOnly, Config config, IProgressMonitor monitor) throws SystemException {
		this.config = config;
    	IxiaTextMLManager textml = connectServer(bundle, config);

    	logger.debug(name + " packaging document "+bundle.getName());
		try {
			prePackageInternal(textml.getIdbs(), bundle);
			if (!prePackageOnly) {
				packageInternal(textml.getIdbs(), bundle, monitor);
			}
		} catch (UnknownDocumentException e) {
			logger.error("Document does not exist on "+textml.getServer().getServerAddressWithPortString()+":"+ textml.getDocbaseName()+". "+
				                bundle.getCollection() + bundle.getName() + "\n\n" + e.getMessage());
			throw new SystemException("Document does not exist on "+ textml.getServer().getServerAddressWithPortString()+":"+textml.getDocbaseName()+". "+
				                bundle.getCollection() + bundle.getName() + "\n\n" + e.getMessage(), null);
		} finally {
			// These lines run from the finally block, so "Packaging Done" is logged even when
			// packaging failed.
			logger.info("Packaging Done");
			logger.info("Closing connection to TEXTML Server");
			textml.logout();
		}
	}

	private IxiaTextMLManager connectServer(Bundle bundle, Config config) throws SystemException {
		this.config = config;
		Server server;
		String docbaseName;
		// The bundle's server and docbase are used only when both are non-empty. Otherwise both
		// come from config, so the two sources are never mixed; for example, host "h" with docbase
		// "" uses config's server and config's docbase.
		if (bundle.getTextml().getHost().length() == 0 || bundle.getDocbase().length() == 0) {
			server = config.getTextml();
			docbaseName = config.getDocbase();
		} else {
			server = bundle.getTextml();
			docbaseName = bundle.getDocbase();
	   	}
		IxiaTextMLManager textmlConnection = new IxiaTextMLManager();
		try {
			// The user always comes from config, whichever server is chosen.
			boolean success = textmlConnection.login(server, docbaseName, config.getUser());
			if (!success) {
				throw new SystemException("Unable to connect to " + server + " and docbase " + docbaseName, new byte[0]);
			}
		} catch (Exception e) {
			logger.error("Unable to connect to " + server  + " and docbase " + docbaseName, e);
			throw new SystemException("Unable to connect to " + server + " and docbase " + docbaseName, new byte[0]);
		}
		return textmlConnection;
	}

	public Config getConfig(){
		return this.config;
	}

	protected void chkIfDRMAndRetreiveDocuments(IxiaDocBaseServices docbaseService, IxiaDocument doc, com.galveto.outputgenerator.model.Bundle bundle)  throws SystemException, UnknownDocumentException {
		// The document content is saved to bytes and parsed, and only the first containerref href
		// anywhere in it is followed. That href is resolved against the document's own collection.
		// Each later lookup searches for a document that references the path just found, going up
		// to three levels, which are logged as version, release and product. Any failure,
		// including a SystemException, is rethrown as UnknownDocumentException.
		try{
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			doc.GetContent().SaveTo(outputStream);

			DocumentBuilderFactory dbf = new DocumentBuilderFactory(false);

			Document document =
					dbf.parseBytes(new ByteArrayInputStream(outputStream.toByteArray()));
			Node node = XPathAPI.selectSingleNode(document, "//containerref/@href");
			if(node != null){
				logger.info("This is a DRM map ["+doc.GetName()+"], proceed to find countainer's dependecies ["+node.getNodeValue()+"].");
				IxiaDocument iDoc = getIxiaDocument(docbaseService, TextmlPathResolver.resolveTextmlPath(doc.GetCollection(),node.getNodeValue()));
				if(iDoc != null){
					logger.info("\tVersion found ["+iDoc.GetName()+"]");
					bundle.addDocumentRef(iDoc.GetCollection()+iDoc.GetName());

					// The search is by the found document's full path, so the next level is
					// whichever document references this one.
					iDoc = getIxiaDocument(docbaseService, iDoc.GetCollection()+iDoc.GetName());
					if(iDoc != null){
						logger.info("\tRelease found ["+iDoc.GetName()+"]");
						bundle.addDocumentRef(iDoc.GetCollection()+iDoc.GetName());

						iDoc = getIxiaDocument(docbaseService, iDoc.GetCollection()+iDoc.GetName());
						if(iDoc != null){
							logger.info("\tProduct found ["+iDoc.GetName()+"]");
							bundle.addDocumentRef(iDoc.GetCollection()+iDoc.GetName());
						}
					}
				}
			}
		} catch (Exception e) {
			throw new UnknownDocumentException("Could not parse xml document." + e);
		}
	}

	private IxiaDocument getIxiaDocument(IxiaDocBaseServices docbaseService, String fullpath) {
		// getIxiaDocument returns the first document under /content/releases/ whose allreferences
		// key matches fullpath. It returns null when there is no hit or the retrieval reports an
		// error. The result space name gets the current time in milliseconds, so repeated queries
		// use different names.
		IxiaDocument iDoc = null;

		String query = "<?xml version=\"1.0\" encoding=\"UTF-16\"?>\r\n";
		query += "<!DOCTYPE query PUBLIC \"-//IXIA//DITA CMS QUERY\" \"cms_query.dtd\">\r\n";
		query += "<query RESULTSPACE=\"DitaMapPackager." + System.currentTimeMillis() + "\" VERSION=\"4.3\">\r\n";
		query += "\t<andkey>\r\n";
		query += "\t\t<property NAME=\"collection\">\r\n";
		query += "\t\t\t<elem>/content/releases/</elem>\r\n";
		query += "\t\t</property>\r\n";
		query += "\t    <key NAME=\"allreferences\">\r\n";
		// The path is escaped as element text, so "&", "<" and ">" are taken literally.
		query += "\t        <elem>"+fullpath.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")+"</elem>\r\n";
		query += "\t    </key>\r\n";
		query += "\t</andkey>\r\n";
		query += "</query>\r\n";

		IxiaSearchServices iss = docbaseService.SearchServices();

		IxiaResultSpace resultsSpace = iss.SearchDocuments(query);
		if(resultsSpace.size() > 0){
			// Only the first hit is fetched, even when the search matched several documents.
			IxiaDocumentServices.Result[] results = docbaseService.DocumentServices().GetDocuments(resultsSpace, 1L);
			if (results[0].error != null) {
				logger.warn("Unable to retrieve reference " + fullpath + " this might be normal in the case of an external link.");
			} else {
				iDoc = results[0].document;
			}
		}

		//clean up resultsSpace
		resultsSpace.Release();
		return iDoc;
	}

	@Override
	public String toString() {
		return "Packager{" +
				"name='" + name + '\'' +
				'}';
	}
}

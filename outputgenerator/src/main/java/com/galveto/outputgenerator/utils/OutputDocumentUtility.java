package com.galveto.outputgenerator.utils;

import com.ixia.textmlserver.IxiaDocument;
import com.galveto.outputgenerator.Document;
import com.galveto.outputgenerator.collections.StackManager;
import com.galveto.outputgenerator.corba.CORBAServer;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.model.Bundle;
import com.galveto.outputgenerator.packager.Packager;
import com.galveto.outputgenerator.packager.SystemPackager;
import com.galveto.utils.remoteprogressmonitor.IProgressMonitor;
import com.galveto.utils.textml.Server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;

/**
 * Utility class for general work with document object.
 * 
 *
 */
public class OutputDocumentUtility {

	/**
	 * Shared by every instance; the class holds no other state.
	 */
	private static Logger logger = Logger.getLogger(OutputDocumentUtility.class);

	/**
	 * Building name of temp directory for threads working to perform output
	 * generation. It will be unique name based on user who requested the
	 * generation and requesting thread ID.
	 * 
	 * @return String : Thread directory name.
	 */
	public String buildThreadDirName(Document document) {

		if (null == document) {
			throw new IllegalArgumentException("Document pass can not be null.");
		}

		String threaddir = null;

		// The output type prefix is only added when a publisher is present, so a null publisher
		// always yields the plain threadId.millis form.
		if (document.getPublisher() != null) {
			if (!(document.getPublisher().getName() == null || document
					.getPublisher().getName().isEmpty())) {
				threaddir = ""
						+ document.getPublisher().getName()
						+ "."
						+ Thread.currentThread().getId()
						+ "."
						+ new java.util.Date().getTime();
			} else if (!(document.getPublisher().getEmail() == null || document
					.getPublisher().getEmail().isEmpty())) {
				threaddir = ""
						+ document.getPublisher().getEmail()
						+ "."
						+ Thread.currentThread().getId()
						+ "."
						+ new java.util.Date().getTime();
			} else {
				threaddir = "" + Thread.currentThread().getId() + "."
						+ new java.util.Date().getTime();
			}

			if (null != document.getOutputType()
					&& null != document.getOutputType().getName()
					&& !document.getOutputType().getName().isEmpty()) {
				threaddir = document.getOutputType().getName() + "."
						+ threaddir;
			}
		}

		if (null != threaddir && threaddir.length() != 0) {
			File validationFileName = new File(threaddir);
	
			// Probes the name by creating it relative to the working directory. mkdir also returns
			// false when the folder already exists, so a clash or an unusable character falls back
			// to threadId.millis.
			boolean fileCreationResult = validationFileName.mkdir();
			if (fileCreationResult) {
				validationFileName.delete();
			} else {
				threaddir = "" + Thread.currentThread().getId() + "."
						+ new java.util.Date().getTime();
			}
		} else {
			threaddir = "" + Thread.currentThread().getId() + "."
					+ new java.util.Date().getTime();
		}
		return threaddir;
	}

	/**
	 * Returns null only when packaging fails. A write failure is only logged, leaving tempdir and
	 * threaddir unset on the returned document.
	 */
	public Document setupSystemPackager(Document doc) {

		Document dtdDocument = new Document();
		String address = doc.getAddress();
		String docbase = doc.getDocbase();

		logger.info("Trying to get dtds from textml");

		// setting up system packager
		SystemPackager packager = new SystemPackager();

		// preparing configuration
		int port = 0;

		// Address is "host" or "host:port"; with no colon the port stays 0. A non-numeric port
		// throws NumberFormatException.
		if (address.contains(":")) {
			port = Integer.parseInt(address.substring(address.indexOf(":") + 1));
			address = address.substring(0, address.indexOf(":"));
		}
		Config config = CORBAServer.prepareConfiguration(address, port);

		// getting server
		Server textml = config.getTextml();
		Bundle bundle = new Bundle(textml, docbase);

		try {
			packager._package(bundle, config, null);
		} catch (SystemException se) {
			logger.error("Oppps somehting went wrong while getting dtds: " + se);
			return null;
		}

		logger.info("finished getting dtds from textml");
		dtdDocument.setDocuments(bundle.getDocuments());
		try {
			String threaddir = buildThreadDirName(doc);
			String outputDir = writeDocument(dtdDocument, threaddir);
			dtdDocument.setTempdir(outputDir);
			dtdDocument.setThreaddir(threaddir);
		} catch (SystemException | IOException | TransformerException
				| URISyntaxException e) {
			logger.error("Oppps somehting went wrong while writing dtds to disk: "
					+ e);
		}
		return dtdDocument;
	}

	/**
	 * Put Document's Ixia Documents contents down on disk and return a path
	 * pointing to the folder containing the Document's Ixia Documents (files
	 * and folders).
	 * 
	 * @param document
	 *            : Document containing items to write on disk.
	 * @param threaddir
	 *            : Folder name on disk where to put Document's Ixia Documents.
	 * @return Path to folder where Ixia Documents were put.
	 * @throws SystemException
	 * @throws IOException
	 * @throws TransformerException
	 * @throws URISyntaxException
	 */
	public String writeDocument(Document document, String threaddir)
			throws SystemException, IOException, TransformerException,
			URISyntaxException {

		String tempdir;

		FileOutputStream fos;

		if (null == document) {
			throw new IllegalArgumentException(
					"Null can not be passed as a document.");
		}

		if (null == threaddir || threaddir.isEmpty()) {
			throw new IllegalArgumentException(
					"Folder name can not be null or empty.");
		}

		// The root is two levels above the /catalogs resource folder, then
		// temp/threaddir/. Without that resource getResource returns null and this throws.
		tempdir = getClass().getResource("/catalogs").toURI().getPath()
				+ File.separator + ".." + File.separator + ".."
				+ File.separator + "temp" + File.separator + threaddir
				+ File.separator;

		File baseDir = new File(tempdir);

		for (IxiaDocument ixiaDocument : document.getDocuments()) {
			// Collection and name are joined without a separator, so each collection value
			// supplies its own trailing separator.
			File collectionDir = new File(tempdir + ixiaDocument.GetCollection());
			// Stops collection or name values containing ".." or absolute parts from writing
			// outside tempdir.
			if (!isInsideDirectory(baseDir, collectionDir)) {
				throw new IOException("Collection ["
						+ ixiaDocument.GetCollection()
						+ "] resolves outside of output folder.");
			}
			collectionDir.mkdirs();
			// Documents without content only get their collection folder created.
			if (ixiaDocument.GetContent() != null) {
				File targetFile = new File(tempdir
						+ ixiaDocument.GetCollection() + ixiaDocument.GetName());
				if (!isInsideDirectory(baseDir, targetFile)) {
					throw new IOException("Document ["
							+ ixiaDocument.GetCollection()
							+ ixiaDocument.GetName()
							+ "] resolves outside of output folder.");
				}
				fos = new FileOutputStream(targetFile);
				try {
					ixiaDocument.GetContent().SaveTo(fos);
				} finally {
					fos.close();
				}
			}
		}
		return tempdir;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The appended separator
	 * keeps "/temp/abcd" from passing as inside "/temp/abc".
	 */
	private static boolean isInsideDirectory(File baseDir, File target)
			throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath)
				|| targetPath.startsWith(basePath.endsWith(File.separator)
						? basePath : basePath + File.separator);
	}

	/**
	 * Setup packager configuration and package Document using its packager.
	 * 
	 * @param document
	 *            : Document to set-up packaging for.
	 */
	public void packageDocument(Document document, IProgressMonitor monitor) {

		// Packaging failures are not thrown; the document carries the error and is pushed on the
		// StackManager stack instead.
		Packager packager = document.getPackager();

		String address = document.getAddress();

		int port = 0;
		if (document.getAddress().contains(":")) {
			address = address.substring(0, address.indexOf(":"));
			port = Integer.parseInt(document.getAddress().substring(
					document.getAddress().indexOf(":") + 1));
		}

		Config config = CORBAServer.prepareConfiguration(address, port);
		// getting server
		Server textml = config.getTextml();
		Bundle bundle = new Bundle(document.getDocumentid(),
				document.getCollection(), textml, document.getDocbase());

		try {
			packager._createContext(bundle, config);
			packager._prePackage(bundle, config);
			// Set before _package so the master from _prePackage stays on the document even if the
			// later step fails.
			document.setIxiaDocument(bundle.getMaster());
			document.setDocumentRefs(bundle.getDocumentRefs());
		} catch (SystemException se) {
			document.setError(se);
			StackManager.getInstance().getStack().add(document);
			return;
		}

		try {
			packager._package(bundle, config, monitor);
			document.setIxiaDocument(bundle.getMaster());
			document.setDocuments(bundle.getDocuments());
			logger.debug("Packaged [" + document.getDocuments().size()
					+ "] documents.");
		} catch (SystemException se) {
			document.setError(se);
			StackManager.getInstance().getStack().add(document);
			return;
		}
	}
}

/*
 * Runs an Ant build over documents fetched from the content server and packages what it produces.
 * process checks the system definitions, loads the build file they name from the classpath, and
 * writes the master and related IxiaDocument objects with their metadata sidecar files into the
 * temp directory. It then sets job properties and user parameters on the Ant project and runs the
 * configured target. The output directory is zipped into the Document, or the whole temp directory
 * if an error was recorded, and the configured clean target runs last. Per-thread log routing
 * relies on MDC keys set before the documents are written and removed once the build ends.
 */
package com.galveto.outputgenerator.preprocessor;

import com.ixia.textmlserver.IxiaDocument;
import com.galveto.outputgenerator.Document;
import com.galveto.outputgenerator.appenders.ThreadAwareFileAppender;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.BuildFile;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.utils.DocumentBuilderFactory;
import com.galveto.outputgenerator.utils.SVGutils;
import com.galveto.utils.compress.ZipManager;
import com.galveto.utils.io.CMSFilenameUtils;
import com.galveto.utils.io.FileSystemHelper;
import com.galveto.utils.remoteprogressmonitor.IProgressMonitor;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.listener.Log4jListener;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

public class AntProcessor extends Preprocessor {
	private static Logger logger = Logger.getLogger(AntProcessor.class);
	
	
	/**
	 * These names equal the Ant property names that prepareProperties sets for the server address
	 * and the docbase.
	 */
	public static final String TEXTML_ADDRESS = "outgen.job.textmlserver.name";
	public static final String TEXTML_DOCBASE = "outgen.job.docbase.name";

	/**
	 * Failures inside the build are recorded on the document with setError rather than thrown. A
	 * missing definition map or an unparsable build file returns at once, before any document is
	 * written and without running the clean target.
	 */
	protected void process(
			Document document, 
			BuildFile buildfile, 
			IProgressMonitor monitor) {
		logger.info("Processing " + AntProcessor.class.getSimpleName()
				+ " ... " + name);

		// Both the build file and the target are looked up in systemdefs, so an empty map makes
		// the job impossible: the error is set and no Ant project is created.
		if (systemdefs == null || systemdefs.size() == 0) {
			logger.error("Processor requires system defined parameters.");
			document.setError(new SystemException(
					"Processor requires system defined parameters.",
					new byte[0]));
			return;
		}
		
		// A fresh Project per call keeps one job's properties out of the next. init loads the
		// default task and type definitions, which must happen before the build file is parsed.
		Project ant = new Project();
		ant.init();

		Log4jListener logListener = null;
		/*
		 * Parsing build file
		 */
		try {
			// The buildfile definition is resolved as a classpath resource and must map to a file
			// URI, since it becomes a File. ant.file is set before parsing so the build file can
			// see its own path.
			File file = new File(getClass().getResource(systemdefs.get("buildfile")).toURI());
			ant.setProperty("ant.file", file.getAbsolutePath());
			ProjectHelper.configureProject(ant, file);
		} catch (URISyntaxException | BuildException ex) {
			document.setError(new SystemException(ex.getMessage(), null));
			return;
		}
		
		
		try {
			// write the contents of the master and related documents
			// to a temporary directory.
			// Get the document id without extension (the request's when the packager set no master)
			String noextension = removeExtension(document.getIxiaDocument() != null ? document.getIxiaDocument().GetName() : document.getDocumentid());

			// MDC values are thread-local, so the thread name and this job's log path are visible
			// only on this thread. The path equals the outgen.job.build.log.filename value set
			// later: tempdir /tmp/j and name guide.ditamap give /tmp/j/guide.build.html.
			MDC.put("BUILD_LOG", Thread.currentThread().getName());
			MDC.put("BUILD_LOG_PATH", tempdir+File.separator+noextension+".build.html");
			// Documents are written before the properties are set, so a failing master ends the
			// job before the output directory is created.
			prepareDocuments(document);

			// collect various properties that have a known location
			// like: source, writer, publisher, wizard temp, etc.
			
				
			String outputdir = prepareProperties(document, ant, buildfile);
			// Parameters go in after the job properties, and Project.setProperty overwrites an
			// existing non-user property. A parameter that shares a name with a job property
			// therefore replaces it.
			prepareParameters(document, ant);

			long startTime = System.currentTimeMillis();
			// The listener forwards Ant build events to log4j. It is attached only here, so events
			// from parsing the build file above do not pass through it.
			logListener = new Log4jListener();
			ant.addBuildListener(logListener);
			try {
				logger.debug("Excuting target [" + systemdefs.get("target")+"]");
				ant.executeTarget(systemdefs.get("target"));
				logger.debug("Target execution completed [" + systemdefs.get("target")+"]");
			} finally {
				// Placed in finally so the build log is copied into the output even when the
				// target throws. The exception then still reaches the catch blocks below.
				copyOTLogs(ant, outputdir);
			}
			logger.debug("Output Processing took "
					+ (System.currentTimeMillis() - startTime) + " ms.");

			// A cancelled monitor leaves the document without output from this step; a null
			// monitor means no cancellation check is made.
			if (monitor == null || !monitor.isCanceled()) {
				List<File> files = FileSystemHelper
						.visitAllFiles(new File(outputdir));
				if (files.size() != 0) {
					
					// The whole output directory is compressed only when at least one file exists
					// below it.
					ByteArrayOutputStream baos =  (new ZipManager())
							.compress(outputdir);
					document.setDocument(baos);
				} else {
					// place a single zero byte in the stream to pass the document publication
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					baos.write(0);
					document.setDocument(baos);
				}
			}
		} catch (SystemException e) {
			// A SystemException keeps its own message and payload, while any other exception is
			// wrapped with an empty byte array.
			logger.error("System Exception", e);
			document.setError(e);
		} catch (Exception e) {
			logger.error("Exception", e);
			document.setError(new SystemException(e.getMessage(), new byte[0]));
		}finally{
			// Runs on success and failure alike: the MDC keys are dropped and every
			// ThreadAwareFileAppender on the root logger is asked to close for this thread name.
			MDC.remove("BUILD_LOG");
			MDC.remove("BUILD_LOG_PATH");
			cleanAppender(Thread.currentThread().getName());
		}
		

		// When an error is recorded, the document's stream is replaced by a zip of the whole temp
		// directory, so the caller gets everything written there for inspection. A failure to zip
		// is only printed, which leaves whatever stream was set before.
		if (document.getError() != null) {
			logger.info("Zipping temp folder...");
			try {
				// Use compress(String path) to include directory structure
				// (for image, etc.).
				ByteArrayOutputStream baos = (new ZipManager())
				.compress(tempdir+File.separator);
				
				document.setDocument(baos);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The clean target runs after packaging, so it cannot remove output before that output is
		// zipped.
		cleanOutputDirectory(ant);
		
		logger.info("Done Processing " + AntProcessor.class.getSimpleName()
				+ ". " + name);
		// Detaches the listener added before the target ran.
		ant.removeBuildListener(logListener);
	}

	/**
	 * Runs the target named by the clean definition. A BuildException is logged only as a warning,
	 * so a failed cleanup never changes the job's result.
	 */
	private void cleanOutputDirectory(Project ant) {
		String cleanTask = systemdefs.get("clean");
		try{
			logger.info("Runnning clean task \""+cleanTask+"\"");
			ant.executeTarget(cleanTask);
		}catch(BuildException be){
			logger.warn("Error runnning clean task \""+cleanTask+"\"", be);
		}
		
	}

	/**
	 * Copy OT log files to output directory. Configured by the "keep.log.files" parameter
	 * @param ant ant project
	 * @param outputdir outputdir
	 */
	private void copyOTLogs(Project ant, String outputdir) {
		// The log path is read back from the project property set in prepareProperties, so this
		// must run after that call. The copy keeps the log's file name inside outputdir.
		String buildlog = ant.getProperty("outgen.job.build.log.filename");
		String keeplogfiles = systemdefs.get("keep.log.files");
		// parseBoolean returns true only for the text true in any letter case, so a missing or
		// different value skips the copy.
		if(Boolean.parseBoolean(keeplogfiles)){
			//try to copy log files to output directory
			try {
				File buildlogFile = new File(buildlog);
				FileSystemHelper.copyFile(new File(buildlog),new File(outputdir,buildlogFile.getName()));
			} catch (IOException e) {
				logger.error("Unable to copy log files to [" + outputdir + "]", e);
			}
		}else{
			logger.info("Output Generator not configured to copy log files in output directory. Please add [keep.log.files] parameter to preprocessors.xml.");
		}
	}

	/**
	 * Only appenders attached to the root logger are visited; appenders on other loggers are not
	 * closed here.
	 */
	private void cleanAppender(String threadName) {
		// to clean a file appender for a specific thread
		Logger rootLogger = Logger.getRootLogger();
		Enumeration<Appender> appenders = rootLogger.getAllAppenders();
		while(appenders.hasMoreElements()){
			Appender appender = appenders.nextElement();
			if(appender instanceof ThreadAwareFileAppender){
				((ThreadAwareFileAppender)appender).close(threadName);
			}
		}
	}

	/**
	 * A null parameter list leaves the project unchanged. Each parameter with a non-empty value
	 * becomes an Ant property under the parameter's own name.
	 */
	private void prepareParameters(Document document, Project ant) {
		if(parameters != null){
			for (Parameter param : parameters) {
				if(param.getValue() != null && param.getValue().length() > 0){
					logger.debug("Adding parameter "+param.getName()+" with value "+param.getValue());
					ant.setProperty(param.getName(), param.getValue());
				}
			}
		}
	}
	
	/**
	 * Write IxiaDocument to a directory named after the document collection
	 * 
	 * @param document
	 * @throws SystemException
	 */
	private void prepareDocuments(Document document) throws SystemException {
		logger.debug("Preparing documents");
		IxiaDocument master = document.getIxiaDocument();
		// The master is written first, and null content aborts the whole job. A failure on any
		// related document also ends the loop with a SystemException. The system and null
		// packagers set no master: only their documents are written.
		if (master != null) try {
			// Each document is written below tempdir followed by its collection path, which is
			// created first: tempdir /tmp/j and collection /books/ give /tmp/j/books/.
			new File(tempdir + master.GetCollection()).mkdirs();
			IxiaDocument.Content content = master.GetContent();
			if(content == null)
				throw new SystemException("Master document was removed from the processing queue. No document to process.", null);
			writeDocument(document, master);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage(), null);
		} catch (TransformerException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage(), null);
		}

		// Related documents are written after the master, so one with the same collection and name
		// overwrites the master's files.
		for (IxiaDocument ixiadocument : document.getDocuments()) {
			new File(tempdir + ixiadocument.GetCollection()).mkdirs();
			try {
				writeDocument(document, ixiadocument);
			} catch (IOException e) {
				throw new SystemException(e.getMessage(), null);
			} catch (TransformerException e) {
				throw new SystemException(e.getMessage(), null);
			}
		}

	}

	/**
	 * Add TextML Locator PI to the document.
	 * We assume that the document revision is the latest revision. We use the version list from textml to get the latest revision.
	 * 
	 * @param outputGeneratorDocument Output Generator Document. Used to get TextML address and docbase information. 
	 * @param document textML document. Used to get the collection and document name.
	 * @return document tree with new PI
	 * @throws IOException
	 * @throws SystemException
	 */
	private org.w3c.dom.Document addLocatorProcessingInstruction(Document outputGeneratorDocument, IxiaDocument document) throws IOException, SystemException {
		// The locator carries two pseudo-attributes. url joins the address, a slash, the docbase,
		// the collection and the name: host, base, /c/ and f.ditaval end in host/base/c/f.ditaval.
		// revision is the string form of the whole previous-version list.
		String address = outputGeneratorDocument.getAddress();
		String docbase = outputGeneratorDocument.getDocbase();
		String path = document.GetCollection() + document.GetName();
		String revision = document.GetPreviousVersionList().toString();
		
		String url = "url=\"textml://"+address+"/"+docbase+path+"\"";
		String revisionAttr = "revision=\""+revision+"\"";
		
		IxiaDocument.Content content = document.GetContent();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The content is buffered fully in memory and parsed into a DOM so the instruction can be
		// added.
		content.SaveTo(baos);
		org.w3c.dom.Document doc = new DocumentBuilderFactory(false).parseBytes(baos);
		ProcessingInstruction pi = doc.createProcessingInstruction("galveto.document.locator", url+" "+revisionAttr);
		Node root = doc.getDocumentElement();
		// Appending to the root element places the instruction after the root's existing children,
		// inside the element rather than before it.
		root.appendChild(pi);
		
		return doc;
	}

	
	/**
	 * Write IxiaDocument content and metadata to disk
	 * 
	 * @param outputGeneratorDocument
	 * @param ixiadocument
	 * @throws SystemException
	 * @throws IOException
	 * @throws TransformerException 
	 */
	private void writeDocument(Document outputGeneratorDocument, IxiaDocument ixiadocument) throws SystemException,
	IOException, TransformerException {
		// noext names the sidecar files and the .zip copies: the name logo.image gives logo.zip,
		// logo.indexedcontent, logo.customproperties and logo.properties.
		String noext = removeExtension(ixiadocument.GetName());

		// save content as a file
		if (ixiadocument.GetContent() != null) {
			// Documents ending in .ditaval are rewritten rather than copied: an identity
			// Transformer serializes the DOM with the locator under the original name.
			if(ixiadocument.GetName().endsWith(".ditaval")){
				//add locator ProcessingInstruction
				org.w3c.dom.Document xmlDocument = addLocatorProcessingInstruction(outputGeneratorDocument, ixiadocument);
				//save the document
				if(xmlDocument != null){
					FileOutputStream fos = new FileOutputStream(tempdir+ ixiadocument.GetCollection() + ixiadocument.GetName());
					TransformerFactory factory = TransformerFactory.newInstance();
					Transformer transformer = factory.newTransformer();
					DOMSource source = new DOMSource(xmlDocument);
					Result result = new StreamResult(fos);
					try {
						// fos is closed in finally, so a failed transform does not leave the file
						// open.
						transformer.transform(source, result);
					} finally {
						fos.close();
					}
				}
			}else{
				FileOutputStream fos = null;
				// For .image and .res documents the raw content is still saved at the end of this
				// block, but to noext.zip instead of the original name; the extraction steps below
				// add files next to it.
				if (ixiadocument.GetName().endsWith(".image")) {
					
					fos = new FileOutputStream(tempdir
							+ ixiadocument.GetCollection() + noext + ".zip");
					// The indexed content is parsed as XML metadata describing the image formats.
					// checkImageCoherency only logs problems and never stops the write.
					org.w3c.dom.Document dom = new DocumentBuilderFactory()
					.parseString(ixiadocument.GetIndexedContent());
					//debug image checks
					checkImageCoherency(dom, ixiadocument.GetName());
					// get default format, we only keep the default format
					Node format = XPathAPI
					.selectSingleNode(dom, "//defaultformatname");
					// The entry to extract is chosen by a wildcard made of the internal base name
					// of noext, an underscore and the default format name, so only the default
					// format is unpacked.
					String wildcard = CMSFilenameUtils
					.getInternalBaseFileName(noext);
					wildcard += ("_" + format.getTextContent());
					ZipManager zm = new ZipManager();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// The content is buffered once in baos, and the same bytes feed the extraction
					// and are passed on to extractSVG.
					ixiadocument.GetContent().SaveTo(baos);
					zm.uncompress(new ByteArrayInputStream(baos.toByteArray()),
							wildcard, tempdir + ixiadocument.GetCollection(),
							noext + ".image");

					//svgutils
					String formatName = format.getTextContent();
					String workDirectory = tempdir + ixiadocument.GetCollection();
					String filename = noext + ".image";
					SVGutils svgUtils = new SVGutils();
					svgUtils.extractSVG(dom, formatName, workDirectory, filename, zm, baos);
				} else if (ixiadocument.GetName().endsWith(".res")) {
					fos = new FileOutputStream(tempdir
							+ ixiadocument.GetCollection() + noext + ".zip");
					org.w3c.dom.Document dom = new DocumentBuilderFactory()
						.parseString(ixiadocument.GetIndexedContent());
					ZipManager zm = new ZipManager();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ixiadocument.GetContent().SaveTo(baos);

					// check if default item exists
					String defaultItemName = null;
					// A default item is kept only if its trimmed name occurs in some itemname. The
					// XPath contains test matches substrings, so a default of cover also accepts
					// an item named cover_large.
					Node defaultItemNode = XPathAPI.selectSingleNode(dom,
						"//defaultitem");
					if (defaultItemNode != null) {
						defaultItemName = defaultItemNode.getTextContent()
								.trim();
						if (defaultItemName.length() > 0) {
							Node verifyItemNameNode = XPathAPI
									.selectSingleNode(dom,
											"//resourceitem/itemname[contains(.,'"
													+ defaultItemName + "')]");
							if (verifyItemNameNode == null) {
								logger
										.warn("Default resource item '"
												+ defaultItemName
												+ "' not found in resource "
												+ ixiadocument.GetName());
								// Resetting to null sends the code to the first-item fallback
								// below.
								defaultItemName = null;
							}
						}
					}

					// if no default item specified pick the first item in item
					// list
					if (defaultItemName == null || defaultItemName.length() == 0) {
						// With no usable default, the first resource item is extracted. A resource
						// without items leaves this node null, and then no item is extracted.
						Node firstItemNameNode = XPathAPI.selectSingleNode(dom,
								"//resourceitem[1]/itemname");
						if (firstItemNameNode != null) {
							// Unlike the configured default, this name is not trimmed.
							defaultItemName = firstItemNameNode.getTextContent();
						}
					}

					// Extraction uses defaultItemName as the selector, with the collection
					// directory and noext.res as the target location.
					zm.uncompress(
							new ByteArrayInputStream(baos.toByteArray()),
							defaultItemName,
							tempdir + ixiadocument.GetCollection(), noext
									+ ".res");

				}else {
					fos = new FileOutputStream(tempdir
							+ ixiadocument.GetCollection()
							+ ixiadocument.GetName());
				}	
				// Saves the raw content for every non-ditaval document and then closes the stream;
				// for .image and .res documents this writes the .zip copy.
				ixiadocument.GetContent().SaveTo(fos);
				fos.close();
			}
		}
		// create a document with the same name as the original and append
		// ".indexedcontent"
		// Write indexed contents
		String indexedContent = ixiadocument.GetIndexedContent();
		// Sidecars are written whether or not the document has content, but each only when its
		// string is non-empty.
		File file = new File(tempdir + ixiadocument.GetCollection() + noext
				+ ".indexedcontent");

		if (indexedContent != null && indexedContent.length() > 0) {
			// Write the file content -- UTF-16
			try {
				// With the UTF-16 charset the writer emits a byte-order mark first, so readers of
				// these sidecar files must decode them as UTF-16.
				BufferedWriter out = new BufferedWriter(
						new OutputStreamWriter(
								new FileOutputStream(file), "UTF-16"));
				out.write(indexedContent);
				out.close();
			} catch (IOException e) {
				// A write failure is logged without the exception, and the remaining sidecars are
				// still attempted.
				logger.error("Indexed content could not be written to file ["
						+ file.getAbsolutePath() + "]");
			}
		}

		// write the custom properties
		String customContent = ixiadocument.GetCustomProperties();
		File customprops = new File(tempdir + ixiadocument.GetCollection()
				+ noext + ".customproperties");

		if (customContent != null && customContent.length() > 0) {
			try {
				BufferedWriter out = new BufferedWriter(
						new OutputStreamWriter(
								new FileOutputStream(customprops), "UTF-16"));
				out.write(customContent);
				out.close();
			} catch (IOException e) {
				logger.error("Custom properties could not be written to file ["
						+ customprops.getAbsolutePath() + "]");
			}
		}

		// write the properties
		String propertiesContent = ixiadocument.GetProperties();
		File properties = new File(tempdir + ixiadocument.GetCollection()
				+ noext + ".properties");

		if (propertiesContent != null && propertiesContent.length() > 0) {
			try {
				BufferedWriter out = new BufferedWriter(
						new OutputStreamWriter(
								new FileOutputStream(properties), "UTF-16"));
				out.write(propertiesContent);
				out.close();
			} catch (IOException e) {
				logger.error("Properties could not be written to file ["
						+ properties.getAbsolutePath() + "]");
			}
		}
	}

	/**
	 * Runs various checks on contents of an image. Validates :
	 * <ul>
	 * <li>image type</li>
	 * <li>default format</li>
	 * <li>default format list</li>
	 * </ul>
	 * All images must have a default format (<i>//defaultformatname</i>) and a
	 * format description (<i>//imageinfo</i>). The image format name
	 * (<i>formatname</i>) is mandatory and must be unique.
	 * Mime-type is recommended.
	 * 
	 */
	private void checkImageCoherency(org.w3c.dom.Document dom, String docName) {
		// Every problem is logged and none is thrown. A missing image type or mime type is a
		// warning and the rest are errors; any exception from XPath evaluation is caught and
		// logged.
		try{
			logger.debug("Checking image coherency for " + docName);
			Node imageType = XPathAPI.selectSingleNode(dom,
				"//imagetype");
			if (imageType == null || imageType.getTextContent().trim().length() == 0){
				logger.warn("No image type specified for image "+docName);
			}
	
			Node defaultFormat = XPathAPI.selectSingleNode(dom, "//defaultformatname");
			if(defaultFormat == null || defaultFormat.getTextContent().trim().length() == 0){
				logger.error("No default format specified for image "+docName);
			}else{
				String defaultFormatName = defaultFormat.getTextContent().trim();
				// The default format must match an imageinfo whose formatname equals the trimmed
				// default name exactly.
				Node defaultImageInfo = XPathAPI.selectSingleNode(dom, "//imageinfo[formatname='"+defaultFormatName+"']");
				if(defaultImageInfo == null){
					logger.error("No image info for default format \""+defaultFormatName+"\" in image "+docName);
				}
			}
			
			//check each image info for name and mime type
			NodeList images = XPathAPI.selectNodeList(dom, "//imageinfo");
			// formats holds the names seen so far, and add returns false on a repeat: two
			// imageinfo entries named png log one duplicate error, on the second entry.
			Set<String> formats = new HashSet<String>();
			for(int i = 0; i < images.getLength(); i++){
				Node imageinfo = images.item(i);
				Node formatNode = XPathAPI.selectSingleNode(imageinfo, "formatname");
				if(formatNode == null || formatNode.getTextContent().trim().length() == 0){
					// i is zero-based, so the first entry is reported as #0.
					logger.error("Image info #"+i+" does not have a format name in image "+docName);
				}else{
					String formatName = formatNode.getTextContent().trim();
					
					Node mimeTypeNode = XPathAPI.selectSingleNode(imageinfo, "mime-type");
					if(mimeTypeNode == null || mimeTypeNode.getTextContent().trim().length() == 0){
						logger.warn("Image info for format \""+formatName+"\" does not have a mime type in image "+docName);
					}
					
					if(!formats.add(formatName)){
						logger.error("Format \""+formatName+"\" defined more than once in image "+docName);
					}
				}
			}
		}catch(Exception e){
			logger.error("Error validating image metadata for "+docName,e);
		}
	}

	private String prepareProperties(Document document, Project ant, BuildFile buildfile) {
		IxiaDocument master = document.getIxiaDocument();
		// The system and null packagers set no master: the request's collection and id stand in.
		String collection = master != null ? master.GetCollection() : document.getCollection();
		String name = master != null ? master.GetName() : document.getDocumentid();
		Document.User writer = document.getWriter();
		Document.User publisher = document.getPublisher();
		String address = document.getAddress();
		String docbase = document.getDocbase();
		
		//system properties
		for (String key: systemdefs.keySet()){
			// Every system definition is exposed to the build under a prefix: the key target
			// becomes outgen.preprocessor.target.
			ant.setProperty("outgen.preprocessor."+key, systemdefs.get(key));
		}

		ant.setProperty("outgen.job.source.collection", collection);
		ant.setProperty("outgen.job.source.name", name);
		ant.setProperty("outgen.job.foldername", threaddir);
		ant.setProperty("outgen.job.textmlserver.name", address);
		ant.setProperty("outgen.job.docbase.name", docbase);
		ant.setProperty("outgen.job.lastmodifier.name", writer.getName());
		ant.setProperty("outgen.job.lastmodifier.email", writer.getEmail());
		ant.setProperty("outgen.job.requester.name", publisher.getName());
		ant.setProperty("outgen.job.requester.email", publisher.getEmail());

		// The output directory sits directly under tempdir; process packages it, and the build
		// sees it as outgen.job.output.dir.
		String outputdir = tempdir + File.separator + "out";

		// create output directory
		new File(outputdir).mkdirs();

		ant.setProperty("outgen.job.output.dir", outputdir);

		String noextension = removeExtension(name);
		ant.setProperty("outgen.job.source.name.noext", noextension);
		// Uses the same base name and folder as the BUILD_LOG_PATH MDC value set in process, so
		// both point to the same file.
		ant.setProperty("outgen.job.build.log.filename", tempdir + File.separator + noextension + ".build.html");
		// deal with ditaval or properties
		if (buildfile.ditaval != null && buildfile.ditaval.length > 0) {
			String ditaval = tempdir + File.separator + noextension
					+ ".ditaval";
			logger.info("User provided a DITAVAL file. Saving under "
					+ ditaval);
			ant.setProperty("outgen.job.ditaval.filename", ditaval);
			try {
				FileSystemHelper.writebytes(buildfile.ditaval, new File(ditaval));
			} catch (IOException e) {
				logger.error("Unable to write ditaval file to disk ["
						+ ditaval + "]", e);
			}
		} else {
			logger.info("No DITAVAL file provided");
		}

		// The user property file follows the same pattern: it is written to noext.properties
		// directly in tempdir and published as outgen.job.userparam.filename.
		if (buildfile.properties != null && buildfile.properties.length > 0) {
			String property = tempdir + File.separator + noextension
					+ ".properties";
			logger.info("User provided a PROPERTY file. Saving under "
					+ property);
			ant.setProperty("outgen.job.userparam.filename", property);
			try {
				FileSystemHelper.writebytes(buildfile.properties,new File(property));
			} catch (IOException e) {
				logger.error("Unable to write property file to disk ["
						+ property + "]", e);
			}
		} else {
			logger.info("No PROPERTIES file provided");
		}
		
		// The aliases are copied from the properties set above, so this call must stay last.
		setDeprecatedProperties(ant);

		return outputdir;
	}
	
	/*
	 * Set FrameworkBuildFile properties that are deprecated by Output Generator 
	 */
	private void setDeprecatedProperties(Project ant){

		// Each older name receives the current value of its outgen.job counterpart, read back from
		// the project, so build files see the same value under either name.
		ant.setProperty("build.log", ant.getProperty("outgen.job.build.log.filename"));
		
		ant.setProperty("build.properties", ant.getProperty("outgen.job.userparam.filename"));
		
		ant.setProperty("collection", ant.getProperty("outgen.job.source.collection"));
		
		ant.setProperty("ditaval", ant.getProperty("outgen.job.ditaval.filename"));
		
		ant.setProperty("id", ant.getProperty("outgen.job.source.name"));
		
		ant.setProperty("id.noextension", ant.getProperty("outgen.job.source.name.noext"));
		
		ant.setProperty("outputdir", ant.getProperty("outgen.job.output.dir"));
		
		ant.setProperty("path",ant.getProperty("outgen.job.foldername"));
		
		ant.setProperty("publisher.name", ant.getProperty("outgen.job.requester.name"));
		
		ant.setProperty("publisher.email", ant.getProperty("outgen.job.requester.email"));
		
		ant.setProperty("textml.address", ant.getProperty("outgen.job.textmlserver.name"));
		
		ant.setProperty("textml.docbase", ant.getProperty("outgen.job.docbase.name"));
		
		ant.setProperty("writer.name",  ant.getProperty("outgen.job.lastmodifier.name"));
		
		ant.setProperty("writer.email",  ant.getProperty("outgen.job.lastmodifier.email"));
		
	}

	private String removeExtension(String name) {
		String noext = name;
		// Only the last dot is cut: manual.v2.xml gives manual.v2, and a name without a dot is
		// returned unchanged.
		if (name.contains(".")) {
			noext = name.substring(0, name.lastIndexOf("."));
		}
		return noext;
	}

	public static void main(String[] args) {
		// Runs the setOutputFile target of a build file read from the local disk, with an empty
		// document property and the extension .pdf. It uses none of the state that process needs
		// and only prints a BuildException.
		Project ant = new Project();
		ant.init();
		ProjectHelper.configureProject(ant,new File("C:\\Projects\\progiciels\\integrations\\OuputGenerator\\data\\aticonductor.xml"));

		ant.setProperty("document","");
		ant.setProperty("extension",".pdf");
		try {
			ant.executeTarget("setOutputFile");
		} catch (BuildException be) {
			be.printStackTrace();
		}
	
		
	}

}

/*
 * Implements the CORBA OutputGenerator operations. The query methods turn the configured input
 * types, output types, preprocessors and parameters into the generated CORBA structs. The
 * generation methods wrap incoming CORBA documents in a galveto Document and run GenerateOutput on
 * a worker thread. They then poll the shared stack for the result under the job id until it
 * appears or the output type's timeout passes, and put the bytes into the request's document
 * field. compare first prepares a system temp area, builds a delta of two documents and renders
 * that delta the same way; failures reach the client as SystemException.
 */
package com.galveto.outputgenerator.corba;

import com.galveto.outputgenerator.GenerateOutput;
import com.galveto.outputgenerator.collections.QueueManager;
import com.galveto.outputgenerator.collections.StackManager;
import com.galveto.outputgenerator.configuration.InputTypeReader;
import com.galveto.outputgenerator.configuration.OutputTypeReader;
import com.galveto.outputgenerator.configuration.PreprocessorReader;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.BuildFile;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.Document;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.InputType;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.OutputType;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.Preprocessor;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemParameter;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.UserParameter;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.UserParameterValue;
import com.galveto.outputgenerator.packager.MultiDocumentPackager;
import com.galveto.outputgenerator.packager.Packager;
import com.galveto.outputgenerator.utils.DeltaXMLComparator;
import com.galveto.outputgenerator.utils.OutputDocumentUtility;
import com.galveto.utils.remoteprogressmonitor.IProgressMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * OutputGeneratorServant class : the core logic for the OutputGenerator
 * servant.
 * 
 */
public class OutputGeneratorServant extends OutputGeneratorPOA {

	private static Logger logger = Logger.getLogger(OutputGeneratorServant.class);

	/**
	 * Shared empty arrays used when a preprocessor has no user or system parameters, so those
	 * struct fields are always given an array.
	 */
	private static final UserParameter[] USER_PARAMETER = new UserParameter[0];
	private static final SystemParameter[] SYSTEM_PARAMETER = new SystemParameter[0];

	/**
	 * Maps each packager configured for the given type to an InputType carrying only its name, in
	 * the reader's order.
	 */
	public InputType[] getInputTypes(String type) throws SystemException {
		List<InputType> inputTypes = new ArrayList<InputType>();
		for (Packager packager : InputTypeReader.getInstance().getInputTypes(type)) {
			inputTypes.add(new InputType(packager.getName()));
		}
		return inputTypes.toArray(new InputType[inputTypes.size()]);
	}

	/**
	 * Searches all output types, system ones included, ignoring case, and returns the first match,
	 * so "html" matches "HTML"; no match throws SystemException.
	 */
	public OutputType getOutputType(String type) throws SystemException {
		logger.debug("Get output type: " + type);
		OutputType[] all = this.getOutputTypes(true);
		for (OutputType outputType : all) {
			if (outputType.name.equalsIgnoreCase(type)) {
				return outputType;
			}
		}
		throw new SystemException("Unsupported Output Type.", new byte[0]);
	}

	/**
	 * The public listing leaves out output types marked as system.
	 */
	public OutputType[] getOutputTypes() throws SystemException {
		return this.getOutputTypes(false);
	}

	/**
	 * Each configured output type becomes a CORBA OutputType with one Preprocessor per configured
	 * preprocessor, in list order; the order of the types follows the values of the reader's map.
	 */
	private OutputType[] getOutputTypes(boolean withSystemObject) throws SystemException {
		logger.debug("Init all output type");
		List<OutputType> outputTypes = new ArrayList<OutputType>();

		for (com.galveto.outputgenerator.configuration.OutputTypeReader.OutputType outputType : OutputTypeReader.getInstance().getOutputTypes().values()) {
			if (withSystemObject == false && outputType.isSystem()) {
				continue;
			}
			int size = outputType.getPreprocessors().size();
			Preprocessor[] preprocessors = new Preprocessor[size];
			for (int i = 0; i < size; i++) {
				PreprocessorReader.ConfiguredPreprocessor preprocessor = outputType.getPreprocessors().get(i);
				preprocessors[i] = new Preprocessor();
				preprocessors[i].name = preprocessor.getName();
				fillUserParameters(preprocessors[i], preprocessor);
				fillSystemParameters(preprocessors[i], preprocessor);
			}
			outputTypes.add(new OutputType(outputType.getName(), preprocessors));
		}

		return outputTypes.toArray(new OutputType[outputTypes.size()]);
	}

	/**
	 * userdefs gets the same size and order as the configured list, and a null list gives the
	 * shared empty array. A parameter whose configured values are null gets an empty value array.
	 */
	private void fillUserParameters(Preprocessor preprocessor, PreprocessorReader.ConfiguredPreprocessor confPreprocessor) {
		if (confPreprocessor.getUserdefs() != null) {
			preprocessor.userdefs = new UserParameter[confPreprocessor.getUserdefs().size()];
			for (int j = 0; j < confPreprocessor.getUserdefs().size(); j++) {
				PreprocessorReader.UserParameter up = confPreprocessor.getUserdefs().get(j);
				logger.debug("Adding userdefinition " + up.toString());
				List<PreprocessorReader.UserParameterValue> upvs = up.getUpConfiguredValues();
				UserParameterValue[] cupv = new UserParameterValue[0];
				if (upvs != null) {
					cupv = new UserParameterValue[upvs.size()];
					for (int k = 0; k < upvs.size(); k++) {
						PreprocessorReader.UserParameterValue upv = upvs.get(k);
						cupv[k] = new UserParameterValue(upv.getName(), upv.get_Default(), upv.getLabel());
					}
				}
				preprocessor.userdefs[j] = new UserParameter(up.getName(), up.getLabel(), up.isMandatory(), up.getType(), up.getFormat(), up.getTooltip(), up.getConfiguredValues(),
						cupv);
			}
		} else {
			preprocessor.userdefs = USER_PARAMETER;
		}
	}

	/**
	 * Copies the systemdefs map into key/value pairs in the map's iteration order; a null or empty
	 * map yields the shared empty array.
	 */
	private void fillSystemParameters(Preprocessor preprocessor, PreprocessorReader.ConfiguredPreprocessor confPreprocessor) {
		if (confPreprocessor.getSystemdefs() != null && confPreprocessor.getSystemdefs().size() > 0) {
			SystemParameter[] sp = new SystemParameter[confPreprocessor.getSystemdefs().size()];
			int count = 0;
			for (String key : confPreprocessor.getSystemdefs().keySet()) {
				sp[count++] = new SystemParameter(key, confPreprocessor.getSystemdefs().get(key));
			}
			preprocessor.systemparameters = sp;
		} else {
			preprocessor.systemparameters = SYSTEM_PARAMETER;
		}
	}

	/**
	 * Renders one document and returns the same struct it received, with its document field
	 * replaced by the generated bytes.
	 */
	public Document generateOutput(Document document, BuildFile properties, IProgressMonitor monitor) throws SystemException {
		logger.info("Generating Output " + document.outputType.name + " [" + document.collection + document.documentId + "]");
		CORBAServer.dumpJVMMemory();
		com.galveto.outputgenerator.Document doc = new com.galveto.outputgenerator.Document(document);
		document.document = generateOutputByteArray(doc, properties, monitor);
		logger.info("Returning generated output to client.");
		return document;
	}

	/**
	 * The first document is the primary: it gets a MultiDocumentPackager and a reference to every
	 * document, itself included, each built as collection followed by document id. The output
	 * overwrites the first struct's document field, and that struct is returned.
	 */
	public Document generateOutputs(Document[] documents, BuildFile properties, IProgressMonitor monitor) throws SystemException {
		// An empty array is refused here, before documents[0] is read.
		if (documents.length == 0) {
			throw new SystemException("Cannot produce output, no document provided.", new byte[0]);
		}
		com.galveto.outputgenerator.Document primaryDoc = new com.galveto.outputgenerator.Document(documents[0]);
		primaryDoc.setPackager(new MultiDocumentPackager());
		logger.info("Generating Output " + documents[0].outputType.name + " [" + documents[0].collection + documents[0].documentId + "]");
		CORBAServer.dumpJVMMemory();
		for (Document document : documents) {
			primaryDoc.addDocumentRef(document.collection + document.documentId);
		}
		documents[0].document = generateOutputByteArray(primaryDoc, properties, monitor);
		logger.info("Returning generated output to client.");
		return documents[0];
	}

	/**
	 * Both documents use the temp and thread directories of the system document prepared for the
	 * first one, so the comparator works in a single place. The delta document is rendered like
	 * any other and returned inside primaryDoc.
	 */
	public Document compare(Document primaryDoc, Document doc2, BuildFile buildFile, IProgressMonitor monitor) throws SystemException {
		DeltaXMLComparator comparator = new DeltaXMLComparator();
		com.galveto.outputgenerator.Document genDoc1 = new com.galveto.outputgenerator.Document(primaryDoc);
		com.galveto.outputgenerator.Document genDoc2 = new com.galveto.outputgenerator.Document(doc2);

		OutputDocumentUtility documentUtil = new OutputDocumentUtility();
		com.galveto.outputgenerator.Document dtdDoc = documentUtil.setupSystemPackager(genDoc1);
		if (dtdDoc != null) {
			genDoc1.setTempdir(dtdDoc.getTempdir());
			genDoc1.setThreaddir(dtdDoc.getThreaddir());
			genDoc2.setTempdir(dtdDoc.getTempdir());
			genDoc2.setThreaddir(dtdDoc.getThreaddir());

			com.galveto.outputgenerator.Document deltaDoc = comparator.compareMaps(genDoc1, genDoc2, buildFile, monitor);
			primaryDoc.document = generateOutputByteArray(deltaDoc, buildFile, monitor);
			return primaryDoc;
		} else {
			throw new SystemException("Output generator could not write system folder on disk.", new byte[0]);
		}
	}

	/**
	 * Runs GenerateOutput on its own thread and waits for it, then polls the stack every 10 ms for
	 * the document stored under genDoc's job id. The limit comes from the output type; without one
	 * the wait is unbounded. The clock starts before the worker runs, so with a 60000 ms timeout
	 * and a worker taking 5000 ms, about 55000 ms remain for polling.
	 */
	private com.galveto.outputgenerator.Document generateDocument(com.galveto.outputgenerator.Document genDoc, BuildFile properties, IProgressMonitor monitor) throws SystemException {
		com.galveto.outputgenerator.Document done = null;

		GenerateOutput generator = new GenerateOutput(genDoc, properties, monitor);
		Thread worker = new Thread(generator);

		boolean notRendered = true;
		long startTime = System.currentTimeMillis();
		long processingTime = 0;
		long allowedTime;
		if (genDoc.getOutputType() != null) {
			// The thread name joins publisher, output type and current time, so publisher "P" with
			// type "T" gives "P.T." followed by the milliseconds.
			worker.setName(genDoc.getPublisher().getName() + "." + genDoc.getOutputType().getName() + "." + System.currentTimeMillis());
			allowedTime = genDoc.getOutputType().getTimeout();
		} else {
			worker.setName(genDoc.getPublisher().getName() + ".unknown." + System.currentTimeMillis());
			allowedTime = Long.MAX_VALUE;
		}
		worker.start();
		try {
			// The result is looked up on the stack afterwards, so finishing the join alone does
			// not mean the document is ready.
			worker.join();
		} catch (InterruptedException e) {
			throw new SystemException("Generate Output Worker thread was interupted", null);
		}
		// Poll the stack until the rendered document shows up or the allowed time is exceeded
		while (notRendered) {
			processingTime = System.currentTimeMillis() - startTime;
			done = StackManager.getInstance().getStack().get(genDoc.getJobid());
			// A found document ends the loop even when the limit has passed; on timeout done stays
			// null. One more 10 ms wait still happens after either condition.
			if (done != null || processingTime > allowedTime) {
				notRendered = false;
			}
			synchronized (this) {
				try {
					this.wait(10);
				} catch (InterruptedException e) {
					logger.error("Thread wait was interupted.");
				}
			}
		}
		// Measured again after the final wait, so it can be larger than the value that ended the
		// loop.
		processingTime = System.currentTimeMillis() - startTime;
		// A job still queued is removed from the queue. Otherwise it may already sit on the stack
		// and is removed from there, so no stale result remains. A result already taken from the
		// stack is returned, even when the last wait went past the limit.
		if (done == null && processingTime > allowedTime) {
			// Should remove it from the queue and return an error
			if (!QueueManager.getInstance().getQueue().remove(genDoc)) {
				StackManager.getInstance().getStack().remove(genDoc.getJobid());
			}
			throw new SystemException("Unable to process document before allowed time [" + allowedTime + "]. Please check outputtypes.xml configuration file.", new byte[0]);
		}

		if (done == null) {
			throw new SystemException("Unable to process document. Unknown Error.", new byte[0]);
		}
		// A job that failed comes back with its SystemException stored on the document, and it is
		// rethrown to the client here.
		if (done.getError() != null) {
			System.err.println(done.getError().getMessage());
			done.getError().printStackTrace();
			// The partial output, if any, is attached to the error so the client receives it with
			// the exception.
			done.getError().tempDump = done.getDocument() == null ? new byte[0] : done.getDocument().toByteArray();
			throw done.getError();
		}
		return done;
	}

	/**
	 * Takes the rendered document's bytes and then closes it; a close failure is only printed, and
	 * the bytes already taken are still returned.
	 */
	private byte[] generateOutputByteArray(com.galveto.outputgenerator.Document genDoc, BuildFile properties, IProgressMonitor monitor) throws SystemException {
		byte[] document;
		com.galveto.outputgenerator.Document done = generateDocument(genDoc, properties, monitor);
		// The Ant preprocessor sets no result when the client's monitor cancelled the job.
		if (done.getDocument() == null) {
			throw new SystemException("The job was cancelled, no output was produced.", new byte[0]);
		}
		document = done.getDocument().toByteArray();
		try {
			done.getDocument().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return document;
	}
}

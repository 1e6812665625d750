/*
 * Base for preprocessing steps run on a Document before rendering. Callers configure the name,
 * user and system definitions and parameters through setters, then call execute. execute checks
 * mandatory user parameters against the client's build properties, prepares the thread and temp
 * directories, and hands over to the subclass's process. Directory paths are written back onto the
 * Document, so a later preprocessor run on the same document reuses them rather than deriving new
 * ones. validate runs before init, so a missing mandatory parameter stops execution before any
 * temp folder is created.
 */
package com.galveto.outputgenerator.preprocessor;

import com.galveto.outputgenerator.Document;
import com.galveto.outputgenerator.configuration.PreprocessorReader;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.BuildFile;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.utils.OutputDocumentUtility;
import com.galveto.utils.remoteprogressmonitor.IProgressMonitor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class Preprocessor  {

	private static Logger logger = Logger.getLogger(Preprocessor.class);
	
	private static final String TEMP = "temp";

	protected boolean chained = false;
	protected String name;
	protected List<Parameter> parameters;
	protected Map<String, String> systemdefs;
	protected List<PreprocessorReader.UserParameter> userdefs;
	protected String tempdir;
	protected String threaddir;

	/**
	 * Each path is taken from the document when it is already set; otherwise it is derived and
	 * stored on the document. The temp folder is built relative to the classpath's catalogs folder
	 * and then canonicalised, so catalogs at /app/classes/catalogs with threaddir t1 gives
	 * /app/temp/t1. mkdirs creates any missing parents. If either exception occurs it is only
	 * logged, and the document's tempdir stays unset.
	 */
	public void init(Document document) {
		logger.info("Preparing Preprocessor environment");

		OutputDocumentUtility documentUtil = new OutputDocumentUtility();
		if (document.getThreaddir() != null) {
			threaddir = document.getThreaddir();
		} else {
			threaddir = documentUtil.buildThreadDirName(document);
			document.setThreaddir(threaddir);
		}
		
		if (document.getTempdir() != null) {
			tempdir = document.getTempdir();
		} else {
			try {
				String dataFolder = getClass().getResource("/catalogs").toURI().getPath();
				File tempFolder = new File(dataFolder+File.separator+".."+File.separator+".."+File.separator+TEMP+File.separator+threaddir+File.separator);
				tempFolder.mkdirs();
				tempdir = tempFolder.getCanonicalPath();
				document.setTempdir(tempdir);
			} catch (URISyntaxException e) {
				logger.error("Unable to retrieve catalog folder path",e);
			} catch (IOException e) {
				logger.error("Unable to set tempdir path",e);
			}
		}
	}

	public void setSystemdefs(Map<String, String> systemdefs) {
		this.systemdefs = systemdefs;
	}

	public void setUserdefs(List<PreprocessorReader.UserParameter> userdefs) {
		this.userdefs = userdefs;
	}

	public List<PreprocessorReader.UserParameter> getUserdefs() {
		return userdefs;
	}

	public void setParameters(List<Parameter> parameters) {
		this.parameters = parameters;
	}

	public void setChained(boolean chained) {
		this.chained = chained;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void execute(Document document, BuildFile properties,
						IProgressMonitor monitor)
						throws SystemException {
		logger.info("Executing "+name+" preprocessor.");

		validate(properties);

		init(document);

		process(document, properties, monitor);

		logger.info("Execution of "+name+" preprocessor done.");

	}

	/**
	 * Throws when the name of any mandatory user parameter is not a key in the client properties,
	 * which are parsed as a java.util.Properties byte stream (ISO 8859-1). With no user
	 * definitions, nothing is checked. If loading fails, the error is logged and the check runs
	 * against the keys loaded before the failure, so the parameter is then reported as missing.
	 */
	private void validate(BuildFile properties) throws SystemException {
		if (userdefs != null) {
			Iterator<PreprocessorReader.UserParameter> it = userdefs.iterator();
			while (it.hasNext()) {
				PreprocessorReader.UserParameter userParameter = it.next();
				if (userParameter.isMandatory()) {
					Properties props = new Properties();
					ByteArrayInputStream bais = new ByteArrayInputStream(properties.properties);
					try {
						props.load(bais);
						bais.close();
					} catch (IOException e) {
						logger.error("Unable to load properties from client. ", e);
					}
					if (!props.containsKey(userParameter.getName())) {
						throw new SystemException(userParameter.getName()+" is mandatory.", new byte [0]);
					}
				}
			}
		}
	}

	protected abstract void process(Document document, BuildFile properties,
									IProgressMonitor monitor);

	@Override
	public String toString() {
		return "Preprocessor{" +
				"name='" + name + '\'' +
				"systemdefs='" + systemdefs + '\'' +
				"userdefs='" + userdefs + '\'' +
				"chained='" + chained + '\'' +
				'}';
	}

}

/*
 * Runs one job through packaging and the configured custom preprocessors, then routes it to the
 * render queue or to the rendered stack. process builds a Config from the job's address and wraps
 * the job's data in a Bundle. It calls the packager's context, pre-package and package steps in
 * that order, copying the Bundle's results back into the Document after each phase. Each
 * preprocessor is then instantiated and executed in configured order. Any SystemException ends the
 * run with the error recorded on the Document and the Document pushed onto the stack. Only a job
 * whose output type has a renderer goes to the queue.
 */
package com.galveto.outputgenerator;

import com.galveto.outputgenerator.collections.QueueManager;
import com.galveto.outputgenerator.collections.StackManager;
import com.galveto.outputgenerator.configuration.OutputTypeReader;
import com.galveto.outputgenerator.configuration.PreprocessorReader;
import com.galveto.outputgenerator.corba.CORBAServer;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.BuildFile;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.model.Bundle;
import com.galveto.outputgenerator.packager.Packager;
import com.galveto.outputgenerator.preprocessor.Preprocessor;
import com.galveto.outputgenerator.utils.Config;
import com.galveto.utils.remoteprogressmonitor.IProgressMonitor;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class GenerateOutput implements Runnable {
    
    private static Logger logger = Logger.getLogger(GenerateOutput.class);

    /**
     * The same Document is handed to every preprocessor and then to the queue or stack, so later
     * stages see all changes made here.
     */
    private Document document;
    private BuildFile properties;
    private IProgressMonitor monitor;
    
    private static final String CONDITIONS_PROCESSOR_KEY = "Conditions";
    

    /**
     * properties is passed unchanged to each preprocessor's execute; monitor may be null, and
     * every use of it is guarded.
     */
    public GenerateOutput(Document document, BuildFile properties,IProgressMonitor monitor) {
        this.document = document;
        this.properties = properties;
        this.monitor = monitor;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    /**
     * Uses the monitor given to the constructor, so a Runnable run reports to that monitor.
     */
    @Override
    public void run() {
        this.process(monitor);
    }

    public void process(IProgressMonitor monitor) {
        logger.debug("Running Generate Output");

        if (monitor != null) {
            // Started with an unknown amount of work because the refs are not counted until
            // pre-packaging has run; the task is begun again below with a real total.
            monitor.beginTask("Generating output", -1);
        }

        // Preparing the configuration
        document.setReceived(new java.util.Date());
        // Splits at the first colon: "host:2500" gives address "host" and port 2500; without a
        // colon the port stays 0. A non-numeric port throws NumberFormatException, which is not
        // caught here.
        String address = document.getAddress();
        int port = 0;
        if (document.getAddress().contains(":")) {
            address = address.substring(0, address.indexOf(":"));
            port = Integer.parseInt(document.getAddress().substring(document.getAddress().indexOf(":") + 1));
        }
        Config config = CORBAServer.prepareConfiguration(address, port);

        Bundle bundle = new Bundle(document.getDocumentid(), document.getCollection(), config.getTextml(), document.getDocbase());
        bundle.setMaster(document.getIxiaDocument());
        bundle.setDocumentRefs(document.getDocumentRefs());
        bundle.setDocuments(document.getDocuments());
        // Holds settings for every configured output type, not only this job's.
        Map<String, Properties> outputTypeConfig = loadOutputTypesConfiguration();
        bundle.setOutputTypesConfig(outputTypeConfig);
                
        List<PreprocessorReader.ConfiguredPreprocessor> preprocessors = document.getOutputType().getPreprocessors();

        // Packager
        Packager packager = document.getPackager();
        
        // Pre-packaging may replace the master and the refs, so both are copied back before the
        // refs are counted.
        try {
            packager._createContext(bundle, config);
            packager._prePackage(bundle, config);
                                
            // Updating document
            document.setIxiaDocument(bundle.getMaster());
            document.setDocumentRefs(bundle.getDocumentRefs());            
            
        } catch (SystemException e1) {
            // Returning here skips the packaging and preprocessor steps and never calls
            // monitor.done; the same holds for the two later catch blocks.
            document.setError(e1);
            StackManager.getInstance().getStack().add(document);
            return;
        }
        
        // Now that we have the document refs,we can update the monitor
        if (monitor != null) {
            // Total is refs + 1000 + preprocessors + 1 if a renderer exists; for 5 refs, 2
            // preprocessors and a renderer that is 1008. In this method, work is reported as 1
            // after packaging, 1 per preprocessor and 1 for queuing.
            monitor.beginTask("Generating output", document.getDocumentRefs().size() + 1000 + preprocessors.size() + (document.getOutputType().getRenderer() != null ? 1 : 0));
        }

        try {
            if (monitor != null) {
                monitor.subTask("Packaging document(s)");
            }

            // Receives the monitor, and its results replace the master and the dependent document
            // list on the Document.
            packager._package(bundle, config, monitor);

            // Updating from bundles
            document.setIxiaDocument(bundle.getMaster());
            document.setDocuments(bundle.getDocuments());

            if (monitor != null) {
                monitor.worked(1);
            }

            logger.debug("Packaged [" + document.getDocuments().size() + "] documents.");
        } catch (SystemException e) {
            document.setError(e);
            StackManager.getInstance().getStack().add(document);
            return;
        }

        // Custom preprocessors
        try {
            // Runs in configured order; the first failure stops the loop, so later preprocessors
            // never run.
            for (PreprocessorReader.ConfiguredPreprocessor preprocessor : preprocessors) {
                if (monitor != null) {
                    monitor.subTask("Running preprocessor '" + preprocessor.getName() + "'");
                }

                try {
                    // A new instance per run, configured from the output type and this job's user
                    // parameters before execute.
                    Preprocessor preproces = (Preprocessor)preprocessor.get_class().newInstance();
                    preproces.setName(preprocessor.getName());
                    preproces.setSystemdefs(preprocessor.getSystemdefs());
                    preproces.setUserdefs(document.getUserdefs(preprocessor));
                    preproces.setChained(preprocessor.isChained());
                    preproces.setParameters(preprocessor.getParameters());
                    preproces.execute(document, properties, monitor);
                    
                    if (monitor != null) {
                        monitor.worked(1);
                    }
                } catch (InstantiationException e) {
                    throw new SystemException("Unable to instantiate preprocessor [" + preprocessor.getName() + "] : " + e, new byte[0]);
                } catch (IllegalAccessException e) {
                    throw new SystemException("Unable to instantiate preprocessor [" + preprocessor.getName() + "] : " + e, new byte[0]);
                }
            }

        } catch (SystemException e) {
            document.setError(e);
            StackManager.getInstance().getStack().add(document);
            return;
        }

        // The renderer decides the route: with one the job is queued for rendering, otherwise it
        // goes straight to the rendered stack, where failed jobs also land.
        if (document.getOutputType().getRenderer() != null) {
            logger.debug("Add to render queue");

            if (monitor != null) {
                monitor.subTask("Redering document(s)");
            }

            QueueManager.getInstance().getQueue().addWork(document);

            if (monitor != null) {
                monitor.worked(1);
            }
        } else {
            logger.debug("Add to rendered stack");

            StackManager.getInstance().getStack().add(document);
        }

        // Reached only when no stage failed.
        if (monitor != null) {
            monitor.done();
        }

        logger.info("End of GenerateOutput");
    }

    /**
     * Loads the output type configuration into a Map of Properties. 
     * 
     * For each output type, the systemdefs of the first preprocessor not
     * named 'Conditions' are added. Output types without such a
     * preprocessor are left out.
     *  
     * @return Map<String, Properties>
     */
    private Map<String, Properties> loadOutputTypesConfiguration() {
        Map<String, Properties> outputTypeConfig = new HashMap<String, Properties>();
        try {
            Map<String, OutputTypeReader.OutputType> outputTypes = OutputTypeReader.getInstance().getOutputTypes();
            for (String key : outputTypes.keySet()) {
                OutputTypeReader.OutputType ot = outputTypes.get(key);
                Properties props = new Properties();
                // Set by the first preprocessor whose name is not 'Conditions' in any case, which
                // also ends the loop. For [Conditions, X, Y] only X's systemdefs are used.
                boolean foundFirst = false;
                List<PreprocessorReader.ConfiguredPreprocessor> processors = ot.getPreprocessors();
                // If first preprocessor does not have value of 'Conditions', carry on till we reach the first
                for (int i = 0; i < processors.size() && !foundFirst; i++) {
                    if (!processors.get(i).getName().equalsIgnoreCase(CONDITIONS_PROCESSOR_KEY)) {
                        foundFirst = true;
                        
                        Map<String, String> sysdefs = processors.get(i).getSystemdefs();
                        // For each preprocessor's systemdefs convert them into properties
                        for (String sysdef : sysdefs.keySet()) {
                            props.setProperty(sysdef, sysdefs.get(sysdef));
                        }
                    }
                }
                // A type whose preprocessors are all named 'Conditions', or that has none, gets no
                // entry in the map.
                if (foundFirst) {
                    outputTypeConfig.put(key, props);
                }
            }
                
        } catch (SystemException e) {
            // Logged and not rethrown, so the caller gets whatever types were gathered before the
            // failure, possibly none.
            logger.error("Unable to retrieve output type configuration. " + e.getMessage(), e);
        }
        return outputTypeConfig;
    }
}

/*
 * Holds the state of one output job as it passes through the packaging, preprocessing and
 * rendering stages. The state covers connection details, writer and publisher, target collection,
 * the packager and output type looked up from configuration, the master and dependent documents,
 * their refs, and any error. The CORBA constructor copies the request, gives the job a fresh id
 * and applies the selected user parameter values to per-job copies of the configured
 * preprocessors' parameters. Later stages read these fields and replace them with the results of
 * each step.
 */
package com.galveto.outputgenerator;

import com.ixia.textmlserver.IxiaDocument;
import com.galveto.outputgenerator.configuration.InputTypeReader;
import com.galveto.outputgenerator.configuration.OutputTypeReader;
import com.galveto.outputgenerator.configuration.PreprocessorReader;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.Preprocessor;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.UserParameter;
import com.galveto.outputgenerator.packager.Packager;

import java.io.ByteArrayOutputStream;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Document to be processed by the package stage, and then put into the data
 * structure for rendering / completion / failing. The structure is:
 * - jobid            : The Job ID
 * - address/docbase  : The connection details
 * - documentid       : The master documentid (ie. the main output document)
 * - collection       : The collection in which the documents should be written to
 * - packager         : The packager used to package the documents
 */
public class Document {
    
    private static Logger logger = Logger.getLogger(Document.class);
    
    /**
     * Set by the CORBA constructor to a new UID string; setJobid can replace it.
     */
    private String jobid;
    private Date received;
    private IxiaDocument ixiaDocument;
    /**
     * Both collections start empty rather than null, so add calls work before any setter runs;
     * GenerateOutput later swaps in the Bundle's collections.
     */
    private List<IxiaDocument> documents = new ArrayList<IxiaDocument>();
    private Set<String> documentRefs = new HashSet<String>();
    private ByteArrayOutputStream document;
    private String address = null;
    private String docbase = null;
    private User writer = null;
    /**
     * Null until set; protected, so subclasses and classes in this package can also reach them
     * directly.
     */
    protected String tempdir;
    protected String threaddir;
    private User publisher = null;
    private String documentid;
    private String collection;
    private Packager packager;
    private OutputTypeReader.OutputType outputType;
    /**
     * This job's own copies of the user parameters of each configured preprocessor, made on first
     * use, so the values selected for one job are not seen by another.
     */
    private Map<PreprocessorReader.ConfiguredPreprocessor, List<PreprocessorReader.UserParameter>> userdefs = new IdentityHashMap<PreprocessorReader.ConfiguredPreprocessor, List<PreprocessorReader.UserParameter>>();
    /**
     * Stays null unless a stage fails; GenerateOutput sets it just before pushing the job onto the
     * rendered stack.
     */
    private SystemException error;
    
    /**
     * Leaves jobid, received, writer, publisher, packager and outputType null; only the
     * collections and the userdefs map are initialised.
     */
    public Document() {
    }
    
    /**
     * Has no setters; Document writes the private fields directly, which the enclosing class may
     * do, so a User's values do not change after it is built.
     */
    public static class User {
        private String email = null;
        private String name = null;
        
        public String getEmail() {
            return email;
        }
        
        public String getName() {
            return name;
        }
    }
    
    /**
     * The output type's preprocessors are matched to the request's by position, and so are their
     * parameters. A request with more preprocessors or parameters than are configured makes a
     * get(i) or get(j) throw IndexOutOfBoundsException.
     */
    public Document(com.galveto.outputgenerator.corba.OutputGeneratorPackage.Document document) throws SystemException {
        this.address = document.address;
        this.docbase = document.docbase;
        this.writer = new User();
        this.writer.email = document.writer.email;
        this.writer.name = document.writer.name;
        this.publisher = new User();
        this.publisher.email = document.publisher.email;
        this.publisher.name = document.publisher.name;
        this.documentid = document.documentId;
        this.collection = document.collection;
        this.jobid = new UID().toString();
        this.packager = InputTypeReader.getInstance().getPackager(document.inputType.name);
        this.outputType = OutputTypeReader.getInstance().getOutputTypes().get(document.outputType.name);
        
        // Setting the selected values of the user defined parameters
        Preprocessor[] preprocessors = document.outputType.preprocessors;
        // For example, request preprocessor 0 with two parameters sets the selected values on
        // copies 0 and 1 of configured preprocessor 0.
        for(int i = 0;i < preprocessors.length;i ++) {
            UserParameter[] userdefs = preprocessors[i].userdefs;
             for(int j = 0;j < userdefs.length;j ++) {
                 // This lookup repeats for each j, but getUserdefs copies only on the first call
                 // and then returns the same list, so values set for earlier j are kept.
                 PreprocessorReader.ConfiguredPreprocessor preproc = outputType.getPreprocessors().get(i);
                 // The selected values are set on this job's copies of the userdefs, which
                 // getUserdefs hands to the preprocessors of this job.
                 PreprocessorReader.UserParameter user = getUserdefs(preproc).get(j);
                 user.setSelectedValues(userdefs[j].values);
             }
        }
        
        // Stamped after configuration lookups succeed; GenerateOutput overwrites it when
        // processing starts.
        this.received = new Date(); 
                
    }

    public String getTempdir() {
        return tempdir;
    }

    public void setTempdir(String tempdir) {
        this.tempdir = tempdir;
    }

    public String getThreaddir() {
        return threaddir;
    }

    public void setThreaddir(String threaddir) {
        this.threaddir = threaddir;
    }

    /**
     * Builds a new User instead of changing the current one, so a User obtained earlier from
     * getWriter keeps its old values.
     */
    public void setWriter(String email,String name) {
        User writer = new User();
        writer.email = email;
        writer.name = name;
        this.writer = writer;
    }

    /**
     * Same replace-not-mutate rule as setWriter.
     */
    public void setPublisher(String email,String name) {
        User publisher = new User();
        publisher.email = email;
        publisher.name = name;
        this.publisher = publisher;
    }

    public String getJobid() {
        return jobid;
    }

    public void setJobid(String jobid) {
        this.jobid = jobid;
    }

    public Date getReceived() {
        return received;
    }

    public void setReceived(Date received) {
        this.received = received;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDocbase() {
        return docbase;
    }

    public void setDocbase(String docbase) {
        this.docbase = docbase;
    }

    public String getDocumentid() {
        return documentid;
    }

    public void setDocumentid(String documentid) {
        this.documentid = documentid;
    }
    
    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public Packager getPackager() {
        return packager;
    }

    public void setPackager(Packager packager) {
        this.packager = packager;
    }

    public OutputTypeReader.OutputType getOutputType() {
        return outputType;
    }

    public void setOutputType(OutputTypeReader.OutputType outputType) {
        this.outputType = outputType;
    }

    /**
     * Looks up this job's list by the identity of the preprocessor object, so callers must pass
     * the same instance held by the output type, not an equal one. On the first call it copies
     * each configured userdef into a new list and stores it. A preprocessor with no userdefs gets
     * an empty list.
     */
    public List<PreprocessorReader.UserParameter> getUserdefs(PreprocessorReader.ConfiguredPreprocessor preprocessor) {
        List<PreprocessorReader.UserParameter> copies = userdefs.get(preprocessor);
        if (copies == null) {
            copies = new ArrayList<PreprocessorReader.UserParameter>();
            for (PreprocessorReader.UserParameter userdef : preprocessor.getUserdefs()) {
                copies.add(userdef.copy());
            }
            userdefs.put(preprocessor, copies);
        }
        return copies;
    }

    public List<IxiaDocument> getDocuments() {
        return documents;
    }

    /**
     * Stores the given list itself, so addDocument then appends to that list and getDocuments
     * returns it.
     */
    public void setDocuments(List<IxiaDocument> dependents) {
        this.documents = dependents;
    }
    
    public void addDocument(IxiaDocument dependent) {
        this.documents.add(dependent);
    }

    public ByteArrayOutputStream getDocument() {
        return document;
    }

    public void setDocument(ByteArrayOutputStream document) {
        this.document = document;
    }

    public IxiaDocument getIxiaDocument() {
        return ixiaDocument;
    }

    public void setIxiaDocument(IxiaDocument ixiaDocument) {
        this.ixiaDocument = ixiaDocument;
    }
    
    public User getPublisher() {
        return publisher;
    }
    
    public User getWriter() {
        return writer;
    }

    @Override
    public String toString() {
        // Leaves out address, docbase, writer, publisher, documentRefs and error.
        return "Document{" + "jobid=" + jobid + ", received=" + received + ", ixiaDocument=" + ixiaDocument + ", documents=" + documents + ", document=" + document + ", documentid='" + documentid + '\'' + ", collection='" + collection + '\'' + ", packager=" + packager + ", outputType=" + outputType + '}';
    }

    public void setError(SystemException e) {
        this.error = e;
    }

    public SystemException getError() {
        return this.error;
    }
    
    public Set<String> getDocumentRefs() {
        return documentRefs;
    }

    public void setDocumentRefs(Set<String> documentRefs) {
        this.documentRefs = documentRefs;
    }
    
    /**
     * Returns false when the ref is already present, since the refs are kept in a Set.
     */
    public boolean addDocumentRef(String documentRef) {
        return this.documentRefs.add(documentRef);
    }
    
}

/*
 * Carries the state of one packaging job: the collection and name that locate the master document,
 * an optional revision, the docbase and server it was read from, and the reference paths and
 * documents gathered for it. Packagers fill it in stages: they collect reference paths first, then
 * resolve them into documents, setting the master along the way. Every field is mutable and the
 * getters hand out the live collections, so a caller that adds to a returned set or list changes
 * the bundle itself.
 */
package com.galveto.outputgenerator.model;

import com.ixia.textmlserver.IxiaDocument;
import com.galveto.utils.textml.Server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This class is a value object for all the information needed for a given package.
 */
public class Bundle {
	
	private String name;
	
	private String collection;
	
	/**
	 * Revision value meaning "no specific revision"; the packager then requests the collection
	 * plus name alone, without a ";revision" suffix.
	 */
	public static final int LATEST = 0;
	
	private int revision = LATEST;
	
	/**
	 * Server for textml services.
	 */
	private Server textml;
	
	/**
	 * String representation of the database base.
	 */
	private String docbase;
	
	/**
	 * The context root of the package.
	 */
	private String contextRoot;

	/**
	 * The context key and its value.
	 */
	private Map<String, String> keyContext;

	/**
	 * Reference to the master document 
	 */
	private IxiaDocument master;

	/**
	 * List of documents for this package.
	 */
	private List <IxiaDocument> documents = new ArrayList<IxiaDocument> ();

	/**
	 * List of document reference.
	 */
	private Set <String> documentRefs = new HashSet<String> ();
	
	/**
	 * List of document in delta mode.
	 */
	private Set <String> delta = new HashSet<String> ();
	
	/**
	 * Configuration per output type for this bundle
	 */
	private Map<String, Properties> outputTypeConfig;
	
	public Bundle (Server textml, String docbase) {
		this.textml = textml;
		this.docbase = docbase;
	}

	/**
	 * Collection and name are concatenated directly to build a full path, so the collection is
	 * expected to end with a separator, e.g. "/content/authoring/" + "guide.ditamap".
	 */
	public Bundle (String name, String collection, Server textml, String docbase) {
		this (textml, docbase);
		this.name = name;
		this.collection = collection;
	}
	
	public void setRevision (int revision) {
		this.revision = revision;
	}
	
	public int getRevision () {
		return this.revision;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCollection() {
		return collection;
	}
	
    public void setCollection (String collection) {
        this.collection = collection;
    }

	public Server getTextml() {
		return textml;
	}

	public String getDocbase() {
		return docbase;
	}

	public IxiaDocument getMaster() {
		return master;
	}

	public void setMaster(IxiaDocument master) {
		this.master = master;
	}
	
	/**
	 * Replaces the list outright, so later addDocument calls append to the list passed in here.
	 */
	public void setDocuments (List <IxiaDocument> documents) {
		this.documents = documents;
	}

	public void addDocument (IxiaDocument document) {
		this.documents.add(document);
	}
	
	public List<IxiaDocument> getDocuments() {
		return documents;
	}

    /**
     * Returns the live set; the packager merges other bundles' references into it through this
     * getter.
     */
    public Set<String> getDocumentRefs() {
        return documentRefs;
    }
	
	public void setDocumentRefs (Set <String> documentRefs) {
		this.documentRefs = documentRefs;
	}
	
	/**
	 * Returns false when the path is already present, because references are kept in a set.
	 */
	public boolean addDocumentRef (String document) {
		return documentRefs.add(document);
	}
	
	public void setDelta (Set <String> delta) {
		this.delta = delta;
	}
	
	public Set <String> getDelta () {
		return delta;
	}

	public String getContextRoot () {
		return contextRoot;
	}
	
	public void setContextRoot (String context) {
		contextRoot = context;
	}

	public Map<String, String> getKeyContext () {
		return keyContext;
	}
	
	public void setKeyContext (Map<String, String> keyContext) {
		this.keyContext = keyContext;
	}
	
	public void setOutputTypesConfig (Map<String, Properties> config) {
		this.outputTypeConfig = config;
	}
	
	public Map<String, Properties> getOutputTypesConfig () {
		return this.outputTypeConfig;
	}
	
	/**
	 * Revision, delta, context root, key context and output type configuration are not part of
	 * this text.
	 */
	@Override
	public String toString() {
		return "Package [collection=" + this.collection + ", docbase=" + this.docbase
				+ ", documentRefs=" + this.documentRefs + ", documents=" + this.documents
				+ ", textml=" + this.textml + ", master=" + this.master 
				+ ", name=" + this.name + "]";
	}
}

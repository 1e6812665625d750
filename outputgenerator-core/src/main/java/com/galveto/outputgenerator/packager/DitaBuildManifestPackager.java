/*
 * Packages a DITA build manifest. prePackageInternal reads the manifest, merges in the references
 * a map packager finds for its root map along with those from getChildrenReferences, and builds a
 * generated properties document describing the manifest's output types, languages and properties.
 * It then adds the paths of localized copies that have reached the end status. packageInternal
 * later fetches the master and every collected reference into the bundle's document list. The end
 * status text is held per thread: prePackageInternal sets it and isEndState reads it, so localized
 * lookups depend on prePackageInternal having run first on the same thread.
 */
package com.galveto.outputgenerator.packager;

import com.ixia.textmlserver.IxiaDocBaseServices;
import com.ixia.textmlserver.IxiaDocument;
import com.ixia.textmlserver.IxiaDocumentServices;
import com.ixia.textmlserver.IxiaDocumentServices.Result;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.exceptions.UnknownDocumentException;
import com.galveto.outputgenerator.model.Bundle;
import com.galveto.outputgenerator.utils.DocumentBuilderFactory;
import com.galveto.utils.remoteprogressmonitor.IProgressMonitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DitaBuildManifestPackager extends DitaPackager {

    /**
     * Collection in which authoring documents are looked up, including the root map named by the
     * manifest's mapref.
     */
    private static final String AUTHORING_COLLECTION = "/content/authoring/";

    /**
     * Localized copies sit under this path, then the language code, then "/", e.g.
     * "/content/localization/fr/topic.dita".
     */
    private static final String LOCALIZATION_COLLECTION = "/content/localization/";

    private static Logger logger = Logger.getLogger(DitaBuildManifestPackager.class);

    /**
     * Status text a localized document's custom properties must contain to count as finished. It
     * is set by prePackageInternal, per thread: one packager instance serves every job of its input
     * type.
     */
    private ThreadLocal<String> locBMStateString = ThreadLocal.withInitial(() -> "");

    private static final int SEQUENTIAL_LOC_MAN = 0;
    private static final int CONCURRENT_LOC_MAN = 1;

    /**
     * Fetches the master, at the bundle's revision when one is set, then fetches each reference
     * path gathered by prePackageInternal one at a time and appends every retrievable document
     * except the manifest itself. A failed master lookup throws. A failed reference lookup is
     * logged and skipped without reporting work, while a reference that turns out to be the
     * manifest still counts one unit on the monitor.
     */
    @Override
    protected void packageInternal(final IxiaDocBaseServices docbaseService, final Bundle bundle, final IProgressMonitor monitor)
            throws SystemException, UnknownDocumentException {

        IxiaDocumentServices documentService = docbaseService.DocumentServices();
        logger.debug("Retrieving Document services from session");

        if (monitor != null) {
            monitor.subTask("Packaging document '" + bundle.getCollection() + bundle.getName() + "'");
        }

        Result[] results = null;

        logger.debug("Getting Document " + bundle.getName() + " from textml.");

        if (bundle.getRevision() == Bundle.LATEST) {
            results = documentService.GetDocuments(new String[]{bundle.getCollection() + bundle.getName()}, 127L);
        } else {
            // A specific revision is addressed as path;revision, e.g.
            // "/content/authoring/bm.xml;3".
            results = documentService.GetDocuments(new String[]{bundle.getCollection() + bundle.getName() + ";" + bundle.getRevision()},
                    127L);
        }

        // Only one path was requested, so the first result is the master, and its error aborts the
        // whole job.
        if (results[0].error != null) {
            throw new UnknownDocumentException(results[0].error.getMessage());
        }

        // Replaces the master set during prePackageInternal with the revision-specific copy, which
        // is then used for the self-reference check below.
        bundle.setMaster(results[0].document);
        String bmanifestFullPath = bundle.getMaster().GetCollection() + bundle.getMaster().GetName();

        for (String ref : bundle.getDocumentRefs()) {

            logger.debug("Getting Document " + ref + " from textml.");

            // Notify listeners
            if (monitor != null) {
                monitor.subTask("Packaging document '" + ref + "'");
            }

            Result[] refResults = documentService.GetDocuments(new String[]{ref}, 127L);

            // If we have errors with some references we are not stopping the processing.
            if (refResults[0].error != null) {
                logger.warn("Unable to retrieve reference " + ref + " this might be normal in the case of an external link.");
                continue;
            }

            // To avoid re-adding the build manifest file to the list of documents resources to download
            if (bmanifestFullPath.compareToIgnoreCase(refResults[0].document.GetCollection() + refResults[0].document.GetName()) != 0) {
                bundle.addDocument(refResults[0].document);
            }

            if (monitor != null) {
                monitor.worked(1);
            }
        }
    }

    /**
     * Steps run in a fixed order: fetch and set the manifest as master, parse it, merge the root
     * map's references, add child references, collect the distinct languages, set the end status,
     * then build the properties document. The status must be set before createPropertiesFile runs,
     * because its language checks call getLocalizedDocument. Finally, each authoring reference is
     * checked in every language, and the paths of localized copies in end state are added.
     */
    @Override
    protected void prePackageInternal(IxiaDocBaseServices docbaseService, Bundle bundle) throws SystemException, UnknownDocumentException {

        IxiaDocumentServices documentService = docbaseService.DocumentServices();
        ArrayList<String> languages = new ArrayList<String>();

        logger.trace("*****************************");
        logger.trace("Prepackage Internal executing");
        logger.trace("*****************************");

        /*
         * validate arguments
         */
        IxiaDocument buildManifestIxiaDocument = getIxiaDocument(docbaseService, bundle.getCollection() + bundle.getName());

        if (buildManifestIxiaDocument == null) {
            throw new UnknownDocumentException("Error retreiving document [" + bundle.getCollection() + bundle.getName() + "]");
        }
        /*
         * Set the root document.
         */
        logger.debug("Parsing children.");

        bundle.setMaster(buildManifestIxiaDocument);

        try {
            // Stream in the xml snapshot
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            buildManifestIxiaDocument.GetContent().SaveTo(outputStream);

            // Parse it into a DOM document
            DocumentBuilderFactory dbf = new DocumentBuilderFactory(false);
            Document buildManifestDocument = dbf.parseBytes(new ByteArrayInputStream(outputStream.toByteArray()));

            // Find the mapref to ditamap file
            Bundle tmpBundle = getDitaMapBundle(docbaseService, buildManifestDocument, bundle);
            // Only the temporary bundle's reference set is merged in; anything else it holds is
            // dropped.
            bundle.getDocumentRefs().addAll(tmpBundle.getDocumentRefs());

            // get the list of children reference in this bundle
            getChildrenReferences(documentService, bundle, bundle.getCollection() + bundle.getName());

            logger.debug("Found " + bundle.getDocumentRefs().size() + " references.");

            logger.debug("Parsing languages defined in the manifest.");

            // find all the languages
            NodeList nodelist = XPathAPI.selectNodeList(buildManifestDocument, "//language/@xml:lang");

            // Each language is kept once, in order of first appearance in the manifest.
            for (int i = 0, len = nodelist.getLength(); i < len; i++) {
                String lang = nodelist.item(i).getNodeValue();
                if (!languages.contains(lang)) {
                    logger.debug("\tadding language [" + lang + "] to list.");
                    languages.add(lang);
                }
            }

            Node node = XPathAPI.selectSingleNode(buildManifestDocument, "//locstatusend");
            if (node != null) {
                // The status is wrapped in tags so isEndState matches the tagged form inside
                // custom properties, e.g. "Localization:done" becomes
                // "<status>Localization:done</status>".
                this.locBMStateString.set("<status>" + node.getTextContent().trim() + "</status>");
            } else {
                logger.warn("Unable to find locstatusend in build manifest object. Default value [Localization:done] will be used.");
                this.locBMStateString.set("<status>Localization:done</status>");
            }

            //create properties file, once the end status is known. We add it to the documents
            createPropertiesFile(docbaseService, bundle, buildManifestDocument);

        } catch (TransformerException e) {
            throw new UnknownDocumentException("Could not find required element within xml document." + e);
        } catch (IOException e) {
            throw new UnknownDocumentException("Could not save snapshot data to a stream." + e);
        }

        logger.debug("Found " + languages.size() + " language(s).");

        // The loop below iterates over this snapshot because it adds localized paths to the
        // bundle's own set. Adding to a HashSet while iterating it would fail, and the snapshot
        // also keeps the newly added localized paths from being looked up again.
        Set<String> refsCopy = new HashSet<String>();

        for (String doc : bundle.getDocumentRefs()) {
            refsCopy.add(doc);
        }

        logger.debug("Parsing all localization collection for all languages defined.");

        for (String lang : languages) {

            for (String doc : refsCopy) {

                // Only authoring paths have localized counterparts to look up.
                if (doc.startsWith("/content/authoring")) {
                    IxiaDocument autDoc = getIxiaDocument(docbaseService, doc);

                    // A reference that cannot be retrieved, e.g. a broken link, has no localized version.
                    IxiaDocument locDoc = autDoc == null ? null : getLocalizedDocument(docbaseService, autDoc, lang);

                    if (locDoc != null) {
                        logger.debug("\tAuthoring version: " + autDoc.GetVersion() + " localization version: " + locDoc.GetVersion());
                        logger.debug("\tFound " + locDoc.GetCollection() + locDoc.GetName());

                        // Recorded as a reference, so packageInternal fetches it later together
                        // with the others.
                        bundle.addDocumentRef(locDoc.GetCollection() + locDoc.GetName());
                    }
                }
            }
        }

        logger.trace("*****************************");
        logger.trace("Prepackage Internal finished");
        logger.trace("*****************************");
    }

    /**
     * Builds a temporary bundle for the root map named by the first globals/mapref href. Only the
     * file name after the last slash is kept and looked up in the authoring collection, e.g. href
     * "maps/guide.ditamap" gives "/content/authoring/guide.ditamap". A map packager then creates
     * the context and pre-packages that bundle. When the href is absent or empty, the returned
     * bundle has no name and an empty reference set.
     */
    private Bundle getDitaMapBundle(IxiaDocBaseServices docbaseService, Document document, Bundle bundle) throws TransformerException, SystemException, UnknownDocumentException {

        Bundle tmpBundle = new Bundle(bundle.getTextml(), bundle.getDocbase());

        // Find the mapref to ditamap file
        Node node = XPathAPI.selectSingleNode(document, "//globals/mapref/@href");

        String rootmap = "";
        if (node != null) {
            rootmap = node.getNodeValue();
            if (rootmap.length() > 0) {
                tmpBundle.setCollection(AUTHORING_COLLECTION);
                String mapRootFilename = rootmap.substring(rootmap.lastIndexOf("/") + 1);
                tmpBundle.setName(mapRootFilename);
                // Null when the lookup reports an error, which getIxiaDocument logs.
                IxiaDocument mapRootIxiaDocument = getIxiaDocument(docbaseService, AUTHORING_COLLECTION + mapRootFilename);
                tmpBundle.setMaster(mapRootIxiaDocument);

                DitaMapPackager dmp = new DitaMapPackager();
                dmp._createContext(tmpBundle, this.config);
                dmp._prePackage(tmpBundle, this.config);

                chkIfDRMAndRetreiveDocuments(docbaseService, mapRootIxiaDocument, tmpBundle);
            }
        }

        return tmpBundle;
    }

    /**
     * Adds a generated "bmanifest-idmant.properties" document, in the manifest's collection, to
     * the bundle's documents. Any exception fails the packaging.
     */
    private void createPropertiesFile(IxiaDocBaseServices docbaseService, Bundle bundle, Document document) throws UnknownDocumentException {

        // Named inside the manifest's own collection, so it is placed alongside the manifest in
        // the package.
        IxiaDocument defaultProps = IxiaDocument.getInstance();
        defaultProps.SetCollection(bundle.getCollection());
        defaultProps.SetMimeType("text/plain");
        defaultProps.SetName("bmanifest-idmant.properties");

        Properties props = new Properties();

        Map<String, Properties> map = bundle.getOutputTypesConfig();

        try {
            String rootmap = "";

            // title
            setFullpathTitleNotify(bundle, document, props);

            // rootmap
            rootmap = setRootmap(document, props, rootmap);

            // ditaval
            setDitaval(document.getDocumentElement(), props, "");

            // languages
            setLanguages(docbaseService, document.getDocumentElement(), rootmap, props, "");

            // properties
            setProperties(document.getDocumentElement(), props, "");

            // outputtypeid
            setOuputTypes(docbaseService, document, rootmap, props, map);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // The comment line records which manifest the file came from; Properties.store escapes
            // keys and values in the standard properties format.
            props.store(outputStream, "Created by Build Manifest Packager based on " + bundle.getName());

            defaultProps.AttachContent(IxiaDocument.MakeContent(outputStream.toByteArray()));

            outputStream.close();
            bundle.addDocument(defaultProps);
        } catch (Exception e) {
            throw new UnknownDocumentException("Could not create the properties file." + e);
        }
    }

    /**
     * Records the master's full path, the first title's text and the first notify href; a missing
     * title or notify leaves that key unset.
     */
    private void setFullpathTitleNotify(Bundle bundle, Document document, Properties props) throws TransformerException {

        props.setProperty("bmanifest.fullpath", bundle.getMaster().GetCollection() + bundle.getMaster().GetName());
        Node node = XPathAPI.selectSingleNode(document, "//title");
        if (node != null) {
            props.setProperty("bmanifest.title", node.getTextContent());
        }

        node = XPathAPI.selectSingleNode(document, "//notify/@href");
        if (node != null) {
            props.setProperty("bmanifest.notify", node.getNodeValue());
        }

    }

    /**
     * For example, href "maps/guide.ditamap" gives rootmap "maps/guide.ditamap", rootmapname
     * "guide.ditamap" and rootmapnoext "guide". A name with no dot, or whose first dot is its
     * first character, gets no rootmapnoext key. Without a mapref, the passed-in value is returned
     * unchanged.
     */
    private String setRootmap(Document document, Properties props, String rootmap) throws TransformerException {
        Node node = XPathAPI.selectSingleNode(document, "//globals/mapref/@href");
        if (node != null) {
            rootmap = node.getNodeValue();
            props.setProperty("bmanifest.rootmap", rootmap);
            rootmap = rootmap.substring(rootmap.lastIndexOf("/") + 1);
            props.setProperty("bmanifest.rootmapname", rootmap);
            if (rootmap.indexOf(".") > 0) {
                props.setProperty("bmanifest.rootmapnoext", rootmap.substring(0, rootmap.indexOf(".")));
            }
        }
        return rootmap;
    }

    /**
     * An empty id selects global scope: the first ditaval anywhere under globals, written to
     * "bmanifest.default.ditaval". Otherwise the first ditaval below the given output type node is
     * used, written to "bmanifest.<id>.ditaval". The key is always written, and is left empty when
     * no non-empty href is found.
     */
    private void setDitaval(Node node, Properties props, String id) throws TransformerException {
        Node ditavalNode = null;
        String value = "";
        if (id.length() == 0) {
            ditavalNode = XPathAPI.selectSingleNode(node, "//globals//ditaval");
        } else {
            ditavalNode = XPathAPI.selectSingleNode(node, ".//ditaval");
        }
        if (ditavalNode != null && ditavalNode.getAttributes().getNamedItem("href") != null && ditavalNode.getAttributes().getNamedItem("href").getNodeValue().length() > 0) {
            value = ditavalNode.getAttributes().getNamedItem("href").getNodeValue();
        }

        if (id.length() == 0) {
            props.setProperty("bmanifest.default.ditaval", value);
        } else {
            props.setProperty("bmanifest." + id + ".ditaval", value);
        }
    }

    /**
     * Keeps a language in scope only when the root map has a localized copy in end state, joining
     * the kept codes with commas, e.g. "fr,de". At global scope it also records the name of the
     * first localized map found. When the root map cannot be found in the authoring collection,
     * nothing is written.
     */
    private void setLanguages(IxiaDocBaseServices docbaseService, Node node, String rootmap, Properties props, String id) throws TransformerException {
        String langValue = "";
        String mapLocValue = "";
        NodeList nodelist = null;
        IxiaDocument iDoc = null;
        IxiaDocument authDoc = getIxiaDocument(docbaseService, AUTHORING_COLLECTION + rootmap);
        if (authDoc != null) {
            if (id.length() == 0) {
                nodelist = XPathAPI.selectNodeList(node, "//globals//languages/language");
            } else {
                nodelist = XPathAPI.selectNodeList(node, ".//language");
            }
            for (int i = 0, len = nodelist.getLength(); i < len; i++) {
                String lang = nodelist.item(i).getAttributes().getNamedItem("xml:lang").getNodeValue();
                iDoc = getLocalizedDocument(docbaseService, authDoc, lang);
                if (iDoc != null) {
                    langValue = langValue + (langValue.length() > 0 ? "," : "") + lang;
                    if (mapLocValue.length() == 0) {
                        mapLocValue = iDoc.GetName();
                    }
                } else {
                    logger.warn("No object found [" + rootmap + "] for this language [" + lang + "]");
                }
            }
            if (id.length() == 0) {
                props.setProperty("bmanifest.default.languages", langValue);
                if (mapLocValue.length() > 0) {
                    props.setProperty("bmanifest.localizedmap", mapLocValue);
                }
            } else {
                props.setProperty("bmanifest." + id + ".languages", langValue);
            }
        } else {
            logger.warn("No object found [" + rootmap + "]");
        }
    }

    /**
     * Joins name;content pairs with commas, e.g. two properties give "a;1,b;2". The key is written
     * even when no property exists.
     */
    private void setProperties(Node node, Properties props, String id) throws TransformerException {
        NodeList nodelist = null;
        if (id.length() == 0) {
            nodelist = XPathAPI.selectNodeList(node, "//globals//properties/property");
        } else {
            nodelist = XPathAPI.selectNodeList(node, ".//property");
        }
        String value = "";
        for (int i = 0, len = nodelist.getLength(); i < len; i++) {
            value = value + (value.length() > 0 ? "," : "") + nodelist.item(i).getAttributes().getNamedItem("name").getNodeValue() + ";"
                    + nodelist.item(i).getAttributes().getNamedItem("content").getNodeValue();
        }
        if (id.length() == 0) {
            props.setProperty("bmanifest.default.properties", value);
        } else {
            props.setProperty("bmanifest." + id + ".properties", value);
        }

    }

    /**
     * For each enabled output type id, writes its type, system parameters, ditaval, languages and
     * properties under "bmanifest.<id>." keys, reusing the global helpers with the outputtype
     * element as their scope.
     */
    private void setOuputTypes(IxiaDocBaseServices docbaseService, Document document, String rootmap, Properties props, Map<String, Properties> map) throws TransformerException {
        ArrayList<String> outputtypesid = setOuputTypesIDs(document, props);

        Node node;
        for (String id : outputtypesid) {
            // The id is placed inside the XPath string literal, and the first outputtype with that
            // id is the one used.
            node = XPathAPI.selectSingleNode(document, "//outputtype[@id='" + id + "']");
            String outputtype = node.getAttributes().getNamedItem("type").getNodeValue();
            props.setProperty("bmanifest." + id + ".outputtype", outputtype);

            setSystemParameters(props, map, id, outputtype);

            setDitaval(node, props, id);

            setLanguages(docbaseService, node, rootmap, props, id);

            setProperties(node, props, id);
        }
    }

    /**
     * Collects, in document order, the ids of outputtype elements whose status is exactly ENABLED,
     * and joins them with commas under the key as spelled here.
     */
    private ArrayList<String> setOuputTypesIDs(Document document, Properties props) throws TransformerException {
        NodeList nodelist;
        ArrayList<String> outputtypesid = new ArrayList<String>();
        nodelist = XPathAPI.selectNodeList(document, "//outputtype[@status='ENABLED']/@id");
        String value = "";
        for (int i = 0, len = nodelist.getLength(); i < len; i++) {
            value = value + (value.length() > 0 ? "," : "") + nodelist.item(i).getNodeValue();
            outputtypesid.add(nodelist.item(i).getNodeValue());
        }
        props.setProperty("bmanifest.ouputtypesids", value);
        return outputtypesid;
    }

    /**
     * Looks up the bundle's configuration for this output type, copies any key that matches
     * "target" or "buildfile" (ignoring case) to its own id-scoped key, and joins every key;value
     * pair with commas. The pair order follows the Properties key set, which has no defined order.
     * The systemparams key is always written, and stays empty when there is no configuration map
     * or none for this type.
     */
    private void setSystemParameters(Properties props, Map<String, Properties> map, String id, String outputtype) {
        Properties keyprops;
        String systemparams = "";
        if (map != null) {
            keyprops = map.get(outputtype);
            if (keyprops != null && keyprops.size() > 0) {
                for (Object keyprop : keyprops.keySet()) {
                    if (((String) keyprop).equalsIgnoreCase("target")) {
                        props.setProperty("bmanifest." + id + ".target", keyprops.getProperty((String) keyprop));
                    }
                    if (((String) keyprop).equalsIgnoreCase("buildfile")) {
                        props.setProperty("bmanifest." + id + ".buildfile", keyprops.getProperty((String) keyprop));
                    }
                    systemparams = systemparams + (systemparams.length() > 0 ? "," : "") + keyprop + ";" + keyprops.getProperty((String) keyprop);
                }
            }
        } else {
            logger.error("Unable to find taget and buildfile from this type of output [" + outputtype + "]");
        }
        props.setProperty("bmanifest." + id + ".systemparams", systemparams);
    }

    /**
     * Callers read the results by position, matching the order of the paths they pass in.
     */
    private Result[] getIxiaDocuments(IxiaDocBaseServices docbaseService, String[] fullpath) {
        IxiaDocumentServices documentService = docbaseService.DocumentServices();

        return documentService.GetDocuments(fullpath, 127L);
    }

    /**
     * Returns null after logging when the lookup reports an error.
     */
    private IxiaDocument getIxiaDocument(IxiaDocBaseServices docbaseService, String fullpath) {

        IxiaDocument iDoc = null;
        Result[] results = getIxiaDocuments(docbaseService, new String[] { fullpath });
        if (results[0].error == null) {
            iDoc = results[0].document;
        } else {
            logger.error("Unable to find IxiaDocument [" + fullpath + "]", results[0].error);
        }
        return iDoc;
    }

    /**
     * Tries two paths in the language folder: the authoring name as is, and the name with its
     * version zero-padded to five digits inserted before the first dot. For example, "topic.dita"
     * at version 12 in "fr" gives "/content/localization/fr/topic.dita" and
     * "/content/localization/fr/topic_00012.dita". The first document found decides the result: it
     * is returned if it is in end state; otherwise null is returned without checking the second
     * path.
     */
    private IxiaDocument getLocalizedDocument(IxiaDocBaseServices docbaseService, IxiaDocument iDoc, String language) {
        String[] fullpaths = new String[2];
        fullpaths[0] = LOCALIZATION_COLLECTION + language + "/" + iDoc.GetName();
        String revision = String.format("%05d", iDoc.GetVersion());
        fullpaths[1] = LOCALIZATION_COLLECTION + language + "/";
        fullpaths[1] += iDoc.GetName().substring(0, iDoc.GetName().indexOf("."));
        fullpaths[1] += "_" + revision + iDoc.GetName().substring(iDoc.GetName().indexOf("."));

        Result[] iDocs = getIxiaDocuments(docbaseService, fullpaths);

        if (iDocs != null && iDocs.length > 0) {
            for (int count = 0; count < iDocs.length; count++) {
                if (iDocs[count].document != null) {
                    if (isEndState(iDocs[count].document)) {
                        return iDocs[count].document;
                    } else {
                        logger.warn("Found localized object for [" + iDoc.GetName() + ":" + iDoc.GetVersion() + "] in this language [" + language + "] but not in an END state.");
                        return null;
                    }
                }
            }
            logger.warn("No localization found for [" + iDoc.GetName() + ":" + iDoc.GetVersion() + "] in this language [" + language + "]");
        }

        return null;
    }

    /**
     * True when the document's custom properties contain the tagged end status text set for the
     * current thread.
     */
    private boolean isEndState(IxiaDocument iDoc) {
        String customProperties = iDoc.GetCustomProperties();
        if (customProperties.contains(this.locBMStateString.get())) {
            return true;
        } else {
            return false;
        }
    }
}

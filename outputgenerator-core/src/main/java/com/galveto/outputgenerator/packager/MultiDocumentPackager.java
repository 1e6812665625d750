/*
 * Produces an ad hoc DITA map that lists the bundle's topic references and makes that map the
 * master. packageInternal first runs a DitaMapPackager over the same bundle. It keeps the master
 * that packager produced as an ordinary bundle document. It then builds a new master,
 * adhocMap.ditamap, whose topicrefs come from the bundle's document references. prePackageInternal
 * adds the bundle's own path to those references, so the map can include that document when its
 * name ends in .xml or .dita.
 */
package com.galveto.outputgenerator.packager;

import com.ixia.textmlserver.IxiaDocBaseServices;
import com.ixia.textmlserver.IxiaDocument;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.exceptions.UnknownDocumentException;
import com.galveto.outputgenerator.model.Bundle;
import com.galveto.utils.remoteprogressmonitor.IProgressMonitor;

import java.io.UnsupportedEncodingException;

public class MultiDocumentPackager extends DitaPackager {
    /**
     * The placeholder is replaced by plain text substitution, so the inserted topicref markup must
     * already be escaped.
     */
    private final static String template =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<!DOCTYPE map PUBLIC \"-//IXIA//DTD IXIA DITA Map//EN\" \"../../system/dtd/ixia/IxiaMap.dtd\">\n" +
        "<map id=\"adhocMap\" xml:lang=\"en-us\">\n" +
        "    <title>adHocMap</title>\n" +
        "%TOPICREFS%" +
        "</map>";


    @Override
            protected void packageInternal(IxiaDocBaseServices docbaseService, Bundle bundle, IProgressMonitor monitor)
            throws SystemException, UnknownDocumentException {
        if (monitor != null) {
            monitor.subTask("Packaging document '" + bundle.getCollection() + bundle.getName() + "'");
        }

        //Always generate a dita map, even if it's only for one document
        DitaMapPackager dmp = new DitaMapPackager();
        dmp.packageInternal(docbaseService, bundle, monitor);

        // This step must come before setMaster below. It keeps the map produced by DitaMapPackager
        // in the bundle before the master is replaced.
        bundle.addDocument(bundle.getMaster());

        IxiaDocument master = IxiaDocument.getInstance();
        master.SetCollection(bundle.getCollection());
        master.SetMimeType("text/xml");
        master.SetName("adhocMap.ditamap");

        StringBuffer topicrefs = new StringBuffer();
        for (String documentRef: bundle.getDocumentRefs()) {
            //what kind of reference is being passed we need the short name
            String name = documentRef.substring(documentRef.lastIndexOf("/")+1);
            // References with any other extension are left out of the map.
            if (name.endsWith(".xml") || name.endsWith(".dita")) {
                // "&" is replaced first so the entities produced by the later replacements are not
                // escaped a second time.
                topicrefs.append("<topicref href=\""+name.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")+"\"/>\n");
            }
        }
        String maptemplate = template.replace("%TOPICREFS%", topicrefs.toString());

        try {
            // The bytes are encoded as UTF-8, which matches the template's declaration.
            master.AttachContent(IxiaDocument.MakeContent(maptemplate.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            // won't be called
            e.printStackTrace();
        }

        bundle.setMaster(master);
        if (monitor != null) {
            monitor.worked(1);
        }
    }

    @Override
    protected void prePackageInternal(IxiaDocBaseServices docbaseService, Bundle bundle) throws SystemException, UnknownDocumentException {
        bundle.addDocumentRef(bundle.getCollection()+bundle.getName());
    }
}

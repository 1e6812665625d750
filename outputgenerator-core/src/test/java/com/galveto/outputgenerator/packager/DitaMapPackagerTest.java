/*
 * Writes a small DITA docbase of maps, topics, a shared topic and an image as files in a temporary
 * folder, then runs the map and build-manifest packagers on bundles and checks the document paths
 * they collect. The files and the static config are made once for the class and shared by every
 * test. Later tests add files under names the first map never references, so they do not change
 * its result. Each test calls the packager stages in the order _createContext, _prePackage and
 * then, where needed, _package.
 */
package com.galveto.outputgenerator.packager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.model.Bundle;
import com.galveto.outputgenerator.utils.Config;
import com.galveto.utils.textml.Server;
import com.galveto.utils.textml.ServerSecurity;
import com.galveto.utils.textml.User;
import com.ixia.textmlserver.IxiaDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Packages a DITA map of a TEXTML stand-in docbase the way GenerateOutput calls the packager.
 */
public class DitaMapPackagerTest {

    @ClassRule
    public static TemporaryFolder root = new TemporaryFolder();

    /**
     * Ends with "/" so document names append directly; the first test strips it to get paths
     * relative to the authoring collection.
     */
    private static final String AUTHORING = "/content/authoring/";
    private static Config config;

    /**
     * A docbase path such as "/content/authoring/map.ditamap" becomes
     * <root>/db/content/authoring/map.ditamap, and missing parent folders are created first.
     */
    static void write(String path, String content) throws Exception {
        File file = new File(root.getRoot(), "db" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }

    @BeforeClass
    public static void docbase() throws Exception {
        // The folder under the root is "db", the same name later passed to Config and to each
        // Bundle as the docbase.
        System.setProperty("textml.root", root.getRoot().getPath());
        // Covers each way a map reaches a document: containerref, a topicref href, a mapref, a
        // keyref resolved through the keydef in keys.ditamap, and a topicref to
        // topics/missing.dita, which is never written.
        write(AUTHORING + "map.ditamap", "<map><containerref href=\"keys.ditamap\"/><topicref href=\"topics/a.dita\"/>"
                + "<mapref href=\"sub.ditamap\" format=\"ditamap\"/><topicref keyref=\"special\"/>"
                + "<topicref href=\"topics/missing.dita\"/></map>");
        write(AUTHORING + "keys.ditamap", "<map><keydef keys=\"special\" href=\"topics/special.dita\"/></map>");
        write(AUTHORING + "sub.ditamap", "<map><topicref href=\"topics/b.dita\"/></map>");
        // "../images/logo.png" resolves against topics/ to images/logo.png. The conref carries a
        // fragment after "#", and the xref to b.dita is mirrored by b's xref back, forming a
        // cycle.
        write(AUTHORING + "topics/a.dita", "<topic id=\"a\"><body><image href=\"../images/logo.png\"/>"
                + "<p conref=\"../shared/s.dita#s/p1\"/><xref href=\"b.dita\"/></body></topic>");
        write(AUTHORING + "topics/b.dita", "<topic id=\"b\"><body><xref href=\"a.dita\"/></body></topic>");
        write(AUTHORING + "topics/special.dita", "<topic id=\"special\"/>");
        write(AUTHORING + "shared/s.dita", "<topic id=\"s\"><body><p id=\"p1\">shared</p></body></topic>");
        write(AUTHORING + "images/logo.png", "png");
        Server server = new Server("127.0.0.1", 0, ServerSecurity.NONE);
        config = new Config(server, "db", new User("", "localhost", "user", "pw"), 0);
    }

    /**
     * Gives each test its own empty reference set and document list, so results do not carry over
     * between tests.
     */
    private static Bundle bundle(String name) {
        Bundle bundle = new Bundle(name, AUTHORING, config.getTextml(), "db");
        bundle.setDocumentRefs(new HashSet<String>());
        bundle.setDocuments(new ArrayList<IxiaDocument>());
        return bundle;
    }

    @Test
    public void packagesTheMapAndEveryReferencedDocumentOnce() throws Exception {
        Bundle bundle = bundle("map.ditamap");
        DitaMapPackager packager = new DitaMapPackager();
        packager._createContext(bundle, config);
        packager._prePackage(bundle, config);
        packager._package(bundle, config, null);

        // The master is the map itself, not an entry in the documents list.
        assertEquals(AUTHORING + "map.ditamap", bundle.getMaster().GetCollection() + bundle.getMaster().GetName());
        List<String> documents = new ArrayList<String>();
        for (IxiaDocument document : bundle.getDocuments()) {
            documents.add(document.GetCollection().replace(AUTHORING, "") + document.GetName());
        }
        // Equal sizes mean no document was added twice, despite the a/b cycle.
        assertEquals(documents.size(), new HashSet<String>(documents).size());
        // Sorted for a stable comparison; missing.dita is absent, so the broken link is skipped
        // rather than failing the package.
        assertEquals("[images/logo.png, keys.ditamap, shared/s.dita, sub.ditamap, topics/a.dita, topics/b.dita, topics/special.dita]",
                new TreeSet<String>(documents).toString());
    }

    @Test
    public void theContextHoldsTheDocumentsOfTheKeysTheContextMapsUse() throws Exception {
        write(AUTHORING + "ctx/book.ditamap", "<map><containerref href=\"context.ditamap\"/></map>");
        write(AUTHORING + "ctx/context.ditamap", "<map><keydef keys=\"extra\" href=\"extra.dita\"/><topicref keyref=\"extra\"/></map>");
        write(AUTHORING + "ctx/extra.dita", "<topic id=\"extra\"/>");
        Bundle bundle = new Bundle("book.ditamap", AUTHORING + "ctx/", config.getTextml(), "db");
        new DitaMapPackager()._createContext(bundle, config);
        // References are full docbase paths. book.ditamap itself is not among them, only the
        // context map and the topic its key names.
        assertEquals("[" + AUTHORING + "ctx/context.ditamap, " + AUTHORING + "ctx/extra.dita]", new TreeSet<String>(bundle.getDocumentRefs()).toString());
    }

    @Test
    public void aManifestWhoseMapHasABrokenLinkGetsItsTranslations() throws Exception {
        write(AUTHORING + "bm.xml", "<buildmanifest><globals><mapref href=\"map.ditamap\"/>"
                + "<languages><language xml:lang=\"fr\"/></languages></globals></buildmanifest>");
        // A French copy of map.ditamap whose custom properties mark localization as done.
        write("/content/localization/fr/map.ditamap", "<map/>");
        write("/content/localization/fr/.textml/map.ditamap.customproperties", "<status>Localization:done</status>");
        Bundle bundle = bundle("bm.xml");
        DitaBuildManifestPackager packager = new DitaBuildManifestPackager();
        packager._createContext(bundle, config);
        packager._prePackage(bundle, config);
        // The map still has the link to missing.dita, yet its French translation must be
        // referenced.
        assertTrue(bundle.getDocumentRefs().toString(), bundle.getDocumentRefs().contains("/content/localization/fr/map.ditamap"));
    }

    @Test
    public void aManifestTakesTheTargetAndBuildfileOfItsOutputTypeWhateverTheirCase() throws Exception {
        write(AUTHORING + "bmtypes.xml", "<buildmanifest><outputtypes><outputtype id=\"pdf\" type=\"dita\" status=\"ENABLED\"/>"
                + "</outputtypes></buildmanifest>");
        Properties build = new Properties();
        // Mixed-case keys, while the expected properties below are lower case and keyed by the
        // output type id "pdf", not its type "dita".
        build.setProperty("Target", "build");
        build.setProperty("BuildFile", "/ant/build.xml");
        Bundle bundle = bundle("bmtypes.xml");
        bundle.setOutputTypesConfig(Map.of("dita", build));
        DitaBuildManifestPackager packager = new DitaBuildManifestPackager();
        packager._createContext(bundle, config);
        packager._prePackage(bundle, config);
        Properties props = new Properties();
        for (IxiaDocument document : bundle.getDocuments()) {
            if (document.GetName().equals("bmanifest-idmant.properties")) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                document.GetContent().SaveTo(content);
                props.load(new ByteArrayInputStream(content.toByteArray()));
            }
        }
        assertEquals("build", props.getProperty("bmanifest.pdf.target"));
        assertEquals("/ant/build.xml", props.getProperty("bmanifest.pdf.buildfile"));
    }

    @Test
    public void aMissingMapIsReported() throws Exception {
        // nomap.ditamap is never written; _createContext does not throw for it, but _prePackage
        // must.
        Bundle bundle = bundle("nomap.ditamap");
        DitaMapPackager packager = new DitaMapPackager();
        packager._createContext(bundle, config);
        try {
            packager._prePackage(bundle, config);
            fail();
        } catch (SystemException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Document does not exist on 127.0.0.1:db."));
        }
    }
}

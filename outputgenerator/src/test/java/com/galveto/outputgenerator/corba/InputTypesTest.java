/*
 * Covers the input types other than the DITA map by calling generateOutput and generateOutputs
 * through the CORBA client and inspecting the returned zip. Before the tests, zips() writes two
 * zipped inputs into the dita docbase: a resource archive and a metamap. Each single-document
 * request uses platform=linux as its build properties. The checks cover which entries get
 * packaged, side files the server generates such as a properties file and a topic, and the error
 * for an empty document list.
 */
package com.galveto.outputgenerator.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galveto.outputgenerator.corba.OutputGeneratorPackage.Document;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The input types other than the DITA map (build manifest, resource, metamap, several documents,
 * system and none), asked of the started server by a CORBA client.
 */
public class InputTypesTest extends ServerTestSupport {

    private static final String AUTHORING = "content/authoring/";

    /**
     * JUnit runs the superclass's startServer before this, so docbases is already set when these
     * files are written.
     */
    @BeforeClass
    public static void zips() throws Exception {
        File authoring = new File(docbases, "dita/" + AUTHORING);
        // specs.res holds notes.txt and sheet.csv; the resource test expects sheet.csv's text back
        // as specs.res and notes.txt listed in the generated topic.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(authoring, "resource/specs.res")))) {
            zip.putNextEntry(new ZipEntry("notes.txt"));
            zip.write("Read me".getBytes());
            zip.putNextEntry(new ZipEntry("sheet.csv"));
            zip.write("size,10".getBytes());
        }
        // The metamap marks a.dita to build and nests b.dita, marked to build, inside a resource
        // marked build="false".
        zip(new File(authoring, "metamap/product.metamap"), "metamap.xml", ("<!DOCTYPE metamap PUBLIC \"-//IXIA//DTD IXIA Metamap//EN\" \"metamap.dtd\">"
                + "<metamap><resource build=\"true\" href=\"/" + AUTHORING + "metamap/a.dita\"/><resource build=\"false\">"
                + "<resource build=\"true\" href=\"/" + AUTHORING + "metamap/b.dita\"/></resource></metamap>").getBytes());
    }

    /**
     * Uses platform=linux and no progress monitor for each call.
     */
    private static Map<String, String> generate(String outputType, String inputType, String collection, String id) throws Exception {
        return unzip(server.generateOutput(request(outputType, inputType, collection, id), buildFile("platform=linux"), null).document);
    }

    @Test
    public void buildManifestWithFinishedTranslationsAndProperties() throws Exception {
        // The manifest pulls in the root map and its topics plus the French translation,
        // intro_00001.dita included, while no German map is packaged.
        Map<String, String> zip = generate("dita", "buildmanifest", "/content/authoring/manifest/", "bm.xml");
        assertTrue(zip.keySet().toString(), zip.keySet().containsAll(List.of(AUTHORING + "manifest/bm.xml", AUTHORING + "guide.ditamap",
                AUTHORING + "intro.dita", AUTHORING + "install.dita", "content/localization/fr/guide.ditamap",
                "content/localization/fr/intro_00001.dita")));
        assertFalse(zip.containsKey("content/localization/de/guide.ditamap"));
        // platform=linux still filters the topics that are gathered through the manifest.
        assertFalse(zip.get(AUTHORING + "intro.dita").contains("Windows only."));
        Properties props = new Properties();
        // The manifest's settings come out as a properties file beside it: the root map path is
        // relative to the manifest folder, and paired values use ";" as in "audience;novice".
        props.load(new StringReader(zip.get(AUTHORING + "manifest/bmanifest-idmant.properties")));
        assertEquals("../guide.ditamap", props.get("bmanifest.rootmap"));
        assertEquals("fr", props.get("bmanifest.default.languages"));
        assertEquals("novice.ditaval", props.get("bmanifest.default.ditaval"));
        assertEquals("audience;novice", props.get("bmanifest.default.properties"));
        assertEquals("pdf", props.get("bmanifest.ouputtypesids"));
        assertEquals("build", props.get("bmanifest.pdf.target"));
        assertEquals("/ant/build.xml", props.get("bmanifest.pdf.buildfile"));
        assertTrue(props.getProperty("bmanifest.pdf.systemparams").contains("target;build"));
    }

    @Test
    public void resourceTopicAndDefaultItem() throws Exception {
        Map<String, String> zip = generate("dita", "resource", "/content/authoring/resource/", "specs.res");
        // The topic is UTF-16: drop the zero high bytes.
        String topic = zip.get(AUTHORING + "resource/specs.res.xml").replace("\0", "");
        // The generated topic's id is the resource name, and its simple table entries include
        // notes.txt and the labels Data sheets and Sizes.
        assertTrue(topic, topic.contains("<topic id=\"specs.res\"") && topic.contains("<stentry>Data sheets</stentry>"));
        assertTrue(topic.contains("<stentry>notes.txt</stentry>") && topic.contains("<stentry>Sizes</stentry>"));
        // The resource entry in the output is sheet.csv's text, not the zip written in zips().
        assertEquals("size,10", zip.get(AUTHORING + "resource/specs.res"));
    }

    @Test
    public void metamapPackagesOnlyTheResourcesToBuild() throws Exception {
        Map<String, String> zip = generate("dita", "metamap", "/content/authoring/metamap/", "product.metamap");
        assertTrue(zip.keySet().toString(), zip.containsKey(AUTHORING + "metamap/a.dita") && zip.containsKey(AUTHORING + "metamap/product.metamap"));
        // b.dita sits under a resource with build="false", so it is left out despite its own
        // build="true".
        assertFalse(zip.containsKey(AUTHORING + "metamap/b.dita"));
    }

    @Test
    public void severalDocumentsInAnAdHocMap() throws Exception {
        Document[] documents = {request("dita", "ditamap", "/content/authoring/", "intro.dita"),
            request("dita", "ditamap", "/content/authoring/", "install.dita"), request("dita", "ditamap", "/content/authoring/metamap/", "a.dita")};
        // The server wraps the three documents, from two collections, in adhocMap.ditamap under
        // content/authoring/.
        Map<String, String> zip = unzip(server.generateOutputs(documents, buildFile("platform=linux"), null).document);
        String map = zip.get(AUTHORING + "adhocMap.ditamap");
        for (String topic : List.of("intro.dita", "install.dita", "metamap/a.dita")) {
            assertTrue(zip.keySet().toString(), zip.containsKey(AUTHORING + topic));
            // Each topicref holds only the file name, so metamap/a.dita is referenced as a.dita.
            assertTrue(map, map.contains("<topicref href=\"" + new File(topic).getName() + "\"/>"));
        }
        try {
            // An empty array is rejected with a fixed message.
            server.generateOutputs(new Document[0], buildFile(""), null);
            fail();
        } catch (SystemException e) {
            assertEquals("Cannot produce output, no document provided.", e.getMessage());
        }
    }

    @Test
    public void systemFilesWithoutMaster() throws Exception {
        // The system input type packages the catalogs, DTDs and plugins of the system folder, but
        // not readme.txt at its top.
        Map<String, String> zip = generate("system", "system", "/system/", "system");
        assertTrue(zip.keySet().toString(), zip.keySet().containsAll(List.of("system/catalogs/catalog.xml", "system/dtd/sample.dtd",
                "system/plugins/demo/plugin.xml", "system.build.html")));
        assertFalse(zip.containsKey("system/readme.txt"));
    }

    @Test
    public void nullPackagerPackagesNothing() throws Exception {
        // The none input type packages no documents, so only the build report remains and the key
        // set prints as a one-element list.
        assertEquals("[none.build.html]", generate("system", "none", "/system/", "none").keySet().toString());
    }
}

/*
 * Drives generateOutput over CORBA against the server that ServerTestSupport starts, and checks
 * the returned zip of documents and build reports. Each test builds a request with request() and a
 * build file whose properties text carries condition values such as platform. It then reads the
 * result back as entry name to text through unzip. The cases cover condition filtering from the
 * build file or from the request's preprocessor user parameters, renamed documents and aliases,
 * concurrent calls that each keep their own values, progress-monitor callbacks, and failures
 * reaching the client as SystemException.
 */
package com.galveto.outputgenerator.corba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galveto.outputgenerator.corba.OutputGeneratorPackage.BuildFile;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.Document;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

/**
 * generateOutput of a DITA map, asked of the started server by a CORBA client.
 */
public class GenerateOutputTest extends ServerTestSupport {

    /**
     * Entry names in the returned zip are the collection path without its leading slash, so
     * "/content/authoring/" becomes this prefix.
     */
    private static final String AUTHORING = "content/authoring/";

    /**
     * Sends the request with a null monitor reference and a build file holding only the properties
     * text, then unzips the result document into entry name to UTF-8 text.
     */
    private static Map<String, String> generate(Document request, String properties) throws Exception {
        return unzip(server.generateOutput(request, buildFile(properties), null).document);
    }

    @Test
    public void mapThroughConditionsBuildAndRenderer() throws Exception {
        // A live monitor servant is passed so the server's callbacks can be recorded and checked
        // at the end.
        RecordingMonitor monitor = new RecordingMonitor();
        Document result = server.generateOutput(request("dita", "ditamap", "/content/authoring/", "guide.ditamap"),
                buildFile("platform=linux"), monitor.reference());

        Map<String, String> zip = unzip(result.document);
        // The assertion message is the key set, so a failure shows which entries the zip held.
        assertTrue(zip.keySet().toString(), zip.keySet().containsAll(java.util.List.of(AUTHORING + "guide.ditamap",
                AUTHORING + "install.dita", "guide.build.html")));
        // With only platform=linux, the Windows text is dropped while both audience paragraphs
        // stay, and the xref to install.dita is kept unchanged.
        String intro = zip.get(AUTHORING + "intro.dita");
        assertTrue(intro, intro.contains("<xref href=\"install.dita\"/>"));
        assertFalse(intro.contains("Windows only."));
        assertTrue(intro.contains("Skip to the reference.") && intro.contains("Read this first."));
        assertTrue(zip.get("guide.build.html").contains("build"));
        assertFalse(zip.get("guide.build.html").contains("Could not find"));
        // The zip is read again raw because unzip decodes every entry as UTF-8, which would not
        // give back the image's binary bytes.
        java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(result.document));
        for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null;) {
            // logo.image was stored as a zip holding the PNG, and the output entry must be the PNG
            // bytes themselves.
            if (e.getName().equals(AUTHORING + "logo.image")) {
                assertArrayEquals(PNG, in.readAllBytes());
            }
        }
        // containsAll checks only that each callback happened, not their order or count.
        assertTrue(monitor.calls.toString(), monitor.calls.containsAll(java.util.List.of("beginTask", "subTask", "worked", "done")));
    }

    @Test
    public void conditionsFromBuildFileOrFromTheRequest() throws Exception {
        // Both conditions come from the build file: audience=expert removes the novice text and
        // platform=windows keeps the Windows text.
        String intro = generate(request("dita", "ditamap", "/content/authoring/", "guide.ditamap"), "platform=windows\naudience=expert")
                .get(AUTHORING + "intro.dita");
        assertFalse(intro.contains("Read this first."));
        assertTrue(intro.contains("Skip to the reference.") && intro.contains("For everyone.") && intro.contains("Windows only."));

        Document request = request("dita", "ditamap", "/content/authoring/", "guide.ditamap");
        // The audience now comes from the request's first preprocessor user parameter instead of
        // the build file, and novice flips which paragraph survives.
        request.outputType.preprocessors[0].userdefs[0].values = "novice";
        intro = generate(request, "platform=windows").get(AUTHORING + "intro.dita");
        assertTrue(intro.contains("Read this first."));
        assertFalse(intro.contains("Skip to the reference."));
    }

    @Test
    public void aDocumentThatCannotBeParsedDoesNotStopTheOthersFromBeingFiltered() throws Exception {
        // By the assertions, care.dita still loses its expert text under audience=novice, and the
        // map loses its reference to expert.dita.
        Map<String, String> zip = generate(request("dita", "ditamap", "/content/conditions/", "book.ditamap"), "audience=novice\nplatform=windows");
        assertFalse(zip.get("content/conditions/care.dita").contains("Care expert."));
        assertTrue(zip.get("content/conditions/care.dita").contains("Care novice."));
        assertFalse(zip.get("content/conditions/book.ditamap").contains("expert.dita"));
    }

    @Test
    public void renamedDocumentsAliasesAndDitaval() throws Exception {
        Document request = request("help", "ditamap", "/content/help/", "help.ditamap");
        byte[] ditaval = "<val><prop att=\"audience\" val=\"novice\" action=\"exclude\"/></val>".getBytes();
        // The ditaval goes in the build file's second byte array with empty properties, and it is
        // expected back verbatim as help.ditaval.
        Map<String, String> zip = unzip(server.generateOutput(request, new BuildFile(new byte[0], ditaval), null).document);

        // doc1001.dita comes out as getting_started.dita, and hrefs in the map and inside the
        // topic, fragment #start included, are rewritten to the new name.
        assertTrue(zip.keySet().toString(), zip.containsKey("content/help/getting_started.dita"));
        assertFalse(zip.containsKey("content/help/doc1001.dita"));
        assertTrue(zip.get("content/help/help.ditamap").contains("href=\"getting_started.dita\""));
        assertTrue(zip.get("content/help/getting_started.dita").contains("href=\"getting_started.dita#start\""));
        // generated.ali maps the alias to the renamed file; trim drops any trailing line end.
        assertEquals("HELP_START=getting_started.dita", zip.get("generated.ali").trim());
        assertEquals(new String(ditaval), zip.get("help.ditaval"));
    }

    @Test
    public void oneRendererInstanceAnswersConcurrentRequests() throws Exception {
        // This request runs on the common pool while the second runs on the test thread, so both
        // can be in the server at once; the checked exception is wrapped because a Supplier cannot
        // throw it.
        CompletableFuture<Map<String, String>> first = CompletableFuture.supplyAsync(() -> {
            try {
                return generate(request("dita", "ditamap", "/content/authoring/", "guide.ditamap"), "platform=linux");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Map<String, String> second = generate(request("dita", "ditamap", "/content/authoring/", "guide.ditamap"), "platform=linux");
        assertTrue(second.containsKey(AUTHORING + "guide.ditamap"));
        // get() rethrows any failure of the asynchronous request, wrapped in an
        // ExecutionException.
        assertTrue(first.get().containsKey(AUTHORING + "guide.ditamap"));
    }

    /**
     * Returns the SystemException that generateOutput raises; a call that succeeds reaches fail(),
     * which throws, so the return null is never reached.
     */
    private static SystemException failure(Document request, String properties) throws Exception {
        try {
            server.generateOutput(request, buildFile(properties), null);
        } catch (SystemException e) {
            return e;
        }
        fail();
        return null;
    }

    @Test
    public void errorsReachTheClientAsSystemExceptions() throws Exception {
        assertTrue(failure(request("dita", "ditamap", "/content/authoring/", "nothere.ditamap"), "platform=linux")
                .getMessage().startsWith("Document does not exist on 127.0.0.1:dita."));
        // Empty properties leave out platform, which this output type requires.
        assertEquals("platform is mandatory.", failure(request("dita", "ditamap", "/content/authoring/", "guide.ditamap"), "").getMessage());

        RecordingMonitor cancelling = new RecordingMonitor();
        // isCanceled replies true, so the job is expected to end with a message that mentions
        // "cancelled".
        cancelling.canceled = true;
        try {
            server.generateOutput(request("dita", "ditamap", "/content/authoring/", "guide.ditamap"), buildFile("platform=linux"), cancelling.reference());
            fail();
        } catch (SystemException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("cancelled"));
        }

        // The failure of the broken output type carries tempDump, a zip that still holds the
        // requested map.
        SystemException broken = failure(request("broken", "ditamap", "/content/authoring/", "guide.ditamap"), "");
        assertTrue(broken.getMessage(), broken.getMessage().contains("missing"));
        assertTrue(unzip(broken.tempDump).containsKey(AUTHORING + "guide.ditamap"));
    }

    /**
     * Puts the audience on the request rather than in the build file, so concurrent calls differ
     * only in request values.
     */
    private static Map<String, String> generateAudience(String audience) throws Exception {
        Document request = request("dita", "ditamap", "/content/authoring/", "guide.ditamap");
        request.outputType.preprocessors[0].userdefs[0].values = audience;
        return generate(request, "platform=windows");
    }

    @Test
    public void concurrentRequestsFilterWithTheirOwnValues() throws Exception {
        // Novice runs asynchronously while expert runs on this thread; each result must show only
        // its own audience, so values set for one job must not reach the other.
        CompletableFuture<Map<String, String>> novice = CompletableFuture.supplyAsync(() -> {
            try {
                return generateAudience("novice");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        String expert = generateAudience("expert").get(AUTHORING + "intro.dita");
        assertTrue(expert, expert.contains("Skip to the reference.") && !expert.contains("Read this first."));
        String intro = novice.get().get(AUTHORING + "intro.dita");
        assertTrue(intro, intro.contains("Read this first.") && !intro.contains("Skip to the reference."));
    }

    @Test
    public void anAliasOfADocumentWithoutANewNameNamesTheDocument() throws Exception {
        // In this collection the aliased document keeps its name, so the alias names faq.dita
        // itself.
        Map<String, String> zip = generate(request("help", "ditamap", "/content/alias/", "alias.ditamap"), "");
        assertEquals("HELP_FAQ=faq.dita", zip.get("generated.ali").trim());
    }

    @Test
    public void aPreprocessorThatCannotBeInstantiatedFailsTheJob() throws Exception {
        // The preprocessor of the abstract output type cannot be created, and the job fails with
        // its name, Abstract, in the message.
        SystemException e = failure(request("abstract", "ditamap", "/content/authoring/", "guide.ditamap"), "");
        assertTrue(e.getMessage(), e.getMessage().contains("Unable to instantiate preprocessor [Abstract]"));
    }
}

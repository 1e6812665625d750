/*
 * Runs redline compares through the server started by ServerTestSupport. Each case requests the
 * authoring and published manual.ditamap of one docbase folder, calls compare on the server and
 * unzips the returned document into entry names and text. The checks cover rev and status
 * attributes that mark paragraphs, images and topicrefs as changed, new, deleted or unchanged.
 * They also cover published-only files carried into the authoring folder, image content kept from
 * the authoring side, and deleted references restored into the right submap.
 */
package com.galveto.outputgenerator.corba;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galveto.outputgenerator.corba.OutputGeneratorPackage.Document;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The redline compare of an authoring map with its published version, asked of the started server
 * by a CORBA client. The docbase's /system/catalogs chains to the DITA-OT catalog, whose map DTD
 * tells where the reference to a deleted topic goes back into the authoring map.
 */
public class CompareTest extends ServerTestSupport {

    /**
     * Prefix of the authoring entries in the result of the first compare.
     */
    private static final String DIR = "content/compare/authoring/";

    @BeforeClass
    public static void image() throws Exception {
        zip(new File(docbases, "dita/content/compare/published/pic.image"), "pic_png.png", PNG);
        for (String version : new String[] {"authoring", "published"}) {
            // Each redline version's picture is the PNG plus one trailing byte, 'a' for authoring
            // and 'p' for published, so the result shows which side's bytes it kept.
            byte[] png = Arrays.copyOf(PNG, PNG.length + 1);
            png[PNG.length] = (byte) version.charAt(0);
            zip(new File(docbases, "dita/content/redline/image/" + version + "/pic.image"), "pic_png.png", png);
        }
    }

    /** The compare of FOLDER/authoring/manual.ditamap with FOLDER/published/manual.ditamap. */
    private static Map<String, String> compare(String folder) throws Exception {
        Document authoring = request("dita", "ditamap", folder + "authoring/", "manual.ditamap");
        Document published = request("dita", "ditamap", folder + "published/", "manual.ditamap");
        // Passes buildFile("platform=windows") and null as the last argument; the returned
        // document is unzipped into a map.
        return unzip(server.compare(authoring, published, buildFile("platform=windows"), null).document);
    }

    @Test
    public void authoringMapMarkedAgainstPublishedMap() throws Exception {
        Map<String, String> zip = compare("/content/compare/");

        String changed = zip.get(DIR + "changed.dita");
        assertTrue(changed, changed.contains("<p rev=\"deltaxml-changed\" status=\"changed\">New text.</p>"));
        assertTrue(changed, changed.contains("<image href=\"pic.image\" rev=\"deltaxml-delete\" status=\"deleted\"/>"));
        assertFalse(zip.get(DIR + "same.dita").contains("rev="));
        String map = zip.get(DIR + "manual.ditamap");
        assertTrue(map, map.contains("<topicref href=\"same.dita\" rev=\"deltaxml-unchanged\" status=\"unchanged\"/>"));
        assertTrue(map, map.contains("<topicref href=\"changed.dita\" rev=\"deltaxml-changed\" status=\"changed\"/>"));
        assertTrue(map, map.contains("<topicref href=\"new.dita\" rev=\"deltaxml-add\" status=\"new\"/>"));
        // the deleted topic comes back in the first element the map DTD allows there with an href
        assertTrue(map, map.matches("(?s).*<\\w+ href=\"old.dita\" rev=\"deltaxml-delete\" status=\"deleted\"/>.*"));
        // Files referenced only on the published side, old.dita and pic.image, must appear under
        // the authoring folder.
        assertTrue(zip.keySet().toString(), zip.containsKey(DIR + "old.dita") && zip.containsKey(DIR + "pic.image"));
    }

    @Test
    public void imageInBothVersionsKeepsItsAuthoringContent() throws Exception {
        Map<String, String> zip = compare("/content/redline/image/");

        String image = zip.get("content/redline/image/authoring/pic.image");
        // The trailing 'a' shows that the authoring bytes were kept.
        assertTrue(zip.keySet().toString(), image != null && image.endsWith("a"));
    }

    @Test
    public void submapNamedLikeItsTopicIsCompared() throws Exception {
        Map<String, String> zip = compare("/content/redline/submap/");

        String map = zip.get("content/redline/submap/authoring/guide.ditamap");
        // The submap guide.ditamap and its topic guide.dita share a base name, yet the topicref is
        // still compared and marked changed.
        assertTrue(map, map.contains("<topicref href=\"guide.dita\" rev=\"deltaxml-changed\" status=\"changed\"/>"));
    }

    @Test
    public void deletedTopicNamedLikeAnotherReferenceGoesBackIntoItsSubmap() throws Exception {
        Map<String, String> zip = compare("/content/redline/deleted/");

        String map = zip.get("content/redline/deleted/authoring/sub.ditamap");
        // The deleted ba.dita must come back inside sub.ditamap, even though another reference has
        // a similar name.
        assertTrue(map, map.matches("(?s).*<\\w+ href=\"ba.dita\" rev=\"deltaxml-delete\" status=\"deleted\"/>.*"));
    }
}

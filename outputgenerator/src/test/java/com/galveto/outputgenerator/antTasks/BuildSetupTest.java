/*
 * Tests the BuildSetup task, which lays a content package out flat, one folder per kind of file,
 * and rewrites the links between files. Each test writes maps and topics under content/authoring
 * or content/published inside pkg and runs the task with //@href as the selector. It then compares
 * the resulting file list and the link values read by XPath.
 */
package com.galveto.outputgenerator.antTasks;

import static com.galveto.outputgenerator.antTasks.AddPDFMetadataTaskTest.ant;
import static com.galveto.outputgenerator.antTasks.ResolveKeyrefsTest.MAP;
import static com.galveto.outputgenerator.antTasks.ResolveKeyrefsTest.TOPIC;
import static com.galveto.outputgenerator.antTasks.ResolveKeyrefsTest.failure;
import static com.galveto.outputgenerator.antTasks.ResolveKeyrefsTest.write;
import static com.galveto.outputgenerator.antTasks.ResolveKeyrefsTest.xpath;
import static org.junit.Assert.assertEquals;

import com.galveto.outputgenerator.antTasks.sybase.BuildSetup;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuildSetupTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void laysPackageOutFlatAndRewritesLinks() throws Exception {
		File pkg = tmp.newFolder("pkg");
		String a = "content/authoring/";
		write(pkg, a + "maps/m.ditamap", MAP + "<map><topicref href='/content/authoring/guides/a.xml'/>"
				+ "<topicref href='/content/published/books/b.xml'/></map>");
		write(pkg, a + "guides/a.xml", TOPIC + "<topic id='a'><title>A</title><body><p><xref href='c.xml'/><xref href='../published/books/b.xml#b/s1'/>"
				+ "<xref href='/content/authoring/resources/style.res'/><image href='/content/authoring/images/logo.image'/></p></body></topic>");
		write(pkg, a + "guides/c.xml", TOPIC + "<topic id='c'><title>C</title></topic>");
		// b.xml is linked by an absolute path from the map and by a relative ../published path
		// from a.xml, and both links must end at pbooks-b.xml.
		write(pkg, "content/published/books/b.xml", TOPIC + "<topic id='b'><title>B</title><body><section id='s1'/></body></topic>");
		// images and resources come with a zip and indexed content; the paths of their collections match ".image"/".res" as regexes
		for (String f : new String[] { "guides/a.indexedcontent", "images/logo.image", "images/logo.zip", "images/logo.indexedcontent",
				"resources/style.res", "resources/style.zip", "resources/style.indexedcontent" })
			write(pkg, a + f, "<x/>");
		ant(tmp.getRoot(), BuildSetup.class, "<BuildSetup basedir='" + pkg + "' metamap='m.metamap' htmldir='html' imagedir='image'"
				+ " resourcedir='resource' xpathselector='//@href'/>");
		// A new name is the first letter of the content area, then the folder, a hyphen and the
		// file name: content/authoring/guides/a.xml becomes aguides-a.xml and
		// content/published/books/b.xml becomes pbooks-b.xml. Topics go to html, .image files with
		// their zip and indexed content go to image, .res files go to resource, and the map stays
		// at the top.
		assertEquals("[amaps-m.ditamap, html/aguides-a.xml, html/aguides-c.xml, html/pbooks-b.xml, image/aimages-logo.image,"
				+ " image/aimages-logo.indexedcontent, image/aimages-logo.zip, resource/aresources-style.indexedcontent,"
				+ " resource/aresources-style.res, resource/aresources-style.zip]", Files.walk(pkg.toPath()).filter(Files::isRegularFile)
						.map(p -> pkg.toPath().relativize(p).toString()).sorted().collect(Collectors.toList()).toString());
		// Map hrefs get the html/ folder because the map stays at the package root.
		assertEquals("html/aguides-a.xml html/pbooks-b.xml", xpath(new File(pkg, "amaps-m.ditamap"), "concat(//topicref[1]/@href, ' ', //topicref[2]/@href)"));
		// Topic links keep only the new file name plus any fragment, as in pbooks-b.xml#b/s1. The
		// xref to the resource gets no folder, while the image href gets ../image/.
		assertEquals("aguides-c.xml pbooks-b.xml#b/s1 aresources-style.res ../image/aimages-logo.image",
				xpath(new File(pkg, "html/aguides-a.xml"), "concat(//xref[1]/@href, ' ', //xref[2]/@href, ' ', //xref[3]/@href, ' ', //image/@href)"));
	}

	@Test
	public void linksOfATopicWithAHyphenInItsNameGetItsFolderPrefix() throws Exception {
		File pkg = tmp.newFolder("pkg");
		write(pkg, "content/authoring/guides/getting-started.xml", TOPIC + "<topic id='g'><title>G</title><body><p><xref href='c.xml'/></p></body></topic>");
		write(pkg, "content/authoring/guides/c.xml", TOPIC + "<topic id='c'><title>C</title></topic>");
		ant(tmp.getRoot(), BuildSetup.class, "<BuildSetup basedir='" + pkg + "' metamap='m.metamap' htmldir='html' imagedir='image'"
				+ " resourcedir='resource' xpathselector='//@href'/>");
		// The hyphen in getting-started must not be taken for the separator: the relative link
		// c.xml still gets the aguides- prefix of the topic's own folder.
		assertEquals("aguides-c.xml", xpath(new File(pkg, "html/aguides-getting-started.xml"), "//xref/@href"));
	}

	@Test
	public void failsWithoutMetamap() throws Exception {
		// basedir and all three folders are given, so the task stops at the missing metamap.
		assertEquals("metamap not set", failure(tmp.getRoot(), BuildSetup.class, "<BuildSetup basedir='b' htmldir='h' imagedir='i' resourcedir='r'/>"));
	}
}

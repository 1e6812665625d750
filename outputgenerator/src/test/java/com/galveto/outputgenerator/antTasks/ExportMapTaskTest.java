/*
 * Tests ExportMapTask, which exports a master map with its submaps, topics and images from dir
 * into a docbase collection. setUp writes the sources, and export runs the task for a given
 * version. The tests read back what was stored under docs/export/guide in root, the folder that
 * textml.root names, and check which files were stored and how the topics and maps were rewritten.
 */
package com.galveto.outputgenerator.antTasks;

import static com.galveto.outputgenerator.antTasks.AddPDFMetadataTaskTest.ant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galveto.outputgenerator.antTasks.export.ExportMapTask;
import com.ixia.textmlserver.ClientServices;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportMapTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * in holds the exported sources and root the stored docbase content, so each test starts from
	 * fresh folders.
	 */
	private File in, root;

	private static final String MAP = "<?xml version='1.0'?><!DOCTYPE map PUBLIC '-//OASIS//DTD DITA Map//EN' 'map.dtd'>";
	/**
	 * %1$s is the topic name, used in the id and the title. The p elements carry product, platform
	 * and rev values so that filtering by map metadata can be checked.
	 */
	private static final String TOPIC = "<?xml version='1.0'?><!DOCTYPE topic PUBLIC '-//OASIS//DTD DITA Topic//EN' 'topic.dtd'>"
			+ "<topic id='%1$s_id' audience='user'><title>The %1$s</title><prolog><metadata/></prolog><body><p>all</p>"
			+ "<p product='P1 P3'>p1</p><p product='P2'>p2</p><p platform='win'>win</p><p rev='2.0'>r2</p><p rev='1.0'>r1</p></body></topic>";

	private void write(File file, String text, String charset) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(charset));
	}

	@Before
	public void setUp() throws Exception {
		in = tmp.newFolder("in");
		root = tmp.newFolder("root");
		System.setProperty("textml.root", root.getPath());
		// The title holds three spaces. The metadata applies to intro and, through nesting, to
		// details: product P1, platform linux, version 2.0. The reltable topicref must come
		// through unchanged.
		write(new File(in, "guide.ditamap"), MAP + "<map id='guidemap'><title>User   Guide</title><topicref href='intro.dita'><topicmeta>"
				+ "<othermeta name='product' content='P1'/><othermeta name='platform' content='linux'/><othermeta name='version' content='2.0'/>"
				+ "</topicmeta><topicref href='details.dita'/></topicref><topicref href='sub.ditamap' format='ditamap'/>"
				+ "<reltable><relrow><relcell><topicref href='intro.dita'/></relcell></relrow></reltable></map>", "UTF-8");
		write(new File(in, "sub.ditamap"), MAP + "<map id='submap'><title>Sub</title><topicref href='other.dita'/></map>", "UTF-8");
		for (String topic : new String[] { "intro", "details", "other" }) {
			write(new File(in, topic + ".dita"), String.format(TOPIC, topic), "UTF-8");
		}
		write(new File(in, "logo.image"), "image", "UTF-8");
		write(new File(in, "logo.zip"), "zip", "UTF-8");
		// The indexed content names thumb as the default format, and its mime type image/gif is
		// what the test expects on the stored image.
		write(new File(in, "logo.indexedcontent"), "<!DOCTYPE images [<!ELEMENT images (defaultformatname, imageinfo+)>"
				+ "<!ELEMENT defaultformatname (#PCDATA)><!ELEMENT imageinfo (formatname, mime-type)><!ELEMENT formatname (#PCDATA)>"
				+ "<!ELEMENT mime-type (#PCDATA)>]><images><defaultformatname>thumb</defaultformatname><imageinfo><formatname>hires</formatname>"
				+ "<mime-type>image/png</mime-type></imageinfo><imageinfo><formatname>thumb</formatname><mime-type>image/gif</mime-type>"
				+ "</imageinfo></images>", "UTF-16");
		// stale.dita already sits in the target collection. It is absent after a version 4 export
		// and still present after a version 3 one.
		write(new File(root, "docs/export/guide/stale.dita"), "stale", "UTF-8");
	}

	private void export(String version) throws Exception {
		ant(tmp.getRoot(), ExportMapTask.class, "<ExportMapTask dir='" + in + "' server='localhost' port='0' secure='false' version='"
				+ version + "' docbase='docs' collection='/export/guide.ditamap' username='u' password='p' mastermap='guide.ditamap' type='kb'/>");
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(root, "docs/export/guide/" + name).toPath()), "UTF-8");
	}

	@Test
	public void loadsFilteredTopicsAndDecoratedMaps() throws Exception {
		export("4");
		String[] names = new File(root, "docs/export/guide").list((dir, name) -> !name.startsWith("."));
		Arrays.sort(names);
		// Each topic is stored twice, once under its own name and once with a numbered suffix in
		// visit order: intro 00001, details 00002, other 00003. logo.zip and logo.indexedcontent
		// are not listed as files of their own.
		assertEquals("[details.dita, details_00002.dita, guide.ditamap, intro.dita, intro_00001.dita, logo.image, other.dita, "
				+ "other_00003.dita, sub.ditamap]", Arrays.toString(names));
		assertEquals("image/gif", new ClientServices().ConnectServer("").ConnectDocBase("docs").DocumentServices()
				.GetDocuments(new String[] { "/export/guide/logo.image" }, 0)[0].document.GetMimeType());

		String intro = read("intro_00001.dita");
		// Map metadata enters the topic as othermeta prefixed with map_. The title has its spaces
		// collapsed to one, and search holds the task's type kb.
		assertTrue(intro, intro.contains("<metadata><othermeta content=\"User Guide\" name=\"map_title\"/><othermeta content=\"P1\" "
				+ "name=\"map_product\"/><othermeta content=\"2.0\" name=\"map_version\"/><othermeta content=\"linux\" name=\"map_platform\"/>"
				+ "<othermeta content=\"kb\" name=\"search\"/></metadata>"));
		// With product P1, platform linux and version 2.0, the P2, win and 1.0 paragraphs are
		// dropped, while p1 stays because P1 P3 includes P1.
		assertTrue(intro, intro.contains("<body><p>all</p><p product=\"P1 P3\">p1</p><p rev=\"2.0\">r2</p></body>"));
		// other.dita is in the submap without metadata, so its paragraphs are all kept.
		assertTrue(read("other_00003.dita").contains("<p product=\"P2\">p2</p><p platform=\"win\">win</p>"));

		String map = read("guide.ditamap");
		// The topicref takes id, navtitle and type from the topic and audience from the topic
		// element, and its metadata values are padded with spaces. The submap has no metadata, so
		// its values are empty.
		assertTrue(map, map.contains("<topicref audience=\"user\" href=\"details.dita\" id=\"details_id\" navtitle=\"The details\" "
				+ "platform=\" linux \" product=\" P1 \" rev=\" 2.0 \" type=\"topic\"/>"));
		assertTrue(map, map.contains("<topicref format=\"ditamap\" href=\"sub.ditamap\" id=\"submap\" navtitle=\"Sub\" platform=\"\" "
				+ "product=\"\" rev=\"\" type=\"map\"/>"));
		// reltable topicrefs are left undecorated.
		assertTrue(map, map.contains("<relcell><topicref href=\"intro.dita\"/></relcell>"));
		assertTrue(read("sub.ditamap").contains("href=\"other.dita\" id=\"other_id\" navtitle=\"The other\""));
	}

	@Test
	public void topicWithoutMetadataIsStoredWithoutMapMetadata() throws Exception {
		// Removing the prolog leaves no metadata element to receive the map metadata.
		write(new File(in, "details.dita"), String.format(TOPIC, "details").replace("<prolog><metadata/></prolog>", ""), "UTF-8");
		export("4");
		assertTrue(read("details_00002.dita").contains("<title>The details</title><body>"));
		assertTrue(read("guide.ditamap").contains("href=\"details.dita\" id=\"details_id\""));
	}

	@Test
	public void childMapReferencingTheMasterMapIsNotFollowedAgain() throws Exception {
		// sub.ditamap now points back to the master map, a cycle. The export must still end, and
		// both references must still be decorated.
		write(new File(in, "sub.ditamap"), MAP + "<map id='submap'><title>Sub</title><topicref href='guide.ditamap' format='ditamap'/></map>", "UTF-8");
		export("4");
		assertTrue(read("sub.ditamap").contains("href=\"guide.ditamap\" id=\"guidemap\" navtitle=\"User Guide\""));
		assertTrue(read("guide.ditamap").contains("href=\"sub.ditamap\" id=\"submap\" navtitle=\"Sub\""));
	}

	@Test
	public void otherVersionStopsBeforeTheDocbase() throws Exception {
		// The stale file is still there and no map was stored, so with version 3 nothing is
		// deleted or written.
		export("3");
		assertTrue(new File(root, "docs/export/guide/stale.dita").exists());
		assertFalse(new File(root, "docs/export/guide/guide.ditamap").exists());
	}
}

/*
 * Checks ResolveKeyrefs, which uses the keydefs of a root map to rewrite keyref attributes to
 * hrefs and conkeyref attributes to conrefs. It also holds the static helpers the other task tests
 * import: write, xpath, failure and the MAP and TOPIC prefixes. Resolved paths are relative to the
 * file that holds the reference. Undefined keys stay unchanged, and an unreadable submap is
 * reported as an error.
 */
package com.galveto.outputgenerator.antTasks;

import static com.galveto.outputgenerator.antTasks.AddPDFMetadataTaskTest.ant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galveto.outputgenerator.utils.DocumentBuilderFactory;
import com.galveto.outputgenerator.utils.KeyrefResolver;

import java.io.File;
import java.nio.file.Files;

import javax.xml.xpath.XPathFactory;

import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResolveKeyrefsTest {
	/**
	 * Prefixes prepended to generated maps and topics so they carry the public DITA DOCTYPE.
	 */
	static final String MAP = "<!DOCTYPE map PUBLIC '-//OASIS//DTD DITA Map//EN' 'map.dtd'>";
	static final String TOPIC = "<!DOCTYPE topic PUBLIC '-//OASIS//DTD DITA Topic//EN' 'topic.dtd'>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes text to path below dir, making its folders. Shared, like the helpers below, by the other task tests. */
	static File write(File dir, String path, String text) throws Exception {
		File file = new File(dir, path);
		// Creating the parent folders lets callers pass nested paths such as
		// "maps/sub/nav.ditamap".
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/** Evaluates an XPath expression on a file parsed as the tasks parse it (DOCTYPEs resolved through /catalogs). */
	static String xpath(File file, String expression) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(expression, new DocumentBuilderFactory(false).parseFile(file.getPath()));
	}

	/** Runs the build body and returns the message of the BuildException it must raise. */
	static String failure(File dir, Class<?> task, String body) throws Exception {
		try {
			ant(dir, task, body);
		} catch (BuildException e) {
			return e.getMessage();
		}
		// fail throws an AssertionError, so the return below is never reached; it only satisfies
		// the compiler.
		fail("no BuildException");
		return null;
	}

	@Test
	public void keyrefsBecomeHrefsAndConkeyrefsConrefs() throws Exception {
		File dir = tmp.getRoot();
		// keys='k1 kone' defines two keys for one target; k2 adds the fragment #t2.
		File map = write(dir, "maps/root.ditamap", MAP + "<map><keydef keys='k1 kone' href='../topics/t2.dita'/>"
				+ "<keydef keys='k2' href='../topics/t2.dita#t2'/><topicref href='../topics/t1.dita'/><topicref keyref='k1'/></map>");
		File t1 = write(dir, "topics/t1.dita", TOPIC + "<topic id='t1'><title>One</title><body><p><xref keyref='kone'/>"
				+ "<ph conkeyref='k2/p1'/><xref keyref='nokey'/></p></body></topic>");
		write(dir, "topics/t2.dita", TOPIC + "<topic id='t2'><title>Two</title><body><p><ph id='p1'>shared</ph></p></body></topic>");
		ant(dir, ResolveKeyrefs.class, "<ResolveKeyrefs file='" + map + "'/>");
		// In the map, keyref k1 becomes the keydef's href as written, and no keyref attribute is
		// left.
		assertEquals("../topics/t2.dita 0", xpath(map, "concat(/map/topicref[2]/@href, ' ', count(//@keyref))"));
		// an undefined key is left as it is
		assertEquals("t2.dita t2.dita#t2/p1 nokey",
				xpath(t1, "concat(//xref[1]/@href, ' ', //ph/@conref, ' ', //xref[2]/@keyref)"));
	}

	@Test
	public void keysResolveInAMapOfANavrefRelativeToThatMap() throws Exception {
		File dir = tmp.getRoot();
		File map = write(dir, "maps/root.ditamap", MAP + "<map><keydef keys='k1' href='../topics/t1.dita'/><navref mapref='sub/nav.ditamap'/></map>");
		File nav = write(dir, "maps/sub/nav.ditamap", MAP + "<map><topicref keyref='k1'/></map>");
		write(dir, "topics/t1.dita", TOPIC + "<topic id='t1'><title>One</title></topic>");
		ant(dir, ResolveKeyrefs.class, "<ResolveKeyrefs file='" + map + "'/>");
		// nav.ditamap sits in maps/sub, so the root map's ../topics/t1.dita becomes
		// ../../topics/t1.dita relative to it.
		assertEquals("../../topics/t1.dita", xpath(nav, "/map/topicref/@href"));
	}

	@Test
	public void aSubmapThatCannotBeReadIsAnError() throws Exception {
		File map = write(tmp.getRoot(), "root.ditamap", MAP + "<map><topicref href='missing.ditamap' format='ditamap'/></map>");
		// Uses KeyrefResolver directly: the missing submap is collected in getErrors rather than
		// thrown, so resolveKeys returns normally.
		KeyrefResolver resolver = new KeyrefResolver(map.getPath(), false);
		resolver.resolveKeys();
		assertEquals(1, resolver.getErrors().size());
	}
}

/*
 * Tests BrandingTask, which reads a branding file from the classpath and copies the docbase files
 * that match the path patterns of the requested brands into outdir. setUp points textml.root at
 * the temporary folder, writes the branding file beside the test classes and fills a brand folder
 * with matching and non-matching files; tearDown deletes the branding file. The branding helper
 * runs the task with two keys, one of them given through an Ant property. The tests check the
 * copies, their sidecars and the failure messages.
 */
package com.galveto.outputgenerator.antTasks;

import static com.galveto.outputgenerator.antTasks.AddPDFMetadataTaskTest.ant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.tools.ant.BuildException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BrandingTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/** The branding file is read from the classpath: it is written beside the test classes. */
	private File branding;

	@Before
	public void setUp() throws Exception {
		// The expected copies come from tmp/brand, so the docbase named brand in the helper is
		// looked up under this root.
		System.setProperty("textml.root", tmp.getRoot().getPath());
		branding = new File(new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()), "branding-test.xml");
		// Corp has a * pattern, a ? pattern and an empty path, and empty has no paths at all. The
		// key corp still selects brand Corp, so the test needs the type match to ignore case.
		write(branding, "<branding><brand type='Corp'><path>/branding/*/logo.png</path><path>/branding/a/icon?.png</path>"
				+ "<path></path></brand><brand type='empty'/></branding>");
		// In the flat copy both logo.png files land on the same name, and the older time stamp on
		// a/logo.png lets b's NEW win.
		write(new File(tmp.getRoot(), "brand/branding/a/logo.png"), "OLD").setLastModified(1000000000000L);
		// These sidecars under .textml are expected back beside the image as logo.indexedcontent
		// and logo.customproperties, read as UTF-16.
		write(new File(tmp.getRoot(), "brand/branding/a/.textml/logo.png.indexedcontent"), "<imagemeta id='a'/>");
		write(new File(tmp.getRoot(), "brand/branding/a/.textml/logo.png.customproperties"), "<status>done</status>");
		write(new File(tmp.getRoot(), "brand/branding/a/icon1.png"), "ICON");
		write(new File(tmp.getRoot(), "brand/branding/b/logo.png"), "NEW");
		// Requested as icon?.png in branding/a only.
		write(new File(tmp.getRoot(), "brand/branding/b/icon2.png"), "UNREQUESTED");
		write(new File(tmp.getRoot(), "brand/other/logo.png"), "OTHER");
	}

	@After
	public void tearDown() {
		branding.delete();
	}

	private static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	private void branding(String attributes) throws Exception {
		// k is set to corp so that the first key reaches the task through property expansion.
		ant(tmp.getRoot(), BrandingTask.class, "<property name='outgen.job.textmlserver.name' value='localhost:1234'/>"
				+ "<property name='outgen.job.docbase.name' value='brand'/><property name='k' value='corp'/><BrandingTask "
				+ attributes + "><key>${k}</key><key>empty</key></BrandingTask>");
	}

	private static String read(File file, String charset) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), charset);
	}

	@Test
	public void savesMatchingFilesWithSidecarsNewestFirst() throws Exception {
		File flat = new File(tmp.getRoot(), "flat"), full = new File(tmp.getRoot(), "full");
		// Without fullpath the folders are dropped, so only icon1.png and logo.png remain.
		branding("outdir='" + flat + "' file='/branding-test.xml'");
		String[] names = flat.list();
		Arrays.sort(names);
		assertEquals("[icon1.png, logo.png]", Arrays.toString(names));
		assertEquals("NEW", read(new File(flat, "logo.png"), "UTF-8"));

		branding("outdir='" + full + "' file='/branding-test.xml' fullpath='true'");
		// With fullpath both logo.png files keep their folders, so nothing collides and both
		// contents survive.
		assertEquals("OLD|NEW|ICON", read(new File(full, "branding/a/logo.png"), "UTF-8") + "|"
				+ read(new File(full, "branding/b/logo.png"), "UTF-8") + "|" + read(new File(full, "branding/a/icon1.png"), "UTF-8"));
		assertEquals("<imagemeta id='a'/>", read(new File(full, "branding/a/logo.indexedcontent"), "UTF-16"));
		assertEquals("<status>done</status>", read(new File(full, "branding/a/logo.customproperties"), "UTF-16"));
		// other/logo.png matches no pattern, and b/icon2.png lies outside branding/a, so neither
		// is copied.
		assertFalse(new File(full, "other").exists());
		assertFalse(new File(full, "branding/b/icon2.png").exists());
	}

	@Test
	public void failures() throws Exception {
		// Each pair holds the attributes and the expected message. The last case expects the
		// connection error text exactly as written, including the literal plus sign.
		String[][] cases = { { "file='/branding-test.xml'", "outdir not set" }, { "outdir='" + tmp.getRoot() + "'", "file not set" },
				{ "outdir='" + tmp.getRoot() + "' file='/branding-test.xml'", "Output generator [Branding Task] was not able to connect to + localhost" } };
		// Moving brand away makes the docbase unreachable for the third case. The first two cases
		// fail on missing attributes.
		new File(tmp.getRoot(), "brand").renameTo(new File(tmp.getRoot(), "moved"));
		for (String[] c : cases) {
			try {
				branding(c[0]);
				fail(c[1]);
			} catch (BuildException e) {
				assertEquals(c[1], e.getMessage());
			}
		}
	}
}

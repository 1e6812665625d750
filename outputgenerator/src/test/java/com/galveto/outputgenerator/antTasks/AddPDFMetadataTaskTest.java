/*
 * Tests AddPDFMetadataTask, which sets PDF info dictionary entries through a temp file and puts
 * the result back over the input. The file also provides ant, the helper that AddKeydefsTaskTest,
 * BrandingTaskTest, BuildSetupTest and ExportMapTaskTest use to run their task, and it builds its
 * input PDFs with iText. The cases check the stored metadata, that the temp file is gone
 * afterwards even when it lies on another file store, and the message for a missing input.
 */
package com.galveto.outputgenerator.antTasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AddPDFMetadataTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs body as the only target of a build file written to dir, with the task declared under its
	 * simple class name. Shared by the other task tests of this package.
	 */
	static void ant(File dir, Class<?> task, String body) throws Exception {
		File build = new File(dir, "build.xml");
		Files.write(build.toPath(), ("<project default='t'><taskdef name='" + task.getSimpleName() + "' classname='" + task.getName()
				+ "'/><target name='t'>" + body + "</target></project>").getBytes("UTF-8"));
		// init loads Ant's built-in tasks before configureProject parses build.xml. The taskdef in
		// the file then registers the task class, which must be on the test classpath.
		Project project = new Project();
		project.init();
		ProjectHelper.configureProject(project, build);
		// A BuildException from the task propagates to the caller, which is how the failure cases
		// read its message.
		project.executeTarget("t");
	}

	/** Writes a PDF of the given number of pages. */
	static File pdf(File file, int pages) throws Exception {
		Document doc = new Document();
		// The writer is attached before open so that everything added lands in file; close flushes
		// it.
		PdfWriter.getInstance(doc, new FileOutputStream(file));
		doc.open();
		for (int i = 1; i <= pages; i++) {
			doc.newPage();
			doc.add(new Paragraph("page " + i));
		}
		doc.close();
		return file;
	}

	@Test
	public void setsInfoDictionaryAndReplacesInput() throws Exception {
		File in = pdf(tmp.newFile("in.pdf"), 1);
		File temp = new File(tmp.getRoot(), "temp.pdf");
		ant(tmp.getRoot(), AddPDFMetadataTask.class, "<AddPDFMetadataTask inputfile='" + in + "' tempfile='" + temp
				+ "' author='Ann' creator='Cre' keywords='k1, k2' subject='Sub' title='Tit'/>");
		PdfReader reader = new PdfReader(in.getPath());
		Map<String, String> info = reader.getInfo();
		reader.close();
		assertEquals("Ann|Cre|k1, k2|Sub|Tit", info.get("Author") + "|" + info.get("Creator") + "|" + info.get("Keywords") + "|"
				+ info.get("Subject") + "|" + info.get("Title"));
		// The temp file must be removed once its content has replaced the input.
		assertFalse(temp.exists());
	}

	/** A temp file on another file system than the input (here /dev/shm), where it cannot be renamed into place. */
	static File tempElsewhere(File in) throws Exception {
		File shm = new File("/dev/shm");
		// Assume skips the test instead of failing it when the folder is absent or shares the
		// input's file store, because then no cross-file-system move would be exercised.
		Assume.assumeTrue(shm.isDirectory() && !Files.getFileStore(shm.toPath()).equals(Files.getFileStore(in.toPath())));
		File temp = File.createTempFile("temp", ".pdf", shm);
		// Only a free name is wanted, so the file is deleted and the task has to create it itself.
		temp.delete();
		return temp;
	}

	@Test
	public void tempFileOnAnotherFileSystemReplacesInput() throws Exception {
		File in = pdf(tmp.newFile("in.pdf"), 1);
		File temp = tempElsewhere(in);
		ant(tmp.getRoot(), AddPDFMetadataTask.class, "<AddPDFMetadataTask inputfile='" + in + "' tempfile='" + temp + "' title='Tit'/>");
		PdfReader reader = new PdfReader(in.getPath());
		assertEquals("Tit", reader.getInfo().get("Title"));
		reader.close();
		assertFalse(temp.exists());
	}

	@Test
	public void missingInputFails() throws Exception {
		File in = new File(tmp.getRoot(), "none.pdf");
		try {
			// The temp path is derived from the missing input, and the expected message names the
			// input file.
			ant(tmp.getRoot(), AddPDFMetadataTask.class, "<AddPDFMetadataTask inputfile='" + in + "' tempfile='" + in + ".tmp' title='T'/>");
			fail();
		} catch (BuildException e) {
			assertEquals("Unable to open file [" + in + "]", e.getMessage());
		}
	}
}

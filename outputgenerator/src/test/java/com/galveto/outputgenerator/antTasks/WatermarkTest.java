/*
 * Checks the Watermark task on generated PDFs with a 20x10 PNG stamp. With execute false the input
 * file must stay byte-identical. With execute true, every page gets the image as an XObject drawn
 * before the page content and scaled to the page width. The result replaces the input even when
 * the temp file lies elsewhere, and a missing image fails with a fixed message.
 */
package com.galveto.outputgenerator.antTasks;

import static com.galveto.outputgenerator.antTasks.AddPDFMetadataTaskTest.ant;
import static com.galveto.outputgenerator.antTasks.AddPDFMetadataTaskTest.pdf;
import static com.galveto.outputgenerator.antTasks.AddPDFMetadataTaskTest.tempElsewhere;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WatermarkTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String task(File in, File image, boolean execute) {
		// The temp file is the input path plus ".tmp"; the second test swaps in another path by
		// string replacement.
		return "<Watermark execute='" + execute + "' inputfile='" + in + "' tempfile='" + in + ".tmp' imagefile='" + image + "'/>";
	}

	@Test
	public void stampsEveryPageOnlyWhenExecuteIsTrue() throws Exception {
		File image = tmp.newFile("mark.png");
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", image);
		File in = pdf(tmp.newFile("in.pdf"), 2);
		byte[] before = Files.readAllBytes(in.toPath());
		ant(tmp.getRoot(), Watermark.class, task(in, image, false));
		assertArrayEquals(before, Files.readAllBytes(in.toPath()));

		ant(tmp.getRoot(), Watermark.class, task(in, image, true));
		PdfReader reader = new PdfReader(in.getPath());
		assertEquals(2, reader.getNumberOfPages());
		for (int i = 1; i <= 2; i++) {
			// PdfReader numbers pages from 1.
			PdfDictionary xobjects = reader.getPageResources(i).getAsDict(PdfName.XOBJECT);
			PdfName name = xobjects.getKeys().iterator().next();
			assertEquals(PdfName.IMAGE, xobjects.getAsStream(name).getAsName(PdfName.SUBTYPE));
			// The image is drawn under the page text, scaled to the page width (20:10 on A4).
			String content = new String(reader.getPageContent(i), "ISO-8859-1").replaceAll("\\s+", " ");
			// 595 * 10 / 20 = 297.5 gives the height in the cm matrix; the translation 0 0 puts
			// the image at the page's lower left corner.
			assertTrue(content, content.startsWith("q q 595 0 0 297.5 0 0 cm " + name + " Do Q Q"));
		}
		reader.close();
	}

	@Test
	public void tempFileOnAnotherFileSystemReplacesInput() throws Exception {
		File image = tmp.newFile("mark.png");
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", image);
		File in = pdf(tmp.newFile("in.pdf"), 1);
		File temp = tempElsewhere(in);
		// The tempfile attribute is replaced with the path from tempElsewhere.
		ant(tmp.getRoot(), Watermark.class, task(in, image, true).replace(in + ".tmp", temp.getPath()));
		PdfReader reader = new PdfReader(in.getPath());
		// A single XObject shows the page was stamped once and the stamped file took the input's
		// place.
		assertEquals(1, reader.getPageResources(1).getAsDict(PdfName.XOBJECT).size());
		reader.close();
	}

	@Test
	public void missingImageFails() throws Exception {
		File in = pdf(tmp.newFile("in.pdf"), 1);
		File image = new File(tmp.getRoot(), "none.png");
		try {
			ant(tmp.getRoot(), Watermark.class, task(in, image, true));
			fail();
		} catch (BuildException e) {
			// The message quotes the image path as it was given.
			assertEquals("Unable to open file [" + image + "]", e.getMessage());
		}
	}
}

/*
 * Drives ExtractImagesTask over folders of image stubs. For each image, the image helper writes an
 * empty .image file, an .indexedcontent listing its formats and a .zip holding one entry per
 * format. The task must replace the .image with the entry of the requested format type. For mime
 * types named by an equation element, it must instead use a raster rendering of that entry and
 * leave no intermediate .svg or .mml behind. The failure case checks the messages for a missing
 * zip and then a missing metadata file.
 */
package com.galveto.outputgenerator.antTasks;

import static com.galveto.outputgenerator.antTasks.AddPDFMetadataTaskTest.ant;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtractImagesTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * %s takes the input folder. MathML is rendered at ratio 2 with its colour parameter, SVG with
	 * KEY_WIDTH 40, and type HiRes names the format to extract.
	 */
	private static final String TASK = "<ExtractImagesTask indir='%s' type='HiRes'>"
			+ "<equation mime='application/mathml+xml' ratio='2'><param name='MATHCOLOR' value='#FF0000'/></equation>"
			+ "<equation mime='image/svg+xml'><param name='KEY_WIDTH' value='40'/></equation></ExtractImagesTask>";

	/**
	 * Encodes an all-black RGB image of the given size as PNG bytes, so extracted files can be
	 * compared byte for byte or by size.
	 */
	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/**
	 * Writes base.image, its .indexedcontent and its .zip into dir; formats are given as format
	 * name, mime type and entry content.
	 */
	private static void image(File dir, String base, String defaultFormat, Object... formats) throws Exception {
		// Lets callers pass a subfolder such as in/sub that does not exist yet.
		dir.mkdirs();
		StringBuilder meta = new StringBuilder("<!DOCTYPE imagemeta PUBLIC '-//IXIA//DTD IXIA Image Metadata//EN' 'imagemeta.dtd'>"
				+ "<imagemeta id='" + base + "'><images><defaultformatname>" + defaultFormat + "</defaultformatname>");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, base + ".zip")));
		for (int i = 0; i < formats.length; i += 3) {
			meta.append("<imageinfo><formatname>" + formats[i] + "</formatname><mime-type>" + formats[i + 1] + "</mime-type></imageinfo>");
			// Entry names are the base name, an underscore and the lower-cased format name, e.g.
			// "photo_hires" for format "HiRes".
			zip.putNextEntry(new ZipEntry(base + "_" + ((String) formats[i]).toLowerCase()));
			// String content is stored as UTF-8; any other content must be a byte array or the
			// cast throws ClassCastException.
			zip.write(formats[i + 2] instanceof String ? ((String) formats[i + 2]).getBytes("UTF-8") : (byte[]) formats[i + 2]);
		}
		zip.close();
		Files.write(new File(dir, base + ".indexedcontent").toPath(), meta.append("</images></imagemeta>").toString().getBytes("UTF-8"));
		// An empty placeholder that the task is expected to overwrite.
		Files.write(new File(dir, base + ".image").toPath(), new byte[0]);
	}

	@Test
	public void extractsRequestedFormatAndConvertsEquations() throws Exception {
		File in = tmp.newFolder("in");
		byte[] hires = png(30, 20);
		// The default format is Thumb, yet the assertion below expects the HiRes bytes, so the
		// type attribute takes precedence over the default.
		image(in, "photo", "Thumb", "HiRes", "image/png", hires, "Thumb", "image/png", png(3, 2));
		image(in, "eq", "mathml", "mathml", "application/mathml+xml",
				"<math xmlns='http://www.w3.org/1998/Math/MathML'><msup><mi>x</mi><mn>2</mn></msup><mo>+</mo><mn>1</mn></math>");
		image(new File(in, "sub"), "pic", "svg", "svg", "image/svg+xml",
				"<svg xmlns='http://www.w3.org/2000/svg' width='10' height='5'><rect width='10' height='5'/></svg>");
		ant(tmp.getRoot(), ExtractImagesTask.class, String.format(TASK, in));

		assertArrayEquals(hires, Files.readAllBytes(new File(in, "photo.image").toPath()));
		BufferedImage svg = ImageIO.read(new File(in, "sub/pic.image"));
		// A 10x5 SVG rendered at width 40 keeps its 2:1 shape, giving 40x20; it lies in a
		// subfolder, so the task must also descend into folders.
		assertEquals("40x20", svg.getWidth() + "x" + svg.getHeight());
		assertFalse(new File(in, "sub/pic.svg").exists());
		// Ratio 2 doubles the 20 point math size: one line of it is well over 20 pixels high.
		assertTrue(ImageIO.read(new File(in, "eq.image")).getHeight() > 20);
		assertFalse(new File(in, "eq.mml").exists());
	}

	@Test
	public void convertsEquationsUnderAnotherExtension() throws Exception {
		File in = tmp.newFolder("in");
		image(in, "pic", "svg", "svg", "image/svg+xml", "<svg xmlns='http://www.w3.org/2000/svg' width='10' height='5'/>");
		// Only files with the configured extension are processed, here ".img" instead of ".image".
		new File(in, "pic.image").renameTo(new File(in, "pic.img"));
		ant(tmp.getRoot(), ExtractImagesTask.class, "<ExtractImagesTask indir='" + in + "' extension='.img'><equation mime='image/svg+xml'/></ExtractImagesTask>");
		// Without a width parameter the SVG keeps its own width of 10.
		assertEquals(10, ImageIO.read(new File(in, "pic.img")).getWidth());
		assertFalse(new File(in, "pic.svg").exists());
	}

	@Test
	public void failures() throws Exception {
		File in = tmp.newFolder("in");
		image(in, "photo", "thumb", "thumb", "image/png", png(3, 2));
		new File(in, "photo.zip").delete();
		try {
			ant(tmp.getRoot(), ExtractImagesTask.class, String.format(TASK, in));
			fail();
		} catch (BuildException e) {
			// The expected path joins the folder and the file name with two separators.
			assertEquals("Unable to read zip file from disk [" + in + File.separator + File.separator + "photo.zip]", e.getMessage());
		}
		// With the metadata gone as well, the failure comes from parsing it rather than from the
		// zip.
		new File(in, "photo.indexedcontent").delete();
		try {
			ant(tmp.getRoot(), ExtractImagesTask.class, String.format(TASK, in));
			fail();
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid XML file, a non xml / text file is present on the hard disk."));
		}
	}
}

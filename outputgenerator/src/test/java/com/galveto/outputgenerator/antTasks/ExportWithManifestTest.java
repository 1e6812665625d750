/*
 * Builds a small source folder, runs the ExportWithManifest Ant task on it and checks what lands
 * in the destination. Each source file gets a .customproperties holding its status and an
 * .indexedcontent holding its title. The task must turn these into one tab-separated manifest.txt
 * row per exported file and copy only files that have such metadata. The "Authoring:external"
 * image is handled apart: it stays writable, keeps its .indexedcontent and has its pic.zip
 * unpacked into pic_images.
 */
package com.galveto.outputgenerator.antTasks;

import static com.galveto.outputgenerator.antTasks.AddPDFMetadataTaskTest.ant;
import static com.galveto.outputgenerator.antTasks.ResolveKeyrefsTest.failure;
import static com.galveto.outputgenerator.antTasks.ResolveKeyrefsTest.write;
import static org.junit.Assert.assertEquals;

import com.galveto.outputgenerator.antTasks.varian.ExportWithManifest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportWithManifestTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads POSIX permissions, so these checks need a file system with a POSIX view; elsewhere
	 * Files.getPosixFilePermissions throws UnsupportedOperationException.
	 */
	private static boolean writable(File dir, String name) throws Exception {
		return Files.getPosixFilePermissions(new File(dir, name).toPath()).contains(PosixFilePermission.OWNER_WRITE);
	}

	@Test
	public void copiesWithManifestAndUnzipsExternalImages() throws Exception {
		File src = tmp.newFolder("src"), dest = tmp.newFolder("dest");
		// Triples of file name, title and status, which is why the loop below steps by 3.
		String[] files = { "guide.ditamap", "Guide", "Authoring:in progress", "intro.xml", "Intro", "Released", "pic.image", "Picture",
				"Authoring:external" };
		for (int i = 0; i < files.length; i += 3) {
			// The id is the name up to its first dot, e.g. "guide" for "guide.ditamap"; a name
			// without a dot would make substring throw.
			String id = files[i].substring(0, files[i].indexOf('.'));
			write(src, files[i], "<x/>");
			write(src, id + ".customproperties", "<properties><status>" + files[i + 2] + "</status></properties>");
			write(src, id + ".indexedcontent", "<x><title class='- topic/title '>" + files[i + 1] + "</title></x>");
		}
		// Has no metadata beside it, and the expected listing below shows it is not exported.
		write(src, "notes.txt", "n");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(src, "pic.zip")))) {
			zip.putNextEntry(new ZipEntry("sub/pic.png"));
			zip.write("PNG".getBytes());
		}
		ant(tmp.getRoot(), ExportWithManifest.class, "<ExportWithManifest srcdir='" + src + "' destdir='" + dest + "'/>");
		List<String> manifest = Files.readAllLines(new File(dest, "manifest.txt").toPath());
		assertEquals("Filename\tTitle\tStatus", manifest.remove(0));
		manifest.sort(null);
		assertEquals("[guide.ditamap\tGuide\tAuthoring:in progress, intro.xml\tIntro\tReleased, pic.image\tPicture\tAuthoring:external]",
				manifest.toString());
		// No .customproperties, no pic.zip and no notes.txt reach the destination; the only
		// .indexedcontent copied is the external image's.
		assertEquals("[guide.ditamap, intro.xml, manifest.txt, pic.image, pic.indexedcontent, pic_images]",
				new TreeSet<String>(Arrays.asList(dest.list())).toString());
		// only the external image stays writable, and its pictures are unzipped
		assertEquals("false false true", writable(dest, "guide.ditamap") + " " + writable(dest, "intro.xml") + " " + writable(dest, "pic.image"));
		assertEquals("PNG", new String(Files.readAllBytes(new File(dest, "pic_images/sub/pic.png").toPath())));
	}

	@Test
	public void failsWithoutSourceFolder() throws Exception {
		assertEquals("Source dir is not a valid folder", failure(tmp.getRoot(), ExportWithManifest.class,
				"<ExportWithManifest srcdir='" + new File(tmp.getRoot(), "none") + "' destdir='" + tmp.getRoot() + "'/>"));
	}
}

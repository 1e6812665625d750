/*
 * Copies supported files from a source folder into a destination folder and writes a tab-separated
 * manifest.txt with each copied file's name, title and status. The status comes from a sibling
 * .customproperties file and the title from a sibling .indexedcontent file. Both are found by the
 * file's base name and read with XPath. Copies whose status is not Authoring:external are made
 * read-only. An external image object that also has an index and a zip beside it gets its index
 * copied too, and its zip is unpacked into an <id>_images folder.
 */
package com.galveto.outputgenerator.antTasks.varian;

import com.galveto.outputgenerator.utils.DocumentBuilderFactory;
import com.galveto.utils.compress.ZipManager;
import com.galveto.utils.io.FileSystemHelper;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ExportWithManifest extends Task {

	private static Logger logger = Logger.getLogger(ExportWithManifest.class);

	private static final String MANIFEST_FILENAME = "manifest.txt";
	private static final String EXTERNAL_AUTHORING_STATUS = "Authoring:external";
	private static final String IMAGE_OBJECT_EXTENSION = "image";

	/**
	 * The lowercased extension is compared against this set, so matching ignores case; for example
	 * photo.IMAGE is exported.
	 */
	private static final Set<String> SUPPORTED_FILES = new HashSet<String>(
			Arrays.asList(new String[] { "ditamap", "xml", IMAGE_OBJECT_EXTENSION }));

	private String srcdir = "";
	private String destdir = "";

	public void setSrcDir(String srcdir) {
		this.srcdir = srcdir;
	}

	public void setDestDir(String destdir) {
		this.destdir = destdir;
	}

	public void execute() {
		if (srcdir == null) {
			throw new BuildException("Source dir not set");
		}
		if (destdir == null) {
			throw new BuildException("Destination dir not set");
		}

		File srcFolder = new File(srcdir);
		if (!srcFolder.isDirectory()) {
			throw new BuildException("Source dir is not a valid folder");
		}

		File destFolder = new File(destdir);
		if (!destFolder.isDirectory()) {
			throw new BuildException("Destination dir is not a valid folder");
		}

		// One parser instance serves every properties and index file read in the loop below.
		DocumentBuilderFactory dbf = new DocumentBuilderFactory(false);

		logger.info("Exporting files from " + srcdir + " to " + destdir);
		BufferedWriter manifest = null;
		try {
			// The header row is written before any file is processed; if the manifest cannot be
			// opened, the task logs and returns without copying anything.
			manifest = new BufferedWriter(new FileWriter(new File(destFolder, MANIFEST_FILENAME)));
			manifest.write("Filename\tTitle\tStatus");
			manifest.newLine();

		} catch (Throwable t) {
			logger.error("Could not create manifest file in destination dir", t);
			if (manifest != null) {
				try {
					manifest.close();
				} catch (IOException ioe) {
				}
			}
			return;
		}

		// Only direct children of the source folder are scanned.
		for (File file : srcFolder.listFiles()) {
			String filename = file.getName();
			// files without an extension cannot be supported types
			if (filename.lastIndexOf(".") < 0) {
				continue;
			}
			// The name is split at the last dot: guide.v2.xml gives id guide.v2 and ext xml, so
			// the sibling files looked up are guide.v2.customproperties, guide.v2.indexedcontent
			// and guide.v2.zip.
			String id = filename.substring(0, filename.lastIndexOf("."));
			String ext = filename.substring(filename.lastIndexOf(".") + 1).toLowerCase();

			if (SUPPORTED_FILES.contains(ext)) {
				File propsFile = new File(file.getParentFile(), id + ".customproperties");
				File idxFile = new File(file.getParentFile(), id + ".indexedcontent");
				File zipFile = new File(file.getParentFile(), id + ".zip");
				// Both stay empty when the sibling file is missing or cannot be read, and the file
				// is still copied and listed with empty columns.
				String status = "";
				String title = "";
				if (propsFile.isFile()) {
					try {
						Document props = dbf.parseFile(propsFile.getAbsolutePath());
						Node node = XPathAPI.selectSingleNode(props, "//status");
						status = node.getTextContent();
					} catch (Throwable t) {
						logger.error("Error extracting status for file " + filename, t);
					}
				} else {
					logger.error("No custom properties for file " + filename);
				}
				if (idxFile.isFile()) {
					try {
						Document idx = dbf.parseFile(idxFile.getAbsolutePath());
						Node node = XPathAPI.selectSingleNode(idx, "//*[contains(@class, ' topic/title ')]");
						title = node.getTextContent();
					} catch (Throwable t) {
						logger.error("Error extracting title for file " + filename, t);
					}
				} else {
					logger.error("No indexed content for file " + filename);
				}

				try {
					File destFile = new File(destFolder, filename);

					FileSystemHelper.copyFile(file, destFile);
					// Any status other than exactly Authoring:external, including an empty one,
					// leaves the copy read-only.
					if (!status.equals(EXTERNAL_AUTHORING_STATUS)) {
						destFile.setReadOnly();
					}
					// A row is written only after the copy succeeds; if copyFile throws, the catch
					// below logs it and no row is added.
					manifest.write(filename + "\t" + title + "\t" + status);
					manifest.newLine();

					if (ext.toLowerCase().equals(IMAGE_OBJECT_EXTENSION)
							&& idxFile.isFile() // check if index is available
							&& zipFile.isFile() // check if zip of images is available
							&& status.equals(EXTERNAL_AUTHORING_STATUS)) {

						destFile = new File(destFolder, idxFile.getName()); // keep same filename for index
						FileSystemHelper.copyFile(idxFile, destFile);

						ZipManager zm = new ZipManager();
						// The whole zip is read into memory and handed to ZipManager as a byte
						// stream, which extracts it into <id>_images under the destination.
						byte[] buf = FileSystemHelper.readbytes(zipFile);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						baos.write(buf);
						File extractFolder = new File(destFolder, id + "_images");
						zm.uncompress(baos, extractFolder.getCanonicalPath());
					}

				} catch (Throwable t) {
					logger.error("Unable to copy file to destination dir", t);
				}
			}
		}
		// Closing flushes the buffered rows; a failure here fails the build, while the per-file
		// errors above are only logged.
		try {
			manifest.close();
		} catch (IOException ioe) {
			throw new BuildException("Could not write manifest file in destination dir", ioe);
		}
	}
}

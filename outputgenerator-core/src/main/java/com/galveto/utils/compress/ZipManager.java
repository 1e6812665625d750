package com.galveto.utils.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Creates zip archives from folders and extracts zip archives, in memory or to disk.
 */
public class ZipManager {

	/**
	 * Zips every file below a folder, at any depth. Entry names are the paths relative to the
	 * folder, with "/" separators (e.g. "images/a.png"); empty folders are not stored.
	 * 
	 * @param dir the folder to zip.
	 * @return the zip archive bytes.
	 * @throws IOException if a file cannot be read.
	 */
	public ByteArrayOutputStream compress(String dir) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(baos);
		addFiles(zos, new File(dir), "");
		zos.close();
		return baos;
	}

	private void addFiles(ZipOutputStream zos, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				addFiles(zos, file, prefix + file.getName() + "/");
			} else {
				zos.putNextEntry(new ZipEntry(prefix + file.getName()));
				InputStream in = new FileInputStream(file);
				try {
					in.transferTo(zos);
				} finally {
					in.close();
				}
				zos.closeEntry();
			}
		}
	}

	/**
	 * Extracts every file entry of an archive in memory.
	 * 
	 * @param in the archive.
	 * @return the entry contents by entry name, in archive order.
	 * @throws IOException if the archive cannot be read.
	 */
	public Map<String, ByteArrayOutputStream> uncompress(InputStream in) throws IOException {
		Map<String, ByteArrayOutputStream> entries = new LinkedHashMap<String, ByteArrayOutputStream>();
		ZipInputStream zis = new ZipInputStream(in);
		for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
			if (!entry.isDirectory()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				zis.transferTo(out);
				entries.put(entry.getName(), out);
			}
		}
		zis.close();
		return entries;
	}

	/**
	 * Extracts the first entry that matches a name into a folder under another name. An entry
	 * matches when its name equals the given one, or does once its extension is removed: "logo_png"
	 * matches "logo_png" and "logo_png.png".
	 * 
	 * @param in the archive.
	 * @param wildcard the entry name, with or without extension.
	 * @param dir the folder to write to (created when missing).
	 * @param name the name of the written file, may hold sub folders.
	 * @return the path of the written file, or null when no entry matches.
	 * @throws IOException if the archive cannot be read or the file written.
	 */
	public String uncompress(InputStream in, String wildcard, String dir, String name) throws IOException {
		ZipInputStream zis = new ZipInputStream(in);
		try {
			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
				String entryName = entry.getName();
				int dot = entryName.lastIndexOf('.');
				if (!entry.isDirectory()
						&& (entryName.equals(wildcard) || (dot > 0 && entryName.substring(0, dot).equals(wildcard)))) {
					File file = new File(dir, name);
					write(zis, file);
					return file.getPath();
				}
			}
			return null;
		} finally {
			zis.close();
		}
	}

	/**
	 * Extracts every entry whose name starts with a prefix into a folder, under its entry name.
	 * 
	 * @param in the archive.
	 * @param prefix the start of the names to extract.
	 * @param dir the folder to write to (created when missing).
	 * @throws IOException if the archive cannot be read or a file written.
	 */
	public void uncompressAll(InputStream in, String prefix, String dir) throws IOException {
		ZipInputStream zis = new ZipInputStream(in);
		for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
			if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
				write(zis, new File(dir, entry.getName()));
			}
		}
		zis.close();
	}

	/**
	 * Extracts a whole archive into a folder, keeping the entry names and their sub folders.
	 * 
	 * @param zip the archive bytes.
	 * @param dir the folder to write to (created when missing).
	 * @throws IOException if the archive cannot be read or a file written.
	 */
	public void uncompress(ByteArrayOutputStream zip, String dir) throws IOException {
		uncompressAll(new ByteArrayInputStream(zip.toByteArray()), "", dir);
	}

	private void write(InputStream in, File file) throws IOException {
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			in.transferTo(out);
		} finally {
			out.close();
		}
	}
}

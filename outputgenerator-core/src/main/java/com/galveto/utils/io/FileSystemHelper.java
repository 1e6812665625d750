package com.galveto.utils.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * File reading, writing and listing helpers.
 */
public class FileSystemHelper {

	/**
	 * Lists every file below a folder, at any depth; folders themselves are not listed. A path
	 * that is a file gives a one-element list, a missing path an empty list.
	 * 
	 * @param dir the folder to list.
	 * @return the files found.
	 */
	public static List<File> visitAllFiles(File dir) {
		List<File> list = new ArrayList<File>();
		if (dir.isDirectory()) {
			for (File child : dir.listFiles()) {
				list.addAll(visitAllFiles(child));
			}
		} else if (dir.exists()) {
			list.add(dir);
		}
		return list;
	}

	/**
	 * @param file the file to read.
	 * @return the whole content of the file.
	 * @throws IOException if the file cannot be read.
	 */
	public static byte[] readbytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Writes bytes to a file, replacing its content. The folder must exist.
	 * 
	 * @param bytes the content.
	 * @param file the file to write.
	 * @throws IOException if the file cannot be written.
	 */
	public static void writebytes(byte[] bytes, File file) throws IOException {
		Files.write(file.toPath(), bytes);
	}

	/**
	 * Copies a file, replacing the destination when it exists. The destination folder must exist.
	 * 
	 * @param source the file to copy.
	 * @param destination the copy.
	 * @throws IOException if the copy fails.
	 */
	public static void copyFile(File source, File destination) throws IOException {
		Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}

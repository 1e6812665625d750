package com.galveto.utils.io;

/**
 * Helpers for the names of documents kept in the content server.
 */
public class CMSFilenameUtils {

	/**
	 * Gives the base name under which a document's files are stored inside its zip archive: the
	 * name without its folder part and without a ".image" or ".res" extension. For example
	 * "/content/images/logo.image" and "logo" both give "logo"; the archive of an image then holds
	 * "logo_&lt;format&gt;" entries.
	 * 
	 * @param name a document name or path, with or without its extension.
	 * @return the base name.
	 */
	public static String getInternalBaseFileName(String name) {
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (base.endsWith(".image")) {
			return base.substring(0, base.length() - ".image".length());
		}
		if (base.endsWith(".res")) {
			return base.substring(0, base.length() - ".res".length());
		}
		return base;
	}
}

package com.galveto.utils.textml;

import java.util.LinkedList;

/**
 * Path arithmetic on collection paths ("/content/authoring/") and document paths.
 */
public class TextmlPathResolver {

	/**
	 * Resolves a path against a collection and normalises "." and "..": for example
	 * ("/content/authoring/", "../images/a.png") gives "/content/images/a.png". An absolute
	 * relative path is only normalised. A folder result (ending in "/", "." or "..") keeps its
	 * trailing "/".
	 * 
	 * @param base the collection, ending with "/".
	 * @param relative the path to resolve.
	 * @return the resolved path.
	 */
	public static String resolveTextmlPath(String base, String relative) {
		String path = relative.startsWith("/") ? relative : base + relative;
		LinkedList<String> parts = new LinkedList<String>();
		for (String part : path.split("/")) {
			if (part.equals("..")) {
				if (!parts.isEmpty()) parts.removeLast();
			} else if (part.length() > 0 && !part.equals(".")) {
				parts.add(part);
			}
		}
		String resolved = (path.startsWith("/") ? "/" : "") + String.join("/", parts);
		return !parts.isEmpty() && path.matches("(.*/)?\\.{0,2}") ? resolved + "/" : resolved;
	}

	/**
	 * Splits a link into its folder and its file name: "a/b/c.dita" gives ["a/b/", "c.dita"],
	 * "c.dita" gives ["", "c.dita"].
	 */
	public static String[] tokenizePath(String link) {
		int slash = link.lastIndexOf('/');
		return new String[] { link.substring(0, slash + 1), link.substring(slash + 1) };
	}
}

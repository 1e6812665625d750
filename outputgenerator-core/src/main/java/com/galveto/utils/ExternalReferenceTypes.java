package com.galveto.utils;

/**
 * The kinds of reference that point outside the content server (web sites, mail addresses, ...).
 * Such references are never looked up on the server.
 */
public enum ExternalReferenceTypes {
	HTTP("http:"), HTTPS("https:"), FTP("ftp:"), MAILTO("mailto:"), FILE("file:"), NEWS("news:"), WWW("www.");

	private final String prefix;

	private ExternalReferenceTypes(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Tells whether a reference starts, ignoring case and leading blanks, with the prefix of one
	 * of the external reference types, e.g. "http://host/a.html" or "mailto:me@host".
	 * 
	 * @param ref the reference as written in the document.
	 * @return true for an external reference, false otherwise (also for null).
	 */
	public static boolean isExternalReferenceType(String ref) {
		if (ref == null) {
			return false;
		}
		String value = ref.trim();
		for (ExternalReferenceTypes type : values()) {
			if (value.regionMatches(true, 0, type.prefix, 0, type.prefix.length())) {
				return true;
			}
		}
		return false;
	}
}

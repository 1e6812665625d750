package com.galveto.utils.textml;

/**
 * Connection security of a content server.
 */
public enum ServerSecurity {
	NONE, SSL;

	/**
	 * @return true when connections use SSL.
	 */
	public boolean isSecure() {
		return this == SSL;
	}
}

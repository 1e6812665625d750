/*
 * Stand-in for the content-server client API of this package: a small working replacement
 * written from the project's calls, not the vendor's code. See IxiaDocBaseServices for the
 * folder layout it serves.
 */
package com.ixia.textmlserver;

/**
 * Error reported by the server: unchecked, thrown or returned in place of a result.
 */
public class TextmlserverError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TextmlserverError(String message) {
		super(message);
	}
}

/*
 * Stand-in for the content-server client API of this package: a small working replacement
 * written from the project's calls, not the vendor's code. See IxiaDocBaseServices for the
 * folder layout it serves.
 */
package com.ixia.textmlserver;

import java.util.Arrays;

/**
 * The paths a search found, in result order.
 */
public class IxiaResultSpace {

	private final IxiaDocBaseServices docbase;
	private final String[] paths;

	IxiaResultSpace(IxiaDocBaseServices docbase, String[] paths) {
		this.docbase = docbase;
		this.paths = paths;
	}

	public int size() {
		return paths.length;
	}

	public int Count() {
		return paths.length;
	}

	/**
	 * @return the paths from index from (inclusive) to to (exclusive).
	 */
	public String[] subList(int from, int to) {
		return Arrays.copyOfRange(paths, from, to);
	}

	/**
	 * @return the document at index i, or null when it no longer exists.
	 */
	public IxiaDocument Item(int i) {
		synchronized (IxiaDocBaseServices.LOCK) {
			try {
				return docbase.load(paths[i]);
			} catch (TextmlserverError e) {
				return null;
			}
		}
	}

	public void Release() {
	}
}

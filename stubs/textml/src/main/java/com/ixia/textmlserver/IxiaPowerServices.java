/*
 * Stand-in for the content-server client API of this package: a small working replacement
 * written from the project's calls, not the vendor's code. See IxiaDocBaseServices for the
 * folder layout it serves.
 */
package com.ixia.textmlserver;

public class IxiaPowerServices {

	/**
	 * 4 = server started; the folder server is always started.
	 */
	public int Status() {
		return 4;
	}
}

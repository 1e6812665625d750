/*
 * Stand-in for the content-server client API of this package: a small working replacement
 * written from the project's calls, not the vendor's code. See IxiaDocBaseServices for the
 * folder layout it serves.
 */
package com.ixia.textmlserver;

import java.io.File;

public class IxiaServerServices {

	/**
	 * Docbase X is the folder &lt;root&gt;/X.
	 * @throws TextmlserverError when the root property is not set or the folder does not exist.
	 */
	public IxiaDocBaseServices ConnectDocBase(String docbase) {
		String root = System.getProperty(IxiaDocBaseServices.ROOT_PROPERTY);
		if (root == null || docbase == null || !new File(root, docbase).isDirectory()) {
			throw new TextmlserverError("Docbase " + docbase + " does not exist (" + IxiaDocBaseServices.ROOT_PROPERTY + "=" + root + ")");
		}
		return new IxiaDocBaseServices(new File(root, docbase));
	}
}

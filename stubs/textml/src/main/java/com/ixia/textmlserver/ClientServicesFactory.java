/*
 * Stand-in for the content-server client API of this package: a small working replacement
 * written from the project's calls, not the vendor's code. See IxiaDocBaseServices for the
 * folder layout it serves.
 */
package com.ixia.textmlserver;

import java.util.Map;

public class ClientServicesFactory {

	/**
	 * Kind and parameters (e.g. "CORBA", instance=TextmlServer) are accepted and ignored.
	 */
	public static ClientServices getInstance(String kind, Map<String, String> params) throws ClassNotFoundException {
		return new ClientServices();
	}
}

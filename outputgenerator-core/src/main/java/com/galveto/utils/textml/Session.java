package com.galveto.utils.textml;

import com.ixia.textmlserver.ClientServices;
import com.ixia.textmlserver.IxiaCollectionServices;
import com.ixia.textmlserver.IxiaDocBaseServices;
import com.ixia.textmlserver.IxiaDocumentServices;

/**
 * The services of one docbase, reached through a logged-in client.
 */
public class Session {

	private IxiaDocBaseServices docbaseServices;

	/**
	 * @param user the logged-in user.
	 * @param server the server.
	 * @param docbase the docbase name.
	 * @param cs the logged-in client services.
	 * @param docbaseServices services already connected to the docbase, or null to connect
	 *          through cs (secure when the server is).
	 */
	public Session(User user, Server server, String docbase, ClientServices cs, IxiaDocBaseServices docbaseServices) {
		if (docbaseServices == null) {
			String address = server.getServerAddressWithPortString();
			docbaseServices = (server.getSecurity().isSecure() ? cs.SecureConnectServer(address) : cs.ConnectServer(address)).ConnectDocBase(docbase);
		}
		this.docbaseServices = docbaseServices;
	}

	public IxiaDocBaseServices getDocBaseServices() {
		return docbaseServices;
	}

	public IxiaDocumentServices getDocumentServices() {
		return docbaseServices.DocumentServices();
	}

	public IxiaCollectionServices getCollectionServices() {
		return docbaseServices.CollectionServices();
	}
}

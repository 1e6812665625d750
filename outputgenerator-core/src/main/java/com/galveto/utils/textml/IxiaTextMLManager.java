package com.galveto.utils.textml;

import com.ixia.textmlserver.ClientServices;
import com.ixia.textmlserver.ClientServicesFactory;
import com.ixia.textmlserver.IxiaDocBaseServices;
import com.ixia.textmlserver.IxiaDocumentServices;
import com.ixia.textmlserver.IxiaPowerServices;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * One connection to a docbase: login, services, logout.
 */
public class IxiaTextMLManager {

	private static Logger logger = Logger.getLogger(IxiaTextMLManager.class);

	private ClientServices cs;
	private IxiaDocBaseServices idbs;
	private Server server;
	private String docbaseName;

	/**
	 * Logs in and connects to the docbase: client services for the "TextmlServer" instance,
	 * login, power services (secure when the server is) that must report status 4 (started),
	 * then server and docbase connection. The client is logged out when a step fails.
	 * 
	 * @return false when the server is not started.
	 * @throws Exception when the client cannot be created or a connection fails.
	 */
	public boolean login(Server server, String docbase, User user) throws Exception {
		this.server = server;
		this.docbaseName = docbase;
		String address = server.getServerAddressWithPortString();
		logger.info("Connecting to server v" + server.getMajorVersion() + " [" + address + "]");
		HashMap<String, String> params = new HashMap<String, String>(1);
		params.put("instance", "TextmlServer");
		cs = ClientServicesFactory.getInstance("CORBA", params);
		cs.Login(user.getDomain(), user.getUsername(), user.getPassword());
		try {
			boolean secure = server.getSecurity().isSecure();
			IxiaPowerServices ps = secure ? cs.GetSecurePowerServices(address) : cs.GetPowerServices(address);
			if (ps.Status() != 4) {
				cs.Logout();
				return false;
			}
			idbs = (secure ? cs.SecureConnectServer(address) : cs.ConnectServer(address)).ConnectDocBase(docbase);
		} catch (Exception e) {
			cs.Logout();
			throw e;
		}
		return true;
	}

	public void logout() {
		if (cs != null) {
			cs.Logout();
		}
	}

	public IxiaDocBaseServices getIdbs() {
		return idbs;
	}

	public IxiaDocumentServices getDocumentServices() {
		return idbs.DocumentServices();
	}

	public Server getServer() {
		return server;
	}

	public String getDocbaseName() {
		return docbaseName;
	}
}

/*
 * Stand-in for the content-server client API of this package: a small working replacement
 * written from the project's calls, not the vendor's code. See IxiaDocBaseServices for the
 * folder layout it serves.
 */
package com.ixia.textmlserver;

/**
 * A client session. Credentials and server addresses are not checked: every server is the
 * local folder named by the system property {@value IxiaDocBaseServices#ROOT_PROPERTY}.
 */
public class ClientServices {

	public void Login(String domain, String user, String password) {
	}

	public void Logout() {
	}

	public IxiaPowerServices GetPowerServices(String address) {
		return new IxiaPowerServices();
	}

	public IxiaPowerServices GetSecurePowerServices(String address) {
		return new IxiaPowerServices();
	}

	public IxiaServerServices ConnectServer(String address) {
		return new IxiaServerServices();
	}

	public IxiaServerServices SecureConnectServer(String address) {
		return new IxiaServerServices();
	}
}

package com.galveto.utils.textml;

/**
 * Address, security and major version of a content server.
 */
public class Server {

	private String host;
	private int port;
	private ServerSecurity security;
	private int majorVersion;

	/**
	 * A server of major version 4.
	 */
	public Server(String host, int port, ServerSecurity security) {
		this(host, port, security, 4);
	}

	public Server(String host, int port, ServerSecurity security, int majorVersion) {
		this.host = host;
		this.port = port;
		this.security = security;
		this.majorVersion = majorVersion;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public ServerSecurity getSecurity() {
		return security;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	/**
	 * @return "host:port", or just "host" when the port is 0.
	 */
	public String getServerAddressWithPortString() {
		return port == 0 ? host : host + ":" + port;
	}

	@Override
	public String toString() {
		return getServerAddressWithPortString();
	}
}

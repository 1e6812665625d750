package com.galveto.utils.textml;

/**
 * Credentials of a content server user.
 */
public class User {

	private String domain;
	private String username;
	private String password;

	/**
	 * @param domain the user's domain.
	 * @param host the client's host name; not needed to log in.
	 * @param username the user name.
	 * @param password the password, in clear.
	 */
	public User(String domain, String host, String username, String password) {
		this.domain = domain;
		this.username = username;
		this.password = password;
	}

	public String getDomain() {
		return domain;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}

/*
 * Holds the server, user, docbase name and timeout given to the constructor. No setters exist, so
 * these values stay as built for the object's life; the user and server may be null if passed that
 * way.
 */
package com.galveto.outputgenerator.utils;

import com.galveto.utils.textml.Server;
import com.galveto.utils.textml.User;

public class Config {
	
	private User user = null;
	private Server textml = null;
	private String docbase;
	private long timeout;
	
	public Config(Server textml, String docbase, User user, long timeout) {	
		this.textml = textml;
		this.user = user;
		this.docbase = docbase;
		
		this.timeout = timeout;
	}
	
	/**
	 * @return the user
	 */
	public User getUser() {
		return user;
	}
	
	/**
	 * @return the textml
	 */
	public Server getTextml() {
		return textml;
	}
	
	/**
	 * @return the docbase
	 */
	public String getDocbase() {
		return docbase;
	}
	
	/**
	 * @return the timeout
	 */
	public long getTimeout() {
		return timeout;
	}

}

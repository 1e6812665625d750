package com.galveto.outputgenerator.exceptions;

import org.apache.log4j.Logger;

/**
 * A requested document could not be retrieved or processed.
 */
public class UnknownDocumentException extends Exception {
    private static final long serialVersionUID = 1L;
    
	private static Logger logger = Logger.getLogger(UnknownDocumentException.class);
	
	/**
	 * Only a message is kept. Callers append any underlying exception's text to it.
	 */
	public UnknownDocumentException(String message) {
		super(message);
	}	
}

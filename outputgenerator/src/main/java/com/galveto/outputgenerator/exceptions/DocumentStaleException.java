package com.galveto.outputgenerator.exceptions;

import org.apache.log4j.Logger;

/**
 * A version of the object has changed during processing
 * 
 */
public class DocumentStaleException extends Exception {
    private static final long serialVersionUID = 1L;
    static private Logger logger = Logger.getLogger(DocumentStaleException.class);

    /**
     * Constructs a DocumentStaleException with the specified detail message.
     *
     * @param msg the detail message.
     */
    public DocumentStaleException(String msg) {
        super(msg);
    }
    
    /**
     * Constructs a DocumentStaleException, with a "root cause"
     * included in this exception's error message.
     *
     * @param msg Text describing the exception
     * @param rootCause The exception that cause this exception to be thrown.
     */
    public DocumentStaleException(String msg, Throwable rootCause) 
	{
		// The root cause is handed to Exception, so getCause() and stack traces report it; the
		// detail message itself is left exactly as given.
		super(msg, rootCause);
	}
}

package org.priratra.hdms.util;

/**
 * Exception class indicating a problem with an attempt to 
 * reference an invalid or nonexistent entity in the database.
 *
 */
public class InvalidHDMSEntityException extends RuntimeException {
    
    /**
     * Creates a new instance of <code>InvalidHDMSEntityException</code> without detail message.
     */
    public InvalidHDMSEntityException() {
    }
    
    
    /**
     * Constructs an instance of <code>InvalidHDMSEntityException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public InvalidHDMSEntityException(String msg) {
	// Unchecked, so callers need not declare it; msg becomes the detail message.
	super(msg);
    }
}

/*
 * Unchecked exception type for dive errors; each constructor only passes its arguments to
 * RuntimeException, and the protected one also lets subclasses control suppression and stack
 * traces.
 */
package com.obterel.dc;

public class DcDiveException extends RuntimeException {
    public DcDiveException() {}
    public DcDiveException(String message) { super(message); }
    public DcDiveException(String message, Throwable cause) { super(message, cause); }
    public DcDiveException(Throwable cause) { super(cause); }

    protected DcDiveException(String message, Throwable cause,
                                  boolean enableSuppression,
                                  boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}

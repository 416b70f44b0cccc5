/*
 * Unchecked exception thrown by DcDatetime and DcDatetimeSync when a time is outside the DC's int
 * seconds range or, in DcDatetimeSync, has an unsupported zone offset; each constructor only
 * passes its arguments to RuntimeException.
 */
package com.obterel.dc;

public class DcDatetimeException extends RuntimeException {
    public DcDatetimeException() {}
    public DcDatetimeException(String message) { super(message); }
    public DcDatetimeException(String message, Throwable cause) { super(message, cause); }
    public DcDatetimeException(Throwable cause) { super(cause); }

    protected DcDatetimeException(String message, Throwable cause,
                                  boolean enableSuppression,
                                  boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}

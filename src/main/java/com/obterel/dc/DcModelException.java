/*
 * Unchecked exception that DcModel.parseOrFail, and through it parseTxOrFail and the hardware-data
 * decoder, throws when a model id has no matching constant.
 */
package com.obterel.dc;

public class DcModelException extends RuntimeException {
    public DcModelException() {
    }

    public DcModelException(String message) {
        super(message);
    }

    public DcModelException(String message, Throwable cause) {
        super(message, cause);
    }

    public DcModelException(Throwable cause) {
        super(cause);
    }

    protected DcModelException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}

/*
 * Unchecked exception that DcLanguage.parseOrFail throws when a language id has no matching
 * constant, so callers need not declare it.
 */
package com.obterel.dc;

public class DcLanguageException extends RuntimeException {
    public DcLanguageException() {
    }

    public DcLanguageException(String message) {
        super(message);
    }

    public DcLanguageException(String message, Throwable cause) {
        super(message, cause);
    }

    public DcLanguageException(Throwable cause) {
        super(cause);
    }

    /**
     * Forwards the suppression and stack-trace flags to RuntimeException unchanged.
     */
    protected DcLanguageException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}

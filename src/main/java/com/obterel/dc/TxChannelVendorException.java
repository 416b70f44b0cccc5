/*
 * Unchecked exception with no behavior of its own; every constructor forwards its message, cause
 * and suppression settings to RuntimeException unchanged.
 */
package com.obterel.dc;

public class TxChannelVendorException extends RuntimeException
{
    public TxChannelVendorException()
    {
    }

    public TxChannelVendorException(String message)
    {
        super(message);
    }

    public TxChannelVendorException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public TxChannelVendorException(Throwable cause)
    {
        super(cause);
    }

    protected TxChannelVendorException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}

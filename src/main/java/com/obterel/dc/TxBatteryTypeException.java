/*
 * Unchecked exception thrown when a battery type mask matches no known model; each constructor
 * hands its arguments straight to RuntimeException.
 */
package com.obterel.dc;

public class TxBatteryTypeException extends RuntimeException
{
    public TxBatteryTypeException()
    {
    }

    public TxBatteryTypeException(String message)
    {
        super(message);
    }

    public TxBatteryTypeException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public TxBatteryTypeException(Throwable cause)
    {
        super(cause);
    }

    protected TxBatteryTypeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}

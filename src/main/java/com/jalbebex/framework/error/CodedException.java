/*
 * Checked exception that stores an integer code next to its message text.
 */
package com.jalbebex.framework.error;

public class CodedException extends Exception
{
    private int errorCode;

    public CodedException(int code, String text)
    {
        super(text);
        this.errorCode = code;
    }
}

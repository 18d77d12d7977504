package com.apple.transporter.operation;

/**
 * This is a custom exception for the case that a package folder already exists.
 * 
 */
public class PackageFolderExistsException extends Exception
{
    private static final long serialVersionUID = 6612777714930109654L;

    public PackageFolderExistsException()
    {
        super();
    }

    public PackageFolderExistsException(String message)
    {
        super(message);
    }

    public PackageFolderExistsException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public PackageFolderExistsException(Throwable cause)
    {
        super(cause);
    }
}

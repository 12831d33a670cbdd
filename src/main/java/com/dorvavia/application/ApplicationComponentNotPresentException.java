/*
 * Deprecated checked exception that only passes its error message to Exception.
 */
package com.dorvavia.application;

@Deprecated
public class ApplicationComponentNotPresentException extends Exception
{

    public ApplicationComponentNotPresentException(String error)
    {
        super(error);
    }

}

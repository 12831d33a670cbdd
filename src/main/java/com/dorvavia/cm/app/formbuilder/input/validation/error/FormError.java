package com.dorvavia.cm.app.formbuilder.input.validation.error;

/*
 * Instances of this interface can be added to error lists and are intended to be an explicit reference to an error.
 */
public interface FormError
{
    /**
     * Used as an id to refer to the error, so that it is possible to group it 
     * together with other errors.
     */
    public int getId();
    /**
     * The message that will be printed out if this error is returned.
     */
    public String getMessage();
    
}

package com.dorvavia.cm.app.formbuilder.field;

import com.dorvavia.cm.client.CMException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * This is the interface to be implemented by an controller
 * that is able to validate request parameters and store the
 * data send in a request.
 */
public interface FormFieldController
{
    /**
     * Validate request to check if input given is valid
     */
    public void validateRequest(FormFieldPolicy policy,
                                HttpServletRequest request,
                                List errors) throws CMException;

    /**
     * Stores field data (data send in request and validated by 
     * validateRequest)
     */
    public void storeFieldData(FormFieldPolicy policy,
                               HttpServletRequest request,
                               List dataStorage) throws CMException;

}

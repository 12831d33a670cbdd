/*
 * Declares a model type description whose value is a whole list, read and replaced as one through
 * getValues and setValues.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.model.ModelTypeDescription;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;

@PublicApi
public interface MultiValued
    extends ModelTypeDescription
{
    public List getValues()
        throws CMException;

    public void setValues(List values)
        throws CMException;

}

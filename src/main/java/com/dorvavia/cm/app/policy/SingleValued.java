package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.model.ModelTypeDescription;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A policy with a getValue, setValue pair is SingleValued.
 */
@PublicApi
public interface SingleValued extends ModelTypeDescription {
    
    /**
     * Returns the value of this policy.
     */
    public String getValue() throws CMException;

    /**
     * Sets the value of this policy.
     */
    public void setValue(String text) throws CMException;
}

/*
 * Declares the contract for choosing one field policy among named fields: it is initialised with a
 * content policy and template contents, then fields are looked up or selected by name, and store
 * completes the work.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Collection;

@PublicApi
public interface FieldSelector {

    public void init(Policy contentPolicy, Content[] templates)  throws CMException;
    
    public Policy getSelectedField() throws CMException;

    public Policy getField(String name) throws CMException;

    public Collection getFieldNames();

    public void setSelectedFieldName(String name);
    
    public String getSelectedFieldName();
    
    public void store() throws CMException;

}

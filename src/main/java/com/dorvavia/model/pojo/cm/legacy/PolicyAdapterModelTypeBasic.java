/*
 * Specialises PolicyAdapterImpl so that preCommit stores nothing and getModel returns a writable
 * model, keeping an attribute name given at construction.
 */
package com.dorvavia.model.pojo.cm.legacy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelWrite;

/**
 * Basic implementation of a Policy backed by a Model.
 *
 */
public class PolicyAdapterModelTypeBasic extends PolicyAdapterImpl {

    
    protected String attributeName;
    
    public PolicyAdapterModelTypeBasic(String attributeName) {
    	this.attributeName = attributeName;
    }

    /**
     * Left empty, so committing this policy never writes the model tree to the grouped store.
     */
    @Override
    public void preCommit() throws CMException {
    }
    
    @Override
    public void setModel(Model model) {
        super.setModel(model);
    }
    
    @Override
    public ModelWrite getModel() {
        // Casts to ModelWrite; a model that does not implement it raises ClassCastException here.
        return (ModelWrite) super.getModel();
    }
}

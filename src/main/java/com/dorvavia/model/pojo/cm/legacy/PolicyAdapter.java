/*
 * Declares a Policy that also exposes the model, model domain, pojo store utility and grouped
 * store it is read from and saved to, and lets child policies be registered.
 */
package com.dorvavia.model.pojo.cm.legacy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policymvc.ModelPolicy;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelStoreGrouped;
import com.dorvavia.model.pojo.impl.PojoStoreUtil;

/**
 * A Policy backed by a Model.
 *
 */
public interface PolicyAdapter extends Policy, ModelPolicy 
{
    Model getModel();
    
    void setModel(Model model);
    
    ModelDomain getModelDomain();

    void setModelDomain(ModelDomain modelDomain);

    PojoStoreUtil<?> getPojoStoreUtil();
    
    void setPojoStoreUtil(PojoStoreUtil<?> pojoStoreUtil);
    
    public void addChild(Policy child) throws CMException;
	
    public ModelStoreGrouped getModelStoreGrouped();
    
    public void setModelStoreGrouped(ModelStoreGrouped modelStoreGrouped);	
}

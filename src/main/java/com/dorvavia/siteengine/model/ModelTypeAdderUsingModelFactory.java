/*
 * Registers one model type per configured factory, calling the factories with the domain in list
 * order and adding each result right away, so a factory can look up types added by earlier ones.
 */
package com.dorvavia.siteengine.model;

import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelType;

import java.util.List;

/**
 * A ModelTypeAdder which can be configured with a List of ModelTypeFactories
 * 
 *
 */
public class ModelTypeAdderUsingModelFactory implements ModelTypeAdder
{
	private final List<ModelTypeFactory> modelTypeFactoryList;

	
	public ModelTypeAdderUsingModelFactory(List<ModelTypeFactory> modelTypeFactoryList)
    {
	    this.modelTypeFactoryList = modelTypeFactoryList;
    }
	
	public void addModelTypes(ModelDomain modelDomain)
	{
		for (ModelTypeFactory mtf : modelTypeFactoryList)
        {
	        ModelType create = mtf.create(modelDomain);
	        modelDomain.addModelType(create);
        }
	}
}

package com.dorvavia.siteengine.model;

import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelType;

/**
 * Factory for creating ModelTypes. 
 * 
 *
 */
public interface ModelTypeFactory
{
	/**
     * Creates a Model Type in the supplied Model Domain and returns it.
	 */
	public ModelType create(ModelDomain modelDomain);

}

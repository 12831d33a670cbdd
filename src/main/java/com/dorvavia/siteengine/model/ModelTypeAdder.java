package com.dorvavia.siteengine.model;

import com.dorvavia.model.ModelDomain;

/**
 * Add all model types to a supplied domain.
 *
 */
public interface ModelTypeAdder
{
	/**
	 * @param modelDomain the domain where model types shall be added
	 */
	public void addModelTypes(ModelDomain modelDomain);
}

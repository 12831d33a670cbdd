package com.dorvavia.siteengine.model;

import com.dorvavia.cm.ContentReference;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypeArray;

/**
 * Creating a model type for ContentListModel
 * 
 *
 */
public class ModelTypeFactoryContentList implements ModelTypeFactory
{
	/**
	 * This gives com.dorvavia.cm.ContentReference[], the name ModelListContentListLazyModel looks
	 * up.
	 */
	public static final String MODEL_TYPE_NAME = ContentReference.class.getName() + "[]";
    
	public ModelType create(ModelDomain modelDomain)
    {
		// This is the element type. It is null unless the ContentReference type was added to this
		// domain first.
		ModelType modelType = modelDomain.getModelType(ModelTypeFactoryContentReference.MODEL_TYPE_NAME);
		return new ModelTypeArray(modelDomain, MODEL_TYPE_NAME , modelType);
    }

}

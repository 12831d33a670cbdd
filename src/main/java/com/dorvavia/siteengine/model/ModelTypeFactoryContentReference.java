/*
 * Builds a compound, non-strict model type named after ContentReference with four attributes.
 * Their types are taken by class name from whatever the domain holds when create runs, so the
 * ContentId and Content entries must already be in place.
 */
package com.dorvavia.siteengine.model;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.Content;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypeCompound;

/**
 * The creates the following model type following model structure
 * ContentReferenceModel
 *  contentId, metaId (both read-only), content, meta (both non-read only)
 * 
 */
public class ModelTypeFactoryContentReference implements ModelTypeFactory
{
	public static final String MODEL_TYPE_NAME = ContentReference.class.getName();

	public ModelType create(ModelDomain modelDomain)
    {
	    ModelTypeCompound contentRefModelType = new ModelTypeCompound(
	    	modelDomain, MODEL_TYPE_NAME);
	    contentRefModelType.setStrictType(false);
	    
	    // contentId and metaId share the ContentId type; content and meta below share the Content
	    // type.
	    contentRefModelType.addAttribute("contentId", modelDomain.getModelType(ContentId.class.getName()));
	    
	    contentRefModelType.addAttribute("metaId", modelDomain.getModelType(ContentId.class.getName()));
	    
	    contentRefModelType.addAttribute("content", modelDomain.getModelType(Content.class.getName()));
	    
	    contentRefModelType.addAttribute("meta", modelDomain.getModelType(Content.class.getName()));
	    
	    // modifier flag 256 marks the attribute as non read-only
	    addModifier(contentRefModelType, "content", 256L);
	    addModifier(contentRefModelType, "meta", 256L);
	    
	    return contentRefModelType;
    }

	private void addModifier(ModelTypeCompound contentRefModelType, String attribute, long modifier)
	{
	    // ORs the flag into the attribute's current modifiers so existing bits survive; for
	    // example 0 becomes 256, and a second call with 256 leaves it at 256.
	    contentRefModelType.getModelTypeFieldData(attribute)
	        .setModifiers(contentRefModelType.getModelTypeFieldData(attribute).getModifiers() | modifier);
	}
}

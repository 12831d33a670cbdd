package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * ModelCopyUtil can be used to copy the content of one Model to a ModelWrite.
 * To control values that should be overwritten user has to implement
 * the ModelCopyFilter that is used as a parameter when util is called.
 */
@PublicApi
public class ModelCopyUtil
{
    /**
     * Copy Model content to a ModelWrite with user defined
     * ModelCopyFilter controlling which values that should be copied &
     * overwritten or not.
     * @param filter that is called to decide if a value should
     * be copied to target location or not. 
     * @return the passed in targetModel for convenience.
     */
    public static ModelWrite copy (Model sourceModel, 
                                   ModelWrite targetModel, 
                                   ModelCopyFilter filter)
        throws Exception
    {
        // Null arguments and a source without attribute names leave the target unchanged.
        if (sourceModel == null || targetModel == null || filter == null)
            return targetModel;

        String[] attributeNames = sourceModel.getAttributeNames();
        if (attributeNames == null)
            return targetModel;

        // Names are copied in the order the source reports them; target attributes absent from the
        // source are never touched.
        for (int i=0; i < attributeNames.length; i++)
        {
            String name = attributeNames[i];
            Object sourceValue = sourceModel.getAttribute(name);
            // The target value is read before the filter runs so the filter can compare both
            // sides.
            Object targetValue = targetModel.getAttribute(name);
            if (filter.applyCopy(sourceValue, targetValue))
                targetModel.setAttribute (name, sourceValue);
        }
        return targetModel;
    }
}

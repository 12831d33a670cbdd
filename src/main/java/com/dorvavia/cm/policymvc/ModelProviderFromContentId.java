/*
 * Wraps another ModelProvider and tries an id three ways in turn: parsed as "major.minor" into a
 * ContentId, then as a String, then as given. Each failure is swallowed and the next attempt is
 * made, and the last attempt's result is returned even when it is null.
 */
package com.dorvavia.cm.policymvc;

import com.dorvavia.cm.ContentId;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.manager.ModelProvider;

/** 
 * Resolves ids given as "major.minor" strings to content ids, falling back
 * to the underlying provider with the id as given.
 */ 
public class ModelProviderFromContentId implements ModelProvider
{
    private ModelProvider _mp;
    
    public ModelProviderFromContentId(ModelProvider mp)
    {
      _mp = mp;
    }

    @Override
    public ModelType getModelType(String modelTypeId)
    {
        return _mp.getModelType(modelTypeId);
    }

    @Override
    public Model getModel(Object id) throws Exception
    {
        try {
            int major = 0;
            int minor = 0;
            // A non-String id throws ClassCastException here. The catch below turns this into a
            // fall-through to the later attempts.
            String idStr = (String)id;
            int dotIndex = idStr.indexOf(".");
            // A dot at index 0, or no dot, skips the numeric form. For example, "12.34" gives
            // major 12 and minor 34, and "12.34.5" also gives minor 34, because anything after a
            // second dot is ignored.
            if (dotIndex > 0) {
                major = Integer.parseInt(idStr.substring(0, dotIndex));
                int secondDotIndex = idStr.indexOf(".", dotIndex+1);
                if (secondDotIndex < 0) {
                    minor = Integer.parseInt(idStr.substring(dotIndex+1));
                } else {
                    minor = Integer.parseInt(idStr.substring(dotIndex+1, secondDotIndex));
                }
                ContentId cid = new ContentId(major, minor);
                Model m = _mp.getModel(cid);
                if (m!=null) {
                    return m;
                }
            }
        } catch (Exception e) { }
        try {
            if (id instanceof String) {
                Model m = _mp.getModel((String)id);
                if (m!=null) {
                    return m;
                }
            }
        } catch (Exception e) { }
        // Null returned here, or an exception, ends the search with null.
        try {
            Model m = _mp.getModel(id);
            return m;
        } catch (Exception e) { }
        return null;
    }

}

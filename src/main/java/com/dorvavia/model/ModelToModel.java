/*
 * Builds a model whose exposed paths are bound to paths in another model. Each mapping stores,
 * under the exposed path, a DynamicEvalModelPath holding an underlying model, a path and this
 * model's separator character. The two-string and Map forms target the model given at
 * construction.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;
import java.util.Map;

@PublicApi
public class ModelToModel extends ModelBase
{
    protected Model _underModel;
    
    public ModelToModel(ModelDomain md, Model m) 
    {
        super(md);

        _underModel = m;
    }

    public ModelToModel(Model m) 
    {
        this(m.getModelDomain(), m);
    }

    public void setMapping (Map exposedPathToUnderlyIngPath)
    {
        // Every key and value must be a String, or the cast throws ClassCastException.
        Iterator iterator = exposedPathToUnderlyIngPath.keySet().iterator();

        while(iterator.hasNext())
        {
            String exposedPath = (String)iterator.next();
            String underlyingPath =
                (String)exposedPathToUnderlyIngPath.get(exposedPath);

            setMapping(exposedPath, underlyingPath);
        }
    }

    public void setMapping (
        String exposedPath,
        String underlyingPath,
        Model underlyingModel)
    {
        set(exposedPath, new DynamicEvalModelPath(
            underlyingModel, underlyingPath, getSeparatorChar()));
    }


    public void setMapping (
        String exposedPath,
        String underlyingPath)
    {
        setMapping(exposedPath, underlyingPath, _underModel);
    }

}

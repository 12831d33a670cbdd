/*
 * Defers building a BeanModel of the stored bean in the given domain until get or eval runs
 * doEval.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class LazyEvalBeanModelWrapper extends LazyEvalBase
{
    protected ModelDomain _domain;

    protected Object _bean;

    public LazyEvalBeanModelWrapper(ModelDomain domain, Object bean)
    {
        // With true, the first BeanModel built is kept, so repeated get calls return that same
        // instance.
        super(true); // should not matter
        _domain = domain;
        _bean = bean;
    }

    public Object doEval()
    {
        return new BeanModel(_domain, _bean, (Class) null, (ModelType) null, true, false);
    }
}

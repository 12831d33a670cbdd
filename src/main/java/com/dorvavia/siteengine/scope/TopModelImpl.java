/*
 * Typed view over the transparent top model. Each getter reads a named attribute and casts it, and
 * push and pop delegate straight to the model. The names match those set by TopModelFactory.
 * "local" is set only here, through setLocal, so getLocal returns whatever the model yields for an
 * unset attribute until then.
 */
package com.dorvavia.siteengine.scope;

import com.dorvavia.model.ModelTransparent;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.siteengine.model.context.ContextScope;
import com.dorvavia.siteengine.model.request.RequestScope;
import com.dorvavia.siteengine.scope.system.SystemScope;

public class TopModelImpl implements TopModelInternal
{
    private final ModelTransparent topModel;

    public TopModelImpl(ModelTransparent topModel)
    {
        this.topModel = topModel;
    }

    public ContextScope getContext()
    {
        // The cast throws ClassCastException if the attribute holds another type.
        return (ContextScope) topModel.getAttribute("context");
    }

    public ModelWrite getStack()
    {
        return (ModelWrite) topModel.getAttribute("stack");
    }

    public ModelWrite getLocal()
    {
        return (ModelWrite) topModel.getAttribute("local");
    }

    public RequestScope getRequest()
    {
        return (RequestScope) topModel.getAttribute("request");
    }

    /**
     * Delegates to the underlying model; push and pop are forwarded with no added state.
     */
    public void push()
    {
        topModel.push();
    }

    public void pop()
    {
        topModel.pop();
    }

    public void setLocal(ModelWrite localModel)
    {
        topModel.setAttribute("local", localModel);
    }

    public ModelTransparent getModel()
    {
        return topModel;
    }

    public ModelWrite getGlobal()
    {
        return (ModelWrite) topModel.getAttribute("global");
    }

    public SystemScope getSystem()
    {
        return (SystemScope) topModel.getAttribute("system");
    }
}

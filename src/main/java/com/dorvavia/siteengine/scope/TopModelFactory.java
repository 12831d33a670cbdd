/*
 * Builds the top model for one render: a transparent model with one slave model attached, holding
 * the scope attributes stack, request, context, global and system, and then registers it with
 * SiteEngine. The factories come only from the two-argument constructor. The no-argument
 * constructor leaves both package-visible fields null, so they must be assigned before
 * createTopModel, or the request scope call throws NullPointerException. The context argument must
 * be a ControllerContextInternal, or the cast throws ClassCastException.
 */
package com.dorvavia.siteengine.scope;

import com.dorvavia.model.ModelAsMap;
import com.dorvavia.model.ModelBase;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelTransparent;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.dispatcher.ControllerContextInternal;
import com.dorvavia.siteengine.dispatcher.SiteEngine;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.siteengine.model.context.ContextScope;
import com.dorvavia.siteengine.model.request.RequestScope;
import com.dorvavia.siteengine.scope.content.ContextScopeImpl;
import com.dorvavia.siteengine.scope.request.RequestScopeFactory;
import com.dorvavia.siteengine.scope.system.SystemScope;
import com.dorvavia.siteengine.scope.system.impl.SystemScopeFactory;

public class TopModelFactory
{
    RequestScopeFactory requestScopeFactory;
    SystemScopeFactory systemScopeFactory;

    public TopModelFactory(RequestScopeFactory requestScopeFactory, SystemScopeFactory systemScopeFactory)
    {
        this.requestScopeFactory = requestScopeFactory;
        this.systemScopeFactory = systemScopeFactory;
    }

    public TopModelFactory()
    {
    }

    public TopModel createTopModel(RenderRequest request, ControllerContext context)
    {
        // Every model created below shares this domain.
        ModelDomain domain = context.getModelDomain();

        ModelTransparent topModel = new ModelTransparent(domain, null, true);

        TopModelImpl topModelImpl = new TopModelImpl(topModel);

        // The stack scope comes first, so the slave is attached and "stack" is set before the
        // request scope factory receives topModel.
        ModelWrite stackScope = initStackScope(topModel, domain);
        topModel.setAttribute("stack", stackScope);

        ControllerContextInternal contextInternal = (ControllerContextInternal) context;

        RequestScope requestScope = requestScopeFactory.createRequestScope(topModel , request, contextInternal);
        topModel.setAttribute("request", requestScope);

        ContextScope contextScope = initContextScope();
        topModel.setAttribute("context", contextScope);

        ModelWrite globalScope = initGlobalScope(domain);
        topModel.setAttribute("global", globalScope);

        SystemScope systemScope = systemScopeFactory.createSystemScope(contextInternal);
        topModel.setAttribute("system", systemScope);

        // Make the top model available through SiteEngine.
        SiteEngine.setTopModel(topModelImpl);

        // The returned object is the same instance just registered with SiteEngine.
        return topModelImpl;
    }

    ContextScope initContextScope()
    {
        ContextScope contextScope = new ContextScopeImpl();
        return contextScope;
    }

    /**
     * Creates a fresh transparent model, attaches it as a slave of the top model, and returns that
     * slave wrapped in a ModelAsMap, which becomes the "stack" attribute.
     */
    ModelWrite initStackScope(ModelTransparent topModel, ModelDomain domain) {
        ModelTransparent globalModel = new ModelTransparent(domain, null, true);
        topModel.addSlave(globalModel);

        return new ModelAsMap(globalModel, false);
    }

    /**
     * The global scope is a plain ModelBase on the same domain and is not attached as a slave.
     */
    ModelWrite initGlobalScope(ModelDomain domain)
    {
        return new ModelBase(domain);
    }
}

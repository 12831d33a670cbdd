/*
 * Wires a PageController with its collaborators: a layout template override that reads from
 * request parameters and resolves objects through a PolicyObjectResolver over the shared CM
 * server, and a RendererForPage backed by a new DispatchTargetResolver. The dependencies map is
 * not read; each inject call builds fresh helper instances, and only the CM server is shared.
 */
package com.dorvavia.siteengine.structure;

import com.dorvavia.cm.policy.ObjectResolver;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyObjectResolver;
import com.dorvavia.dependency.DependencyInjector;

import java.util.Map;

/**
 * A {@link DependencyInjector} that injects dependencies into {@link PageController}s.
 */
public class PageControllerDependencyInjector implements DependencyInjector {

    private final PolicyCMServer cmServer;

    public PageControllerDependencyInjector(PolicyCMServer cmServer)
    {
        this.cmServer = cmServer;
    }

    @Override
    public void inject(Object targetObject, Map dependencies) {
        // Any target that is not a PageController fails here with a ClassCastException before
        // anything is set on it.
        PageController target = (PageController) targetObject;

        LayoutTemplateOverrideFromRequestParameter layoutTemplateOverrideFromRequest = new
                LayoutTemplateOverrideFromRequestParameter();

        ObjectResolver policyObjectProvider = new PolicyObjectResolver(cmServer);

        layoutTemplateOverrideFromRequest.setObjectResolver(policyObjectProvider);

        target.setLayoutTemplateOverride(layoutTemplateOverrideFromRequest);

        DispatchTargetResolver dispatchTargetResolver = new DispatchTargetResolver();

        RendererForPage rendererForPage = new RendererForPage(dispatchTargetResolver);

        target.setRenderer(rendererForPage);
    }
}

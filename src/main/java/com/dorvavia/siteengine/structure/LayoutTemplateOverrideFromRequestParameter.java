/*
 * Swaps the layout output template for the object named by the request parameter ot, resolved
 * through the injected ObjectResolver.
 */
package com.dorvavia.siteengine.structure;

import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.policy.ObjectResolver;
import com.dorvavia.siteengine.model.request.RequestScope;

public class LayoutTemplateOverrideFromRequestParameter implements LayoutTemplateOverride {
    private ObjectResolver objectResolver;
    
    public OutputTemplate getLayoutTemplate(OutputTemplate outputTemplate, RequestScope ps) {
        String objectId = ps.getHttpRequest().getParameter("ot");

        // Without an ot parameter, the given template comes back unchanged; setObjectResolver must
        // have run before any request that carries the parameter.
        if (objectId != null)
            return (OutputTemplate) objectResolver.get(objectId);
        else
            return outputTemplate;
    }

    public void setObjectResolver(ObjectResolver objectResolver) {
        this.objectResolver = objectResolver;
    }	
}

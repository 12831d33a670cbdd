package com.dorvavia.siteengine.structure;

import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.servlet.OutputBinding;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.model.request.ContentPath;
import com.dorvavia.siteengine.model.request.RequestScope;

/**
 * Resolves where a request should be dispatched next, based on the
 * content path of the request.
 */
public class DispatchTargetResolver {

    /**
     * Find out which dispatch target should handle this request.
     * 
     * @param requestScope The RequestScope from the request being processed.
     * @param layoutContentScope The layout content scope.
     * @param context The controller context.
     * @return The next target; its target object is null if a department
     *         follows, otherwise an output binding for the layout.
     */
    public DispatchTarget resolveTarget(RequestScope requestScope, ModelWrite layoutContentScope, ControllerContext context) { 

        // Both branches hand on the tail of this path, so the current department is consumed
        // either way.
        ContentPath path = requestScope.getContentPath();
 
        // Another department follows in the path, so this layout only passes the request on.
        if (path.hasNextDepartment()) { 
        
            // There's a department following. Create updated path, dispatch to a new model layout.

            ContentPath nextPath = path.getTailPath();
            
            // A null target means the next department's layout resolves the request.
            return new DispatchTarget(nextPath.getAsArray(), null);
        } else {

            // It appears the department that should handle this request 
            // is this layout. 

            OutputTemplate outputTemplate = (OutputTemplate) layoutContentScope.getAttribute("outputTemplate");
            ContentPath nextPath = path.getTailPath();            
            OutputBinding outputBinding = new OutputBinding(layoutContentScope, outputTemplate);
            // The binding pairs this layout scope with its output template. That template may
            // already be overridden by PageController.
            return new DispatchTarget(nextPath.getAsArray(), outputBinding);
        }
    }
}

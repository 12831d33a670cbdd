/*
 * Lets a strategy replace the layout output template chosen for a request, given the previous one.
 */
package com.dorvavia.siteengine.structure;

import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.siteengine.model.request.RequestScope;

public interface LayoutTemplateOverride {
    public OutputTemplate getLayoutTemplate(OutputTemplate previousOutputTemplate,
    	    RequestScope ps);
}

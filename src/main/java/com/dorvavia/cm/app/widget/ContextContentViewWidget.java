package com.dorvavia.cm.app.widget;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Gives access to the top policy widget of its context.
 */
@PublicApi
public interface ContextContentViewWidget {

    /**
     * Give the main policy widget that is used to edit the contents in the context.
     */
    public OContextTopPolicyWidget getContextTopPolicyWidget();
}

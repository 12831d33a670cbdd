package com.dorvavia.cm.app.search.categorization.impl;

import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.textmining.TextMiningClient;
import com.dorvavia.textmining.TextMiningClientInContext;

import javax.servlet.ServletContext;

/**
 * Variant of {@link TextMiningClientInContext} that can fetch the client from
 * an {@link OrchidContext}. For GUI clients.
 */
public class TextMiningClientInContextForGUI extends
        TextMiningClientInContext {
    /**
     * Get the {@link TextMiningClient} from the context.
     *
     * Fetch it from the {@link ServletContext}.
     */
    public TextMiningClient getFromOrchidContext(OrchidContext oc) {
        // This cast requires oc to be an OrchidContextImpl. Any other OrchidContext implementation
        // fails here with ClassCastException.
        OrchidContextImpl orchidContext = (OrchidContextImpl) oc;
        ServletContext servletContext = orchidContext.getServletContext();
        return getFromServletContext(servletContext);
    }
}

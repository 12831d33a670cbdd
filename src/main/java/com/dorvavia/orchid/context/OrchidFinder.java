package com.dorvavia.orchid.context;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;

@PublicApi
public interface OrchidFinder {
    String getName();

    PathHandler getPathHandler();

    /**
     * Chosen per locale, unlike OrchidContext.getMessageBundle, which takes no locale.
     */
    ResourceBundle getMessageBundle(Locale locale);
    /**
     * Raw list with no declared element type.
     */
    List getAvailableLocales();

    /**
     * @return the servlet config used by this orchid instance, or
     * null if not available
     */
    ServletConfig getServletConfig();
}

/*
 * Creates one TextMiningClient and keeps it as a servlet context attribute so other code can look
 * it up. setupClientInContext reads the service URL bean from the connection properties, falling
 * back to a localhost default, and must run before getFromServletContext can return a client.
 * removeClientFromContext clears the attribute again.
 */
package com.dorvavia.textmining;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Logger;

import javax.servlet.ServletContext;

public class TextMiningClientInContext
{
    public static final String DEFAULT_TEXTMINING_SERVICE_URL = "http://localhost:8080/textmining";
    
    /**
     * The set, remove and get methods all use this key, so clients stored under an earlier key
     * would no longer be found.
     */
    private static final String DORVAVIA_TEXTMINING_CLIENT = "dorvavia_textmining_client";

    /**
     * Setup reads this field, so a replacement factory must be set before setupClientInContext
     * runs.
     */
    private TextMiningClientFactory textMiningClientFactory = new TextMiningClientFactory();

    private static final Logger LOG = LogUtil.getLog();

    public void setTextMiningClientFactory(
            TextMiningClientFactory textMiningClientFactory) {
        this.textMiningClientFactory = textMiningClientFactory;
    }

    public void setupClientInContext(ServletContext servletContext, ConnectionProperties p)
            throws IllegalArgumentException,
            ConnectionPropertiesConfigurationException
    {
        TextMiningServiceUrl textMiningServiceUrl = p.getBean(
                "textMining", "textMiningServiceUrl", TextMiningServiceUrl.class);

        // When the properties give no bean, the default is used and logged at config level.
        if (textMiningServiceUrl == null) {
            textMiningServiceUrl = new TextMiningServiceUrl(DEFAULT_TEXTMINING_SERVICE_URL);
              LOG.config("Defaulting textMiningServiceUrl to: " +
              DEFAULT_TEXTMINING_SERVICE_URL);
            
        }

        // The factory resolves both endpoint resources here, and the stored client keeps them
        // while it stays in the context.
        TextMiningClient textMiningClient = textMiningClientFactory.create(textMiningServiceUrl.getUrl());
        servletContext.setAttribute(DORVAVIA_TEXTMINING_CLIENT, textMiningClient);
    }

    public void removeClientFromContext(ServletContext servletContext)
    {
        // Under the servlet API, setting a null value has the same effect as removing the
        // attribute.
        servletContext.setAttribute(DORVAVIA_TEXTMINING_CLIENT, null);
    }

    public TextMiningClient getFromServletContext(ServletContext servletContext)
    {
        // Returns null when setup has not run or the client was removed; the cast fails if another
        // type was stored under this key.
        return (TextMiningClient) servletContext.getAttribute(DORVAVIA_TEXTMINING_CLIENT);
    }
}

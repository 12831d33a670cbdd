package com.dorvavia.siteengine.dispatcher;

import com.dorvavia.application.Application;
import com.dorvavia.cm.ContentId;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelFactory;
import com.dorvavia.model.manager.ModelProvider;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Read-only view of a single dispatch. The content model, content id and view may each be null.
 * ControllerContextInternal adds the setters used to fill it in.
 */
@PublicApi
public interface ControllerContext
{

    /**
     * Get the mode in which to render the page.
     */
    String getMode();

    /**
     * Get the model of the dispatched content. Can be <code>null</code>.
     */
    Model getContentModel();

    /**
     * Get the content id of the dispatched content. Can be <code>null</code>.
     */
    ContentId getContentId();

    /**
     * Return the name of a view or <code>null</code> if dispatching to the content.
     */
    String getView();

    /**
     * Get the model domain.
     */
    ModelDomain getModelDomain();

    /**
     * Get the factory creating model objects.
     */
    ModelFactory getModelFactory();

    /**
     * Get the provider that can create content models.
     */
    ModelProvider getModelProvider();

    /**
     * Get the application.
     */
    Application getApplication();

    /**
     * Get the id of the current render request.
     */
    String getRenderId();
}

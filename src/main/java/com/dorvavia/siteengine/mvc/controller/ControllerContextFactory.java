/*
 * Builds controller contexts for render requests by choosing a current-content provider and
 * wrapping it in a context that carries a numeric render id. The content comes from the request
 * attribute contentToRender when it is set, otherwise from the first id of the given path. The
 * object resolver held by the factory is passed only to id-based providers. Each context created
 * takes the next value of a per-factory counter.
 */
package com.dorvavia.siteengine.mvc.controller;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.policy.ObjectResolver;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.servlet.OutputBinding;
import com.dorvavia.model.Model;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.siteengine.dispatcher.ControllerContextFromProvider;
import com.dorvavia.siteengine.dispatcher.ControllerContextInternal;
import com.dorvavia.siteengine.mvc.dispatcher.CurrentContentProvider;
import com.dorvavia.siteengine.mvc.dispatcher.CurrentContentProviderFromContentId;
import com.dorvavia.siteengine.mvc.dispatcher.CurrentContentProviderFromModel;
import com.dorvavia.siteengine.mvc.dispatcher.CurrentContentProviderFromNoContent;
import com.dorvavia.siteengine.mvc.dispatcher.CurrentContentProviderFromPolicy;

/**
 * A factory for controller context objects.
 */
public class ControllerContextFactory
{

    /**
     * Next render id to hand out, starting at zero; each context takes the current value and the
     * field then advances by one, so a factory's first three contexts get ids 0, 1 and 2.
     */
    private volatile int nextRenderId;

    private ObjectResolver objectResolver;

    /**
     * Package-private constructor that leaves the resolver null until setObjectResolver is called.
     */
    ControllerContextFactory()
    {
    }

    public ControllerContextFactory(ObjectResolver objectResolver)
    {
        setObjectResolver(objectResolver);
    }

    public ControllerContextInternal createControllerContext(RenderRequest request, ContentId[] path)
    {
        CurrentContentProvider currentContentProvider = getCurrentContentProvider(request, path, objectResolver);

        return createControllerFromProvider(currentContentProvider);
    }

    ControllerContextInternal createControllerFromProvider(CurrentContentProvider currentContentProvider)
    {
        ControllerContextInternal context = new ControllerContextFromProvider(currentContentProvider);

        context.setRenderId(String.valueOf(nextRenderId++));

        return context;
    }

    CurrentContentProvider getCurrentContentProvider(RenderRequest request, ContentId[] contentIds,
                                                     ObjectResolver objectResolver)
    {
        // The attribute takes precedence; the path is consulted only when the attribute is null.
        Object content = request.getAttribute("contentToRender");

        // Only the first id of the path is used, so for a path [a, b] the provider is built from
        // a. A non-null attribute of any other type skips the path and reaches the no-content
        // provider.
        if (content == null && contentIds != null && contentIds.length > 0) {
            ContentId contentId = contentIds[0];
            return createContentProviderFromContentId(contentId, objectResolver);
        } else if (content instanceof Model) {
            return createContentProviderFromModel((Model) content);
        } else if (content instanceof Policy) {
            return createContentProviderFromPolicy((Policy) content);
        } else if (content instanceof OutputBinding) {
            // An OutputBinding is unwrapped to its content, which is then handled like a model
            // attribute.
            return createContentProviderFromModel(((OutputBinding) content).getContent());
        } else {
            // No usable content to render.
            return new CurrentContentProviderFromNoContent();
        }
    }

    /**
     * Package-private creators keep each provider construction in its own method, so a subclass in
     * the same package can replace it.
     */
    CurrentContentProvider createContentProviderFromPolicy(Policy  content) {
        return new CurrentContentProviderFromPolicy(content);
    }

    CurrentContentProvider createContentProviderFromModel(Model model) {
        return new CurrentContentProviderFromModel(model);
    }

    CurrentContentProvider createContentProviderFromContentId(ContentId contentId,
                                                              ObjectResolver objectResolver) {
        return new CurrentContentProviderFromContentId(contentId, objectResolver);
    }

    void setObjectResolver(ObjectResolver objectResolver)
    {
        this.objectResolver = objectResolver;
    }

}

/*
 * Stands for having no current content: the model, object and content id are always null, so
 * callers must allow for null.
 */
package com.dorvavia.siteengine.mvc.dispatcher;

import com.dorvavia.cm.ContentId;
import com.dorvavia.model.Model;

public class CurrentContentProviderFromNoContent implements
        CurrentContentProvider {

    public Model getModel() {
        return null;
    }

    public Object getPojo() {
        return null;
    }

    public ContentId getContentId() {
        return null;
    }
}

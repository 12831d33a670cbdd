/*
 * Gives the content currently being rendered as a model, an underlying object and a content id.
 */
package com.dorvavia.siteengine.mvc.dispatcher;

import com.dorvavia.cm.ContentId;
import com.dorvavia.model.Model;

public interface CurrentContentProvider {
    public Model getModel();

    public Object getPojo();

    public ContentId getContentId();
}

/*
 * Supplies the current content from an existing model, reading the object and the content id out
 * of its attributes.
 */
package com.dorvavia.siteengine.mvc.dispatcher;

import com.dorvavia.cm.ContentId;
import com.dorvavia.model.Model;

public class CurrentContentProviderFromModel implements CurrentContentProvider {

    private final Model model;

    public CurrentContentProviderFromModel(Model model) {
        this.model = model;
    }

    public Model getModel() {
        return model;
    }

    /**
     * Uses the model's "_data" attribute; a null model gives null instead of throwing.
     */
    public Object getPojo() {
        if (model != null) {
            return model.getAttribute("_data");
        } else {
            return null;
        }
    }

    public ContentId getContentId() {
        if (model != null) {
            // The "contentId" attribute must hold a ContentId or the cast throws
            // ClassCastException.
            return (ContentId) model.getAttribute("contentId");
        } else {
            return null;
        }
    }
}

package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A wrapper for {@link InputTemplate} content objects. The policy uses the template of its own content item as a
 * fallback if the viewers/editors/layouts etc of its template hierarchy are null.
 */
@PublicApi
public class InputTemplatePolicy extends ContentPolicy implements InputTemplate {

    /**
     * Returns the first non-null result from the InputTemplate contents in array order, leaving
     * out the last content. Contents that are not InputTemplate are passed over. Only when all
     * return null is this policy's own content asked.
     */
    @Override
    public ContentList getOutputTemplates(String mode) throws CMException {
        // With zero or one content the loop body never runs, and the own content answers directly.
        Content[] contents = getContents();

        // Skip delegation through our own input template, as we use ours
        // recursively by default anyhow.
        for (int i = 0; i < contents.length - 1; i++) {
            if (contents[i] instanceof InputTemplate) {
                InputTemplate content = (InputTemplate) contents[i];
                ContentList result = content.getOutputTemplates(mode);
                if (result != null) {
                    return result;
                }
            }
        }

        return getContentInternal().getOutputTemplates(mode);
    }

    /**
     * Same lookup order as getOutputTemplates: the first non-null class name wins.
     */
    @Override
    public String getPolicyClassName() throws CMException {
        Content[] contents = getContents();

        // Skip delegation through our own input template, as we use ours
        // recursively by default anyhow.
        for (int i = 0; i < contents.length - 1; i++) {
            if (contents[i] instanceof InputTemplate) {
                InputTemplate content = (InputTemplate) contents[i];
                String result = content.getPolicyClassName();
                if (result != null) {
                    return result;
                }
            }
        }

        return getContentInternal().getPolicyClassName();
    }

    /**
     * Writes go only to this policy's own content, even though reads may be answered by other
     * contents.
     */
    @Override
    public void setPolicyClassName(String p) throws CMException {
        getContentInternal().setPolicyClassName(p);
    }

    /**
     * Viewer, editor and layout ids come only from this policy's own content. The other contents
     * are never consulted.
     */
    @Override
    public ContentId getViewerId(String i) throws CMException {
        return getContentInternal().getViewerId(i);
    }

    @Override
    public void setViewerId(String i, ContentId id) throws CMException {
        getContentInternal().setViewerId(i, id);
    }

    @Override
    public ContentId getEditorId(String i) throws CMException {
        return getContentInternal().getEditorId(i);
    }

    @Override
    public void setEditorId(String i, ContentId id) throws CMException {
        getContentInternal().setEditorId(i, id);
    }

    @Override
    public ContentId getLayoutId(String i) throws CMException {
        return getContentInternal().getLayoutId(i);
    }

    @Override
    public void setLayoutId(String i, ContentId id) throws CMException {
        getContentInternal().setLayoutId(i, id);
    }

    @Override
    public ContentList getSubTemplates() throws CMException {
        // Unlike the other lookups, plain contents count here too, through their
        // "dorvavia.InputTemplate.Subtemplates" list, and only a non-empty list is accepted. An
        // InputTemplate content's list is accepted whenever it is non-null, even if empty.
        Content[] contents = getContents();

        // Skip delegation through our own input template, as we use ours
        // recursively by default anyhow.
        for (int i = 0; i < contents.length - 1; i++) {
            if (!(contents[i] instanceof InputTemplate)) {
                ContentList result = contents[i]
                        .getContentList("dorvavia.InputTemplate.Subtemplates");
                if (result != null && result.size() > 0) {
                    return result;
                }
            } else {
                InputTemplate content = (InputTemplate) contents[i];
                ContentList result = content.getSubTemplates();
                if (result != null) {
                    return result;
                }
            }
        }

        return getContentInternal().getSubTemplates();
    }

    /**
     * Same skip-last, first-non-null order as getOutputTemplates.
     */
    @Override
    public String[] getAvailableOutputTemplateModes() throws CMException {
        Content[] contents = getContents();

        for (int i = 0; i < contents.length - 1; i++) {
            if (contents[i] instanceof InputTemplate) {
                InputTemplate content = (InputTemplate) contents[i];
                String[] result = content.getAvailableOutputTemplateModes();
                if (result != null) {
                    return result;
                }
            }
        }

        return getContentInternal().getAvailableOutputTemplateModes();
    }

    /**
     * Throws ClassCastException if the unwrapped content is not an InputTemplate. Every
     * own-content fallback above goes through this cast.
     */
    protected InputTemplate getContentInternal() {
        return (InputTemplate) getContentUnwrapped();
    }
}

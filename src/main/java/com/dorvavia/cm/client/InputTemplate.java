package com.dorvavia.cm.client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Object model of a Dorvavia InputTemplate.
 */
@PublicApi
public interface InputTemplate
    extends Content, MultipleContentListAware
{
    /**
     * Get the com.dorvavia.cm.client.contentcomponents.ContentDataPolicy class name.
     */
    String getPolicyClassName()
        throws CMException;

    /**
     * Set the com.dorvavia.cm.client.contentcomponents.ContentDataPolicy class name.
     */
    void setPolicyClassName(String className)
        throws CMException;

    /**
     * Viewer template for the given input template mode. setViewerId is the setter.
     */
    ContentId getViewerId(String mode)
        throws CMException;

    /**
     * Set the viewer template for a specified input template mode.
     *
     * @param mode input template mode
     */
    void setViewerId(String mode, ContentId id)
        throws CMException;

    /**
     * Get the editor template for a specified input template mode.
     *
     * @param mode input template mode
     */
    ContentId getEditorId(String mode)
        throws CMException;

    /**
     * Set the editor template for a specified input template mode.
     *
     * @param mode input template mode
     */
    void setEditorId(String mode, ContentId id)
        throws CMException;

    /**
     * Layout template for the given mode. setLayoutId is the setter.
     */
    ContentId getLayoutId(String mode)
        throws CMException;

    void setLayoutId(String mode, ContentId id)
        throws CMException;

    /**
     * Sub templates of this input template, returned as a ContentList.
     */
    ContentList getSubTemplates()
        throws CMException;

    /**
     * Get the output templates for a specified mode.
     *
     * To list all modes use {@link #getAvailableOutputTemplateModes()}.
     *
     * @param mode (e.g. <code>xml</code> for deliver XML )
     */
    ContentList getOutputTemplates(String mode)
        throws CMException;

    /**
     * Get the list of all modes we have output templates for.
     */
    String[] getAvailableOutputTemplateModes()
        throws CMException;
}

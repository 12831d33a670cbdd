package com.dorvavia.cm.servlet.dispatcher;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface for a content dispatcher that renders a given or default output template
 * for a content.
 */
@PublicApi
public interface ContentDispatcher
{
    /**
     * Error code for content that could not be handled as an output template.
     */
    public final static long ERROR_UNKNOWN_OUTPUTTEMPLATE = ContentDispatcher.ERROR_UNKNOWN_ERROR - 15;

    /**
     * Error code for an output template that could not be rendered.
     */
    public final static long ERROR_UNKNOWN_RENDER = -32L;

    /**
     * Error code for content that could not be viewed.
     */
    public final static long ERROR_UNKNOWN_VIEW = -48L;

    /**
     * General error code.
     */
    public final static long ERROR_UNKNOWN_ERROR = -1;

    /**
     * Initializes the dispatcher from the given configuration.
     */
    public void init(ConfigRead config) throws ServletException, CMException;

    /**
     * Render the input in the default mode.
     * @param contentPath list of content starting with the content to render.
     * @param request the http servlet request
     * @param response the http servlet respones
     * @return the rendering status or an error code.
     */
    public long render(
        ContentId[] contentPath, HttpServletRequest request, HttpServletResponse response)
        throws CMException, IOException, ServletException;

    /**
     * Render the input in the specified mode.
     * @param contentPath list of content starting with the content to render.
     * @param mode the mode to render, for example www or admin.
     * @param request the http servlet request
     * @param response the http servlet respones
     * @return the rendering status or an error code.
     */
    public long render(
        ContentId[] contentPath, String mode, HttpServletRequest request, HttpServletResponse response)
        throws CMException, IOException, ServletException;

    /**
     * Renders a specific output template, returns the status or the error code.
     */
    public long render(
        ContentId[] contentPath, String mode,
        OutputTemplate outputTemplate, HttpServletRequest request,
        HttpServletResponse response)
        throws CMException, IOException, ServletException;

    /**
     * Renders the specified output template directly with the given content id array
     * and mode, without attempts at finding an alternative. Returns the status or the
     * error code.
     */
    public long directRender(
        ContentId[] contentPath, String mode,
        OutputTemplate outputTemplate, HttpServletRequest request,
        HttpServletResponse response)
        throws CMException, IOException, ServletException;

    /**
     * Return the output template for the specified content id array and mode,
     * or null if no output template can be found.
     * @param contentPath list of content starting with the content to render.
     * @param outputTemplateMode the output template mode to render.
     */
    public OutputTemplate getOutputTemplate(ContentId[] contentPath, String outputTemplateMode)
        throws CMException;

    /**
     * Returns the default output template mode.
     */
    public String getDefaultMode()
        throws CMException;
}

/*
 * Gives content dispatchers a default output template mode and a chain of render overloads.
 * Rendering without a mode uses the default mode, and rendering without a template looks one up
 * for the first content in the path. Every overload ends in directRender, which subclasses must
 * supply. The cm server used for lookups is held in a static field shared by every instance:
 * setCMServer replaces it for all of them, and getCMServer falls back to the application's server
 * when none was set.
 */
package com.dorvavia.cm.servlet.dispatcher;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.CMApplication;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract base class for content dispatchers that provides common initialization code
 * and default implementations of a few methods.
 */
@PublicApi
public abstract class AbstractContentDispatcher implements ContentDispatcher
{
    private static final Logger LOG = Logger.getLogger(AbstractContentDispatcher.class.getName());

    /** The cm server used by the dispatchers, shared by all instances. */
    private static PolicyCMServer _policyCMServer;

    /**
     * The {@link OutputTemplate} mode used by default.
     */
    protected String _defaultMode;

    /**
     * Reads the defaultMode entry from the configuration and hands it to init(String), so both
     * init routes end by setting the same field.
     */
    public void init(ConfigRead config)
            throws CMException, ConfigReadException
    {
        init(config.getString("defaultMode", true));
    }

    /**
     * Sets the default output template mode.
     */
    public void init(String defaultMode)
    {
        _defaultMode = defaultMode;
    }

    public long render(ContentId[] contentPath, HttpServletRequest request, HttpServletResponse response)
            throws CMException, IOException, ServletException
    {
        // Takes the mode from getDefaultMode, which returns _defaultMode unless overridden; before
        // any init call this is null.
        return render(contentPath, getDefaultMode(), request, response);
    }

    public long render(ContentId[] contentPath, String mode, HttpServletRequest request, HttpServletResponse response)
            throws CMException, IOException, ServletException
    {
        // The template is looked up before rendering, so a null result from getOutputTemplate
        // reaches directRender unchanged.
        return render(contentPath, mode, getOutputTemplate(contentPath, mode), request, response);
    }

    public long render(
        ContentId[] contentPath, String mode, OutputTemplate outputTemplate,
        HttpServletRequest request, HttpServletResponse response)
        throws CMException, IOException, ServletException
    {
        return directRender(contentPath, mode, outputTemplate, request, response);
    }

    public String getDefaultMode()
            throws CMException
    {
        return _defaultMode;
    }

    public OutputTemplate getOutputTemplate(ContentId[] contentPath, String outputTemplateMode)
            throws CMException
    {
        // A null or empty path gives a null content id, which is still passed to getPolicy below.
        ContentId contentId = contentPath != null && contentPath.length > 0 ? contentPath[0] : null;

        LOG.log(Level.FINE, "Calculating output template for " + contentId,
                new Object[]{contentPath, contentId, outputTemplateMode});

        PolicyCMServer pcms = getCMServer();
        Policy p = pcms.getPolicy(contentId);
        OutputTemplate outputTemplate = p.getOutputTemplate(outputTemplateMode);

        if (outputTemplate != null)
        {
            LOG.log(Level.FINE,
                    "Output template found: " + outputTemplate,
                    new Object[]{contentId, outputTemplateMode, outputTemplate});

            return outputTemplate;
        }
        else
        {
            // When the policy has no template for the mode, the policy itself is tried first and
            // then its content object; the policy wins if both are output templates.
            if (p instanceof OutputTemplate)
            {
                return (OutputTemplate) p;
            }

            if (p.getContent() instanceof OutputTemplate)
            {
                return (OutputTemplate) p.getContent();
            }

            LOG.log(Level.FINE, "No output template found for " + contentId,
                    new Object[]{contentPath, contentId, outputTemplateMode});
            return null;
        }
    }

    /**
     * Returns the cm server, reading it from the application if none has been set.
     */
    protected PolicyCMServer getCMServer()
    {
        // Only a call that finds the static field null asks the application for its server; later
        // calls on any instance reuse that result.
        if (_policyCMServer == null)
        {
            CMApplication application =
                (CMApplication) ApplicationFactory.getApplication();
            _policyCMServer = application.getPolicyCMServer();
        }

        return _policyCMServer;
    }

    /**
     * Because the field is static, the server set here replaces the one used by every dispatcher
     * instance, not only this one.
     */
    public final void setCMServer(PolicyCMServer cmServer)
    {
        _policyCMServer = cmServer;
    }
}

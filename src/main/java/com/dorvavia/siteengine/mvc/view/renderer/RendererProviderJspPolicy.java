/*
 * Supplies JSP renderers for a content. initSelf reads the JSP path from child policy
 * "defaultViewFileName", trimmed, and a template name from the content's external id or, without
 * one, its name. getRenderer then builds a RendererJsp from those two values.
 */
package com.dorvavia.siteengine.mvc.view.renderer;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.siteengine.mvc.Renderer;
import com.dorvavia.siteengine.mvc.RendererProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Policy that looks for an attribute defaultViewFileName to provide jsp
 * renderers for that file.
 */
public class RendererProviderJspPolicy extends PolicyImplBase implements RendererProvider {
    /**
     * Logger.
     */
    private static Logger LOG=LogUtil.getLog();

    /**
     * Name of the jsp file to use
     */
    private String filename;

    private String outputTemplate;

    @Override
    protected void initSelf() {
        try {
            SingleValued jspFilenamePolicy=(SingleValued) getChildPolicy("defaultViewFileName");
            // Without the child policy, filename stays null and is passed on to every RendererJsp.
            if (jspFilenamePolicy!=null) {
                filename = jspFilenamePolicy.getValue();
                if (filename != null) {
                    filename = filename.trim();
                }
            }

            // If the lookup above throws CMException, these steps are skipped and outputTemplate
            // stays null on first init.
            Content content = getContent();
            ExternalContentId externalId = content.getExternalId();
            if (externalId != null) {
                outputTemplate = externalId.getExternalId();
            } else {
               outputTemplate = content.getName(); 
            }
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Unable to get jsp filename", e);
        }
    }

    /**
     * The view argument is ignored; each call returns a new renderer with the same path and
     * template name.
     */
    public Renderer getRenderer(String view) throws CMException {
        return new RendererJsp(filename, outputTemplate);
    }

}

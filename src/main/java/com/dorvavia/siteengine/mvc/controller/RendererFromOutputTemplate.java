/*
 * Resolves the renderer configured on an output template. The template is read as a policy, the
 * "renderer" selector under its "output" child yields a renderer provider, and that provider is
 * asked for its "default" component. A failure in the content layer falls back to a renderer that
 * does nothing.
 */
package com.dorvavia.siteengine.mvc.controller;

import com.dorvavia.cm.app.policy.impl.SelectableFieldPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.siteengine.mvc.RenderControllerBase;
import com.dorvavia.siteengine.mvc.Renderer;
import com.dorvavia.siteengine.mvc.RendererProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RendererFromOutputTemplate
{
    private static final String COMPONENT_NAME_DEFAULTVIEW =
        "default";

    private static Logger logger =
        LogUtil.getLog(RendererFromOutputTemplate.class);

    private RendererProvider getRendererProvider(OutputTemplate ot)
            throws CMException
    {
        Policy latestPolicy = (Policy) ot;

        // Get the output policy

        Policy outputPolicy = latestPolicy.getChildPolicy("output");

        // Retrieve the renderer input selector field policy

        SelectableFieldPolicy selectableFieldPolicy = (SelectableFieldPolicy)
            outputPolicy.getChildPolicy("renderer");

        // Get the component that we need to look up

        RendererProvider rendererProvider =
            (RendererProvider) selectableFieldPolicy.getSelectedSubField();

        return rendererProvider;
    }

    public Renderer getRenderer(OutputTemplate ot)
    {
        try {
            RendererProvider rendererProvider = getRendererProvider(ot);

            String rendererComponentName = COMPONENT_NAME_DEFAULTVIEW;

            Renderer renderer =
                rendererProvider.getRenderer(rendererComponentName);

            return renderer;
        } catch (CMException cme) {
            logger.log(Level.WARNING, "Could not retrieve renderer.", cme);
        }

        return RenderControllerBase.DO_NOTHING_RENDERER;
    }
}

/*
 * Adds stylesheet, icon and script entries to the head in a fixed order during initHead, and
 * JSWidgetUtil produces the text of the last entry from this page instance. Everything else about
 * the page comes from OTemplateFormPage and its subclasses.
 */
package com.dorvavia.gui.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.impl.OHead;
import com.dorvavia.orchid.widget.impl.OLink;
import com.dorvavia.orchid.widget.impl.OTemplateFormPage;

import javax.servlet.http.HttpServletRequest;

/**
 * Shares the head of the other Dorvavia pages, but ends it with a frame init script generated for
 * this page instead of the parent marker script.
 */
public abstract class ODorvaviaTemplateFormPage
    extends OTemplateFormPage
{
    @Override
    protected void initHead(OrchidContext oc, OHead head)
        throws OrchidException
    {
        // The href is set in preRender, so the stylesheet directory is read from the context at
        // each render.
        OLink baseStylesheet = new OLink()
        {
            @Override
            public void preRender(OrchidContext orchidContext)
            {
                this.setHref(orchidContext.getPathHandler().getStylesheetDirPath()
                    + "/dorvavia.css");
            }
        };
        baseStylesheet.setRel("stylesheet");
        baseStylesheet.setType("text/css");
        head.addLink(oc, baseStylesheet);

        // Fixed once at init and added after dorvavia.css, so at equal specificity its rules win.
        OLink customStylesheet = new OLink();
        customStylesheet.setHref(oc.getPathHandler().getStylesheetDirPath() + "/custom.css");
        customStylesheet.setRel("stylesheet");
        customStylesheet.setType("text/css");
        head.addLink(oc, customStylesheet);

        // Render-time path from the skinned stylesheet directory. As the last stylesheet, it
        // overrides both before it.
        OLink skinnedCustomStylesheet = new OLink()
        {
            @Override
            public void preRender(OrchidContext orchidContext)
            {
                this.setHref(orchidContext.getPathHandler().getSkinnedStylesheetDirPath()
                    + "/custom.css");
            }
        };
        skinnedCustomStylesheet.setRel("stylesheet");
        skinnedCustomStylesheet.setType("text/css");
        head.addLink(oc, skinnedCustomStylesheet);

        OLink normalShortcutIcon = new OLink();
        normalShortcutIcon.setHref(oc.getPathHandler().getImageDirPath() + "/favicon.ico");
        normalShortcutIcon.setRel("shortcut icon");
        head.addLink(oc, normalShortcutIcon);

        OJavaScript core = new OJavaScript();
        core.setSrc("script/dorvavia-core.js");
        head.addJavaScript(oc, core, true);

        OJavaScript customScript = new OJavaScript();
        customScript.setSrc("script/custom.js");
        head.addJavaScript(oc, customScript, true);

        // Generated from this page and placed after the core and custom scripts in the head.
        OJavaScript initDorvaviaFrameScript = new OJavaScript();
        initDorvaviaFrameScript.setScript(JSWidgetUtil.genFrameInitScript(this));
        head.addJavaScript(oc, initDorvaviaFrameScript, true);
    }

    /**
     * Uses the same suffix logic as the other pages, but reads the request by casting the context
     * to OrchidContextImpl, so any other OrchidContext implementation throws ClassCastException
     * here. The msie check comes before gecko, so a string holding both gives "-ie".
     */
    private String getUserAgent(OrchidContext oc)
    {
        HttpServletRequest req = (HttpServletRequest) ((OrchidContextImpl) oc).getRequest();
        String userAgent = req.getHeader("User-Agent").toLowerCase();

        if (userAgent.indexOf("msie") != -1) {
            return "-ie";
        }

        if (userAgent.indexOf("gecko") != -1) {
            return "-mozilla";
        }

        return "";
    }
}

/*
 * Builds the head for Dorvavia window pages: stylesheets, a favicon, and the core and custom
 * scripts, with no frame script, unlike the frame and template pages. createBody supplies a plain
 * body with the public id "body".
 */
package com.dorvavia.gui.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.impl.OBody;
import com.dorvavia.orchid.widget.impl.OHead;
import com.dorvavia.orchid.widget.impl.OLink;
import com.dorvavia.orchid.widget.impl.OWindowPage;

import javax.servlet.http.HttpServletRequest;

public abstract class ODorvaviaWindowPage
    extends OWindowPage
{
    /**
     * Holds this class's fully qualified name.
     */
    protected static String CLASS = ODorvaviaWindowPage.class.getName();

    @Override
    protected void initHead(OrchidContext oc, OHead head)
        throws OrchidException
    {
        // The href is set in preRender, so the stylesheet path comes from the render-time context
        // rather than the one passed to initHead.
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

        // Fixed at init and added after dorvavia.css, so its rules take precedence at equal
        // specificity.
        OLink customStylesheet = new OLink();
        customStylesheet.setHref(oc.getPathHandler().getStylesheetDirPath() + "/custom.css");
        customStylesheet.setRel("stylesheet");
        customStylesheet.setType("text/css");
        head.addLink(oc, customStylesheet);

        // Render-time path from the skinned directory. Being the last stylesheet, it overrides
        // dorvavia.css and the plain custom.css.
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

        // Resolved once, from the image directory known at init.
        OLink normalShortcutIcon = new OLink();
        normalShortcutIcon.setHref(oc.getPathHandler().getImageDirPath() + "/favicon.ico");
        normalShortcutIcon.setRel("shortcut icon");
        head.addLink(oc, normalShortcutIcon);

        OJavaScript core = new OJavaScript();
        core.setSrc("script/dorvavia-core.js");
        head.addJavaScript(oc, core, true);

        // Added after dorvavia-core.js, so it appears after it in the head.
        OJavaScript customScript = new OJavaScript();
        customScript.setSrc("script/custom.js");
        head.addJavaScript(oc, customScript, true);
    }

    /**
     * Lowercases the User-Agent header and maps it to "-ie" if it contains "msie", else "-mozilla"
     * if it contains "gecko", else the empty string. The msie test comes first.
     */
    private String getUserAgent(OrchidContext oc)
    {
        HttpServletRequest req = (HttpServletRequest) oc.getDevice().getRequest();
        String userAgent = req.getHeader("User-Agent").toLowerCase();

        if (userAgent.indexOf("msie") != -1) {
            return "-ie";
        }

        if (userAgent.indexOf("gecko") != -1) {
            return "-mozilla";
        }

        return "";
    }

    /**
     * Returns a fresh body with public id "body" each time it is called.
     */
    @Override
    protected OBody createBody(OrchidContext oc)
        throws OrchidException
    {
        OBody body = new OBody();
        body.setPublicId("body");
        return body;
    }
}

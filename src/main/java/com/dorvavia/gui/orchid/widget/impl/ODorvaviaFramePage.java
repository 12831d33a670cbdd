/*
 * Builds the HTML head for Dorvavia frame pages: base and custom stylesheets, a favicon, the core
 * and custom scripts, and an inline script that marks the parent window once the frame is ready.
 * Links that set their href in preRender resolve it on each render, and the others resolve it once
 * in initHead. createBody gives a plain body with the public id "body".
 */
package com.dorvavia.gui.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.impl.OBody;
import com.dorvavia.orchid.widget.impl.OFramePage;
import com.dorvavia.orchid.widget.impl.OHead;
import com.dorvavia.orchid.widget.impl.OLink;

import javax.servlet.http.HttpServletRequest;

public abstract class ODorvaviaFramePage
    extends OFramePage
{
    protected static String CLASS = OFramePage.class.getName();

    /**
     * Every head entry is created and added here, once per init. Only the preRender overrides
     * change anything later, at render time.
     */
    @Override
    protected void initHead(OrchidContext oc, OHead head)
        throws OrchidException
    {
        // The href is set in preRender rather than here, so it follows whatever stylesheet
        // directory the render-time context reports.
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

        // Unlike the links around it, this href is fixed at init time. Added after dorvavia.css so
        // that, at equal specificity, custom rules win.
        OLink customStylesheet = new OLink();
        customStylesheet.setHref(oc.getPathHandler().getStylesheetDirPath() + "/custom.css");
        customStylesheet.setRel("stylesheet");
        customStylesheet.setType("text/css");
        head.addLink(oc, customStylesheet);

        // Resolved at render time from the skinned stylesheet directory. It is added last of the
        // stylesheets, so its rules override the two before it at equal specificity.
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
        
        OJavaScript frameloadScript = new OJavaScript();
        // Once the document is ready, sets Dorvavia=1 on the parent window. Needs $ to be defined
        // by a script loaded earlier.
        frameloadScript.setScript("$(document).ready(function() {window.parent.Dorvavia=1;});");
        head.addJavaScript(oc, frameloadScript, true);
    }

    /**
     * Lowercases the User-Agent header and returns "-ie" when it contains "msie", else "-mozilla"
     * when it contains "gecko", else "". The msie test runs first, so an agent string holding both
     * words yields "-ie".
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
     * Supplies a new, empty body whose public id is "body".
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

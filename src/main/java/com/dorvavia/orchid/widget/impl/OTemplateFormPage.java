/*
 * Abstract page that builds its head, body, main form and content in a fixed order in
 * initTemplate. Subclasses supply the content through createPageContent and may override the
 * create and init hooks. Rendering cannot be changed: localRender only delegates to the
 * superclass, and setRenderer always throws.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.render.Renderer;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OWidget;

import java.io.IOException;

/**
 * A page with a head and the standard form. Meant for easy extension for quick
 * page creation.
 */
public abstract class OTemplateFormPage extends OHTMLPage {
    protected void initTemplate(OrchidContext orchidContext)
            throws OrchidException {
        OHead head = createHead(orchidContext);
        initHead(orchidContext, head);
        setHead(orchidContext, head);

        // Added as persistent; the default script has no src, so OHead files it with the inline
        // scripts.
        OJavaScript javaScript = createJavaScript(orchidContext);
        head.addJavaScript(orchidContext, javaScript, true);

        OBody body = createBody(orchidContext);
        setBody(orchidContext, body);

        // The form is attached to the body after the body is set on the page, and the content is
        // added as a child of the form.
        OForm form = createForm(orchidContext);
        body.setForm(orchidContext, form);

        OWidget contentWidget = createPageContent(orchidContext);

        // A null from createPageContent leaves the form empty.
        if (contentWidget != null) {
            form.addAndInitChild(orchidContext, contentWidget);
        }
    }

    public final void localRender(OrchidContext oc) throws IOException,
            OrchidException {
        super.localRender(oc);
    }

    public final void setRenderer(Renderer renderer) throws OrchidException {
        throw new OrchidException("Rendering can not be overridden");
    }

    protected abstract OWidget createPageContent(OrchidContext orchidContext)
            throws OrchidException;

    protected OForm createForm(OrchidContext oc) throws OrchidException {
        OForm form = new OForm();
        // "mainform" is the same name OSubmitHidden looks up in the tree.
        form.init(oc.getPathHandler().getRequestHandlerURL(), "post",
                "mainform");
        return form;
    }

    protected OHead createHead(final OrchidContext oc) throws OrchidException {
        OHead head = new OHead();

        // Written by OHead as the content of its expires meta tag.
        head.setExpiresValue("1");
        head.setPublicId("head");
        
        OLink baseStylesheet = new OLink();
        baseStylesheet.setHref(oc.getPathHandler().getStylesheetDirPath()
                + "/base.css");
        baseStylesheet.setRel("stylesheet");
        baseStylesheet.setType("text/css");
        head.addLink(oc, baseStylesheet);
        
        OJavaScript script = new OJavaScript();
        // OHead.initSelf adds this same path too; whichever is added first is kept and the other
        // is dropped, because persistent external scripts are deduplicated by src.
        script.setSrc("script/dorvavia-core.js");
        head.addJavaScript(oc, script, true);
        
        return head;
    }
    
    protected void initHead(final OrchidContext oc, OHead head) throws OrchidException {
    }

    protected OBody createBody(OrchidContext oc) throws OrchidException {
        OBody body = new OBody();
        body.setPublicId("body");
        return body;
    }

    protected OJavaScript createJavaScript(OrchidContext oc)
            throws OrchidException {
        OJavaScript javaScript = new OJavaScript();
        javaScript.setPublicId("javascript");
        return javaScript;
    }
}

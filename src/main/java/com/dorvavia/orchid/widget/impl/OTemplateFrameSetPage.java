/*
 * Sets up a page's head and frame set in a fixed order and locks its rendering. initTemplate
 * builds the head through createHead, attaches it, and adds the script from createJavaScript and a
 * keyboard-shortcuts script. Only after that does it ask the subclass for its frame set.
 * Subclasses may override createHead and createJavaScript, but rendering itself stays with the
 * superclass.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.render.Renderer;
import com.dorvavia.orchid.widget.OJavaScript;

import java.io.IOException;

/**
 * A page used to display a page complete with parameterizable frameset.
 * Implement createFrameSet() to generate a frame set.
 */
public abstract class OTemplateFrameSetPage extends OHTMLPage
{
    /** Initialize page template. Subclasses should call this method from
     * initSelf() to initialize a page.
     */
    protected void initTemplate(OrchidContext oc) throws OrchidException
    {
        OHead head = createHead(oc);
        head.setTitle("Dorvavia CM");
        setHead(oc, head);

        OJavaScript javaScript = createJavaScript(oc);
        head.addJavaScript(oc, javaScript, true);
        
        OJavaScript keyboardShortcutsControllerScript = new OJavaScript();
        keyboardShortcutsControllerScript.setSrc("script/keyboardShortcuts.js");
        head.addJavaScript(oc, keyboardShortcutsControllerScript, true);

        // The frame set is created last, so createFrameSet runs after the head and its scripts are
        // already attached.
        OFrameSet frameSet = createFrameSet(oc);
        setFrameSet(oc, frameSet);
    }
    
    public final void localRender(OrchidContext oc) throws IOException,
            OrchidException {
        super.localRender(oc);
    }

    public final void setRenderer(Renderer renderer) throws OrchidException
    {
        // Always throws, so the renderer of this page can never be swapped out.
        throw new OrchidException("Rendering can not be overridden");
    }

    protected OHead createHead(OrchidContext oc) throws OrchidException
    {
        OHead head = new OHead();
        head.setExpiresValue("1");
        head.setPublicId("head");

        OLink shortcutIcon = new OLink();
        // The favicon path is the context's image directory followed by /favicon.ico.
        shortcutIcon.setHref(
            oc.getPathHandler().getImageDirPath() + "/favicon.ico");
        shortcutIcon.setRel("shortcut icon");
        
        head.addLink(oc, shortcutIcon);
        
        return head;
    }

    /** Generate a frame set. */
    protected abstract OFrameSet createFrameSet(OrchidContext oc)
            throws OrchidException;
    
    protected OJavaScript createJavaScript(OrchidContext oc) throws OrchidException
    {
        OJavaScript res = new OJavaScript();
        res.setPublicId("javascript");
        return res;
    }
}

/*
 * Builds and renders an HTML head element with a title, an optional expires meta tag, links and
 * scripts. Each script is sorted when it is added: external if it has a src, inline if not, and
 * persistent or transient as the caller chooses. localRender writes the links, then persistent
 * external, transient external, persistent inline and transient inline scripts, each group in add
 * order. Persistent entries are written on every later render too. Transient ones are written
 * once, then discarded as children and forgotten. Each link or script that is kept is also
 * attached through addAndInitChild, so it is initialized when it is added.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OExtendedWidgetBase;
import com.dorvavia.orchid.widget.OJavaScript;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Renders the HTML head part
 * 
 * properties:
 * 
 * title - overwrites the page title
 * expiresValue - sets the expires meta-tag value
 */

public class OHead extends OExtendedWidgetBase {
   
    protected static String CLASS = OHead.class.getName();    
    
    /**
     * Null means an empty title element is written; otherwise the text is printed exactly as
     * given.
     */
    private String title;
    private String expiresValue;
    /**
     * Src paths of the persistent external scripts added so far; a false return from Set.add is
     * what drops a repeated path. The transient set is separate, so one path can be in both a
     * persistent and a transient list.
     */
    private Set<String> addedSrcScripts;
    private Set<String> addedTransientSrcScripts;    
    private List<OJavaScript> srcScripts;
    private List<OJavaScript> transientSrcScripts;
    private List<OJavaScript> inlineScripts;
    private List<OJavaScript> transientInlineScripts;
    private List<OLink> links;
            
    public OHead() {
        title = null;
        expiresValue = null;
        
        addedSrcScripts = new HashSet<String>();
        addedTransientSrcScripts = new HashSet<String>();
        srcScripts = new ArrayList<OJavaScript>();
        transientSrcScripts = new ArrayList<OJavaScript>();
        inlineScripts = new ArrayList<OJavaScript>();
        transientInlineScripts = new ArrayList<OJavaScript>();
        links = new ArrayList<OLink>();
    }
    
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);
        
        // Every head carries dorvavia-core.js. Because external scripts are deduplicated by src, a
        // later or earlier add of the same path is dropped.
        addMandatoryJavascriptDependencies(oc);
    }
    
    /**
     * List.contains decides what counts as a duplicate, so a link equal to one already held is
     * neither stored nor initialized again.
     */
    public void addLink(OrchidContext oc, OLink link) throws OrchidException {
        if (!links.contains(link)) {
            links.add(link);
            addAndInitChild(oc, link);
        }
    }

    /**
     * persistent decides whether the script outlives the next render; in either branch a null src
     * sends it to the inline list, otherwise to the external one.
     */
    public void addJavaScript(OrchidContext oc, OJavaScript javaScript, boolean persistent) throws OrchidException {

        if (persistent) {
            addPersistentScript(oc, javaScript);
            
        } else {
            addTransientScript(oc, javaScript);
        }
    }    
    
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getExpiresValue() {
        return expiresValue;
    }

    public void setExpiresValue(String expiresValue) {
        this.expiresValue = expiresValue;
    }

    /**
     * Renders the head.
     */
    public void localRender(OrchidContext orchidContext)
        throws IOException, OrchidException {

        // The browser runs scripts in the order they appear, and external files are written before
        // inline scripts, so inline code can use what those files define.
        Device device = orchidContext.getDevice();
        
        device.println("<head>");

        /* Makes IE use its most recent document mode. */
        device.println("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">");
        
        if (title != null) {
            device.println("<title>" + title + "</title>");
        } else {
            device.println("<title></title>");
        }

        // Written only when set; OTemplateFormPage sets it to "1".
        if (expiresValue != null) {
            device.println("<meta http-equiv='expires' content='" + expiresValue
                           + "' />");
        }
        
        Iterator linkIterator = links.iterator();
        while (linkIterator.hasNext()) {
            OLink link = (OLink) linkIterator.next();
            link.render(orchidContext);
        }
        
        Iterator srcScriptIterator = srcScripts.iterator();
        while (srcScriptIterator.hasNext()) {
            OJavaScript script = (OJavaScript) srcScriptIterator.next();
            script.render(orchidContext);
        }

        // Each transient script is discarded as a child right after it is written, so it is not
        // kept as a child into the next render.
        Iterator transientSrcScriptIterator = transientSrcScripts.iterator();
        while (transientSrcScriptIterator.hasNext()) {
            OJavaScript script = (OJavaScript) transientSrcScriptIterator.next();
            script.render(orchidContext);
            discardChild(script);
        }
        
        // Emptying both the list and its src set lets the same transient path be added again
        // before the next render instead of being rejected as a duplicate.
        transientSrcScripts.clear();
        addedTransientSrcScripts.clear();

        for (OJavaScript javaScript : inlineScripts) {
            javaScript.render(orchidContext);
        }
                
        for (OJavaScript javaScript : transientInlineScripts) {
            javaScript.render(orchidContext);
            discardChild(javaScript);
        }
        
        transientInlineScripts.clear();
                
        device.println("</head>");
    }

    /**
     * Add JavaScript that is always needed by the client libraries.
     * 
     * @throws OrchidException 
     */
    private void addMandatoryJavascriptDependencies(OrchidContext oc) throws OrchidException {
        addPersistentExternalScript(oc, externalJavaScript("script/dorvavia-core.js"));
    }

    private OJavaScript externalJavaScript(String scriptPath) {
        OJavaScript script = new OJavaScript();                
        script.setSrc(scriptPath);
        return script;
    }

    private void addPersistentScript(OrchidContext oc, OJavaScript javaScript) throws OrchidException {
        if ( javaScript.getSrc( ) == null ) {
            addPersistentInlineScript(oc, javaScript);
        } else {
            addPersistentExternalScript(oc, javaScript);
        }                
    }
    
    private void addTransientScript(OrchidContext oc, OJavaScript javaScript) throws OrchidException {
        if ( javaScript.getSrc( ) == null ) {
            addTransientInlineScript(oc, javaScript);
        } else {
            addTransientExternalScript(oc, javaScript);
        }
    }
    
    /**
     * Set.add returns true only for a new src, so this one call both checks and records the path,
     * and keeps the list and the set in step.
     */
    private void addPersistentExternalScript(OrchidContext oc, OJavaScript javaScript) throws OrchidException {
        if (addedSrcScripts.add(javaScript.getSrc())) {
            srcScripts.add(javaScript);
            addAndInitChild(oc, javaScript);
        }
    }
    
    /**
     * Inline scripts are not deduplicated: adding the same script twice writes it twice.
     */
    private void addPersistentInlineScript(OrchidContext oc, OJavaScript javaScript) throws OrchidException {
        inlineScripts.add(javaScript);
        addAndInitChild(oc, javaScript);
    }
    
    /**
     * Same rule as the persistent variant, but checked against the transient set, which
     * localRender empties after each render.
     */
    private void addTransientExternalScript(OrchidContext oc, OJavaScript javaScript) throws OrchidException {
        if (addedTransientSrcScripts.add(javaScript.getSrc())) {
            transientSrcScripts.add(javaScript);
            addAndInitChild(oc, javaScript);
        }
    }
    
    private void addTransientInlineScript(OrchidContext oc, OJavaScript javaScript) throws OrchidException {
        transientInlineScripts.add(javaScript);
        addAndInitChild(oc, javaScript);        
    }
}

package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.impl.AjaxDevice;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Inserts javascript code into the html page.
 * This component can either be instansiated with the function 
 * that should be added to the page, or it can contain the 
 * source to a javascript file.
 */
@PublicApi
public class OJavaScript extends OExtendedWidgetBase {
    private static final long serialVersionUID = -7211507246413331324L;

    protected static String CLASS = OJavaScript.class.getName();

    /** The contents of the script */
    private String script = null;

    /** A set of javascript functions, which will be declared in the page when realized */
    private TreeMap scriptFunctions;

    private String src;
    
    /** This list is used during init, so that the javascript function widgets can be initialized before being rendered. */
    private ArrayList addedFunctions;

    private String runOnceScript = null;

    private boolean isDeferred = false;
    
    /** If this is set to true the script will be added inside a jQuery(document).ready(...) call */
    private boolean documentReady;
    
    /**
     * Default constructor. In most cases, creating an
     * empty OJavaScript is not useful unless using for functions.
     * If you want to add javascript code to the page, use this as:
     * <code>OJavaScript js = new OJavaScript();<br>
     * js.setScript("var i = 0;");</code>
     */
    public OJavaScript() {
        addedFunctions = new ArrayList();
        documentReady = false;
    }

    /**
     * Returns the source of the javascript.
     */
    public String getScript() {
        return script;
    }

    /**
     * Sets the source code of the javascript.
     */
    public void setScript(String script) {
        this.script = script;
    }

    /**
     * Adds a row of javascript code to the script being displayed.
     */
    public void addScript(String script) {
        if (script == null)
            return;
        else if (this.script == null)
            this.script = script;
        else
            this.script += "\n" + script;
    }

    /**
     * Returns the source of the javascript object.
     */
    public String getRunOnceScript() {
        return runOnceScript;
    }

    /**
     * Sets the source code of the javascript object.
     */
    public void setRunOnceScript(String script) {
        runOnceScript = script;
    }

    /**
     * Adds a row of javascript code to the script being displayed.
     */
    public void addRunOnceScript(String script) {
        if (script == null)
            return;
        else if (runOnceScript == null)
            runOnceScript = script;
        else
            runOnceScript += "\n" + script;
    }

    /**
     * Sets the source to a javascript file.
     */
    public void setSrc(String src) {
        this.src = src;
    }

    /**
     * Returns the source for the javascript file.
     */
    public String getSrc() {
        return src;
    }

    /**
     * Adds a new javascript function to the set of functions in this component.
     */
    public void addFunction(OJavaScriptFunction function) {
        if (scriptFunctions == null)
            scriptFunctions = new TreeMap();

        if (function != null && !scriptFunctions.containsKey(function.getFunctionName())) {
            scriptFunctions.put(function.getFunctionName(), function);
            addedFunctions.add(function);
        
            addChild(function);
        }
    }

    public void setIsDeferred(boolean isDeferred) {
        this.isDeferred = isDeferred;
    }

    public boolean getIsDeferred() {
        return this.isDeferred;
    }

    @Override
    public void updateSelf(OrchidContext oc) throws OrchidException {
        // Handle init of added function widgets.
        for (int i = 0; i < addedFunctions.size(); i++) {
            OJavaScriptFunction f = (OJavaScriptFunction) addedFunctions.get(i);
            f.init(oc);
        }
        addedFunctions.clear();
    }

    /**
     * Renders the javascript content into the page.
     */
    @Override
    public void localRender(OrchidContext orchidContext) throws IOException, OrchidException {
        Device device = orchidContext.getDevice();

        device.print("<script type='text/javascript'");
        if (isDeferred && !(device instanceof AjaxDevice))
            device.print(" defer='defer'");
        if (this.src != null) {
            // Create a link to the specific javascript file instead.
            device.println(" src='" + src + "'></script>");
            return;
        } else {
            device.println(">");
            device.println("<!--");

            // First render the runOnceScript. This is useful for functions that
            // are used by init scripts.
            if (runOnceScript != null) {
                device.println(runOnceScript);
                runOnceScript = null;
            }

            if (documentReady) {
                device.println("jQuery(document).ready(function() {");
            }
            
            if (script != null)
                device.println(script);

            if (documentReady) {
                device.println("});");
            }
            
            // Then render functions.
            if (scriptFunctions != null) {
                Iterator iter = scriptFunctions.keySet().iterator();
                OJavaScriptFunction jsFunction;
                while (iter.hasNext()) {
                    jsFunction = (OJavaScriptFunction) scriptFunctions.get(iter.next());
                    if (jsFunction != null)
                        jsFunction.render(orchidContext);
                }
            }

            device.println("//-->");
            device.println("</script>");
        }
    }

    /**
     * Sets whether or not the script should be wrapped in a <code>jQuery(document).ready(function() { ... });</code> call.
     *
     * @param documentReady if this is true then the script will be wrapped, if false it won't.
     */
    public void setIsRunWhenDocumentReady(boolean documentReady) {
        this.documentReady = documentReady;
    }
}

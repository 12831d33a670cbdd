/*
 * Generates one javascript trigger call for each collected element id and places them in a child
 * script widget. Ids come from the constructors and the add methods. initSelf must run first: it
 * creates the script widget and fixes the post element argument. updateSelf then builds every call
 * from the function name set by a subclass, the post element, an optional lifecycle hook and an
 * optional controller function. A post source set after initSelf has no effect.
 */
package com.dorvavia.orchid.ajax;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.trigger.JsEventTriggerType;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.orchid.widget.impl.OForm;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.HashSet;
import java.util.Iterator;

/**
 * An OAjaxTrigger renders a javascript call, run when the document is ready,
 * that binds the configured js event trigger to each trigger element. The
 * element to post can be set with {@link #setFormPostSource(String)} or
 * {@link #setFormPostSource(OWidget)}. Trigger elements are given either as
 * javascript element ids or as {@link OWidget}s.
 */
@PublicApi
public abstract class OAjaxTrigger extends OWidgetBase
{
    private String postElementId;
    /**
     * Because this is a set, an id added twice still yields only one call; HashSet gives the calls
     * no fixed order.
     */
    private HashSet triggerElementIds;
    private AjaxEventLifecycleHookFactory lifecycleHookFactory;
    private AjaxEventTriggerControllerFactory triggerControllerFactory;
    private OJavaScript triggerScript;
    private String jsEventTriggerName;
    private String postElementIdParameter;
    private String script;
    
    public OAjaxTrigger(OWidget triggerWidget) throws OrchidException
    {
        triggerElementIds = new HashSet();
        addTriggerWidget(triggerWidget);
    }
    
    public OAjaxTrigger(String triggerElementId) throws OrchidException
    {
        this.triggerElementIds = new HashSet();
        addTriggerElementId(triggerElementId);
    }
    
    public OAjaxTrigger()
    {
        this.triggerElementIds = new HashSet();
    }

    public void addTriggerElementId(String triggerElementId)
    {
        triggerElementIds.add(triggerElementId);
    }
    
    public void addTriggerWidget(OWidget triggerWidget) throws OrchidException
    {
        // Forms are addressed by their public id rather than their compound id.
        if (triggerWidget instanceof OForm) {
            triggerElementIds.add(((OForm)triggerWidget).getPublicId());
        } else {
            triggerElementIds.add(triggerWidget.getCompoundId());
        }
    }
    
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        triggerScript = new OJavaScript();
        triggerScript.setIsRunWhenDocumentReady(true);
        addAndInitChild(oc, triggerScript);
        // With no post source the literal null is passed; otherwise the id is wrapped in double
        // quotes.
        postElementIdParameter = postElementId == null ? "null" : "\"" + postElementId + "\"";
    }
    
    public void updateSelf(OrchidContext oc) throws OrchidException
    {
        // The script is rebuilt from scratch on each update, so calls do not pile up across
        // updates.
        script = "";
        Iterator iter = triggerElementIds.iterator();
        String lifecycleHook;
        if (lifecycleHookFactory != null) {
            // The hook is created once per update and shared by every generated call.
            lifecycleHook = ", " + lifecycleHookFactory.createLifecycleHook();
        } else {
            // A missing hook still takes an argument slot as null, while a missing controller adds
            // no argument at all.
            lifecycleHook = ", null";
        }
        
        String triggerControllerFunction;
        if (triggerControllerFactory != null) {
            triggerControllerFunction = ", " + triggerControllerFactory.getCheckTriggerFunction();
        } else {
            triggerControllerFunction = "";
        }
        
        while (iter.hasNext()) {
            String triggerElementId = (String)iter.next();
            script += createTriggerCall(lifecycleHook, triggerControllerFunction,
                    triggerElementId, postElementIdParameter);
        }
        // triggerScript is created in initSelf, so this fails if updateSelf runs before initSelf.
        triggerScript.setScript(script);
    }
    
    private String createTriggerCall(String lifecycleHook, String triggerControllerFunction,
            String triggerElementId, String postElementIdParameter)
    {
        // Example with function name T, id w1, no post source and no factories: T("w1",null, null,
        // null, null); . A controller function f would add ", f" before the closing parenthesis.
        return getJsEventTriggerName() +
                "(\"" + triggerElementId + "\","+
                "null, " +
                postElementIdParameter + ", " +
                "null" + 
                lifecycleHook + triggerControllerFunction + "); ";
        
    }
    
    public void setFormPostSource(OWidget widget) throws OrchidException
    {
        // The post source becomes the placeholder element id that AjaxUtil derives, not the
        // widget's own id.
        postElementId = AjaxUtil.getPlaceHolderId(widget);
    }
    
    /**
     * Specify the form that should be posted, using its id in javascript.
     */
    public void setFormPostSource(String postElementId)
    {
        this.postElementId = postElementId;
    }
   
    /**
     * Stays null until a subclass sets it, and a null name is inserted into the script as the text
     * null.
     */
    public String getJsEventTriggerName() 
    {
        return jsEventTriggerName;
    }

    public AjaxEventLifecycleHookFactory getLifecycleHookFactory()
    {
        return lifecycleHookFactory;
    }

    public void setLifecycleHookFactory(
            AjaxEventLifecycleHookFactory lifecycleHookFactory)
    {
        this.lifecycleHookFactory = lifecycleHookFactory;
    }

    protected void setJsEventTriggerName(String jsEventTriggerName) 
    {
        this.jsEventTriggerName = jsEventTriggerName;
    }

    protected void setJsEventTriggerType(JsEventTriggerType jsEventTriggerName) 
    {
        // The enum's toString text is used as the function name.
        this.jsEventTriggerName = jsEventTriggerName.toString();
    }

    public void setTriggerControllerFactory(
            AjaxEventTriggerControllerFactory triggerControllerFactory)
    {
        this.triggerControllerFactory = triggerControllerFactory;
    }
}

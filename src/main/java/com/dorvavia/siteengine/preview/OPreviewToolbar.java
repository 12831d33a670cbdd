/*
 * Renders a commit button for the interactive preview and connects its click to a server-side
 * commit. On the client, a check script fires the click only when the preview reports changes,
 * attaching them as the click's event data. On the server, a listener reads that data as a
 * PreviewStateBean, commits it through an InteractivePreviewModelManager and answers with a
 * postCommit callback carrying the result arguments. initSelf must run before localRender, since
 * it creates the button, trigger and script that rendering uses. A lifecycle hook routes request
 * exceptions to the toolbar's handler.
 */
package com.dorvavia.siteengine.preview;

import com.dorvavia.cm.app.widget.OLayoutWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.model.manager.ModelManager;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.AjaxEventLifecycleHookFactory;
import com.dorvavia.orchid.ajax.AjaxEventTriggerControllerFactory;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.ajax.event.ClickEvent;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.ajax.trigger.JsEventTriggerType;
import com.dorvavia.orchid.ajax.trigger.OAjaxTriggerOnEvent;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OJavaScriptFunction;
import com.dorvavia.orchid.widget.impl.JavaScriptFunctionList;
import com.dorvavia.orchid.widget.impl.OBody;
import com.dorvavia.siteengine.dispatcher.SiteEngineApplication;
import com.dorvavia.siteengine.dispatcher.SiteEngineApplicationImpl;

import java.io.IOException;

import javax.servlet.ServletContext;

public class OPreviewToolbar extends OLayoutWidget
{
    private static final AjaxEventTriggerControllerFactory TRIGGER_CONTROLLER_FACTORY = new AjaxEventTriggerControllerFactory() {

        // Attaches the pending changes as clickEvent.eventData by evaluating the JSON from
        // getChangesAsJson, and returns true only when hasChanges() is true; with no changes it
        // returns false and attaches nothing.
        private static final String TRIGGER_CONTROLLER_SCRIPT =
                "function(e, widgetId, clickEvent) {" +
                "if (DorvaviaPreview.preview.hasChanges()) {" +
                "eval ('clickEvent.eventData = ' + DorvaviaPreview.preview.getChangesAsJson());" +
                "return true;" +
                "}" +
                "return false;" +
                "}";

        @Override
        public String getCheckTriggerFunction()
        {
            return TRIGGER_CONTROLLER_SCRIPT;
        }
    };

    private static final AjaxEventLifecycleHookFactory LIFECYCLE_HOOK_FACTORY = new AjaxEventLifecycleHookFactory() {

        // Returns false when an exception is passed in, after handing it to the toolbar's handler,
        // and true otherwise.
        private static final String LIFECYCLE_HOOK_SCRIPT =
            "new GenericLifecycleHook(null, function(ex) {" +
                "if (ex) {" +
                    "DorvaviaPreview.preview.toolbar.handleJSONRpcException(ex);" +
                    "return false;" +
                "}" +
                "return true;" +
                "})";

        @Override
        public String createLifecycleHook()
        {
            return LIFECYCLE_HOOK_SCRIPT;
        }
    };

    private OButton commit;
    private OAjaxTrigger ajaxTriggerOnClick;
    private InteractivePreviewModelManager previewModelManager;
    private OJavaScript onLoadedScript;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        initOnloadScript(oc);
        initCommitButtonAndClickListners(oc);
        initDorvaviaJs();
    }

    /**
     * Adds an initDorvavia function to the body's onload functions. When DorvaviaPreview is set,
     * it makes sure a global Dorvavia exists, using an empty function if there is none, and gives
     * it a top() that returns the object it is called on.
     */
    private void initDorvaviaJs() {
        OBody body = (OBody) getTree().getWidget("body");
        JavaScriptFunctionList onLoadFunctions = body.getOnLoadFunctions();
        OJavaScriptFunction function = new OJavaScriptFunction();
        function.setFunction("initDorvavia",
                             "function initDorvavia() {" +
                             "if(DorvaviaPreview) { " +
                             "Dorvavia = window.Dorvavia || function() {};" +
                             "Dorvavia.top = function() {return this;};" +
                             "}" +
                             "}");
        onLoadFunctions.addFunction(function, true);
    }

    private void initOnloadScript(OrchidContext oc) throws OrchidException {
        onLoadedScript = new OJavaScript();
        // Deferred script. It sets the global DorvaviaPreview from the parent frame, which the
        // trigger and hook scripts rely on, and notifies the toolbar only while it is not yet
        // ready.
        onLoadedScript.setIsDeferred(true);
        addAndInitChild(oc, onLoadedScript);
        String onLoadedJsScript =
            "DorvaviaPreview = parent.Dorvavia;" +
            "if(DorvaviaPreview && !DorvaviaPreview.preview.toolbar.isReady) { DorvaviaPreview.preview.toolbar.isLoaded()};";
        onLoadedScript.setScript(onLoadedJsScript);
    }

    private void initCommitButtonAndClickListners(OrchidContext oc)
        throws OrchidException
    {
        commit = new OButton();
        addAndInitChild(oc, commit);
        final PolicyCMServer cmServer;
        try {
            // If the CM server cannot be reached, initialisation stops with an OrchidException
            // before the click listener is registered.
            cmServer = getPolicy().getCMServer();
        } catch (CMException e1) {
            throw new OrchidException("Unable to get CM server", e1);
        }
        ServletContext servletContext = oc.getDevice().getServletContext();
        SiteEngineApplication siteEngineApplication = SiteEngineApplicationImpl
                .getSiteEngineApplication(servletContext);
        // The site engine's model domain is cast to ModelManager; the manager built here serves
        // every click on this toolbar.
        previewModelManager = new InteractivePreviewModelManager(
                cmServer, (ModelManager) siteEngineApplication.getModelDomain());
        StandardAjaxEventListener commitEventListener = new StandardAjaxEventListener() {
             @Override
             public JSCallback processEvent(OrchidContext oc, AjaxEvent e)
                     throws OrchidException {
                 ClickEvent event = (ClickEvent) e;
                 PreviewStateBean previewState =
                     (PreviewStateBean) event.getEventData();
                 InteractivePreviewCommitResult result =
                     OPreviewToolbar.this.commitChanges(previewState);

                 // The six result arguments go to postCommit in the order set by
                 // getAsJSCallbackArguments; the cmServer captured during initialisation resolves
                 // the content names in those maps.
                 return new JSCallback("DorvaviaPreview.preview.postCommit",
                                       result.getAsJSCallbackArguments(cmServer));
             }

             @Override
             public boolean triggeredBy(OrchidContext oc, AjaxEvent e)
             {
                 // Only click events reach processEvent, which relies on this for its ClickEvent
                 // cast.
                 return e instanceof ClickEvent;
             }
         };
        getTree().registerAjaxEventListener(commit, commitEventListener);
        ajaxTriggerOnClick =
                new OAjaxTriggerOnEvent(commit, JsEventTriggerType.CLICK);
         // The check script and lifecycle hook come from the static factories, so every toolbar
         // instance uses the same scripts.
         ajaxTriggerOnClick.setTriggerControllerFactory(TRIGGER_CONTROLLER_FACTORY);
         ajaxTriggerOnClick.setLifecycleHookFactory(LIFECYCLE_HOOK_FACTORY);
         addAndInitChild(oc, ajaxTriggerOnClick);
    }

    /**
     * Subclasses may override this; the listener calls it through OPreviewToolbar.this, so an
     * override changes what each click commits.
     */
    protected InteractivePreviewCommitResult commitChanges(
        PreviewStateBean previewStateBean)
    {
        return previewModelManager.commit(previewStateBean);
    }

    @Override
    public void localRender(OrchidContext oc)
        throws IOException, OrchidException
    {
        // A hidden toolbar renders nothing, including its onload script.
        if (isHidden()) {
            return;
        }
        commit.render(oc);
        ajaxTriggerOnClick.render(oc);
        onLoadedScript.render(oc);
    }

    @Override
    public boolean isAjaxTopWidget() {
        return true;
    }
}

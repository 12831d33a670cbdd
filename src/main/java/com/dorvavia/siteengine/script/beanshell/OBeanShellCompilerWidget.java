/*
 * Adds a Compile button and a status line to a policy editor field. Clicking the button runs the
 * BeanShell source of a sibling policy through an interpreter and shows the outcome. During init
 * the widget finds the source policy through the "relativeSourcePolicyPath" parameter and builds
 * its children. It then ties an Ajax click trigger to the button, with a listener that updates the
 * status text and re-renders this widget. Rendering writes the button, a line break, the status
 * and then the trigger.
 */
package com.dorvavia.siteengine.script.beanshell;

import bsh.EvalError;
import bsh.Interpreter;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.app.widget.OComplexFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.ajax.event.ClickEvent;
import com.dorvavia.orchid.ajax.lifecyclehook.StandardAjaxBusyIndicator;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.ajax.trigger.JsEventTriggerType;
import com.dorvavia.orchid.ajax.trigger.OAjaxTriggerOnEvent;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.orchid.widget.OTextOutput;
import com.dorvavia.siteengine.util.LocalPolicyUtil;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a compiler component that verifies that the contents of a BeanShell
 * policy can be evaluated as Java code.  
 */
public class OBeanShellCompilerWidget extends OComplexFieldPolicyWidget implements Viewer, Editor
{
    private final static Logger LOG = LogUtil.getLog();

    private OButton compileButton;
    private OTextOutput compileStatus;
    private OAjaxTrigger triggerOnClick;
    /**
     * Filled once in initSelf and read again on every click, so the text evaluated is the policy's
     * value at click time.
     */
    private SingleValued beanShellSourcePolicy;


    @Override
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        super.initSelf(oc);

        // Lookup failures are logged and initialisation goes on, so the button and status are
        // still built.
        Policy policy = getPolicy();

        try {

            // The path parameter is resolved against the top policy, so the source can sit
            // anywhere below the same top-level content.
            Policy topPolicy = PolicyUtil.getTopPolicy(policy);

            String relativeSourcePolicyPath = PolicyUtil.getParameter("relativeSourcePolicyPath", policy);

            beanShellSourcePolicy =
                (SingleValued)LocalPolicyUtil.getLocalPolicy(topPolicy, policy, relativeSourcePolicyPath);

        } catch (CMException e) {
            logger.log(Level.WARNING, "Unable to get source policy.");
        }

        compileButton = new OButton();
        compileButton.setTitle(LocaleUtil.format("cm.action.Compile", oc.getMessageBundle()));
        // Title and label use the same message key.
        compileButton.setLabel(LocaleUtil.format("cm.action.Compile", oc.getMessageBundle()));

        addChild(compileButton);

        // This must run after compileButton exists, because the trigger and the listener are both
        // bound to it. The listener reads compileStatus only when a click arrives, which is why
        // the status can be created afterwards.
        setupOnClickCompileEvent(oc);

        compileStatus = new OTextOutput();
        // Before any click the status shows the localized "cm.action.Verify" text.
        compileStatus.setText(LocaleUtil.format("cm.action.Verify",
                                                oc.getMessageBundle()));
        addChild(compileStatus);
    }

    private void setupOnClickCompileEvent(OrchidContext oc)
        throws OrchidException
    {
        /* We want to set up an ajax event when the user presses the 
         * Compile button like this. 
         */

        StandardAjaxEventListener onClickListener = new StandardAjaxEventListener() {

            public boolean triggeredBy(OrchidContext oc, AjaxEvent e)
            {
                // Only click events reach processEvent; other Ajax events on the button are
                // ignored.
                return e instanceof ClickEvent;
            }

            public JSCallback processEvent(OrchidContext oc, AjaxEvent event)
                throws OrchidException
            {
                String evalResult = null;
                try {
                    evalResult = evaluateBeanshell(beanShellSourcePolicy.getValue());
                    // evaluateBeanshell returns an empty string when no EvalError occurs, so a
                    // blank result is shown as "OK".
                    if (evalResult == null || evalResult.trim().length() <= 0) {
                        evalResult = "OK";
                    }
                } catch (CMException e) {
                    // If the source value cannot be read, the status shows a localized failure
                    // message and the evaluation is skipped.
                    evalResult = LocaleUtil.format("cm.widget.BeanShellCompiler.SourceFailure",
                                                   oc.getMessageBundle());
                    logger.log(Level.WARNING, "Fail getting beanshell source", e);
                }

                // The status text is changed on the server side; the new text reaches the page
                // because this widget is registered for re-rendering.
                compileStatus.setText(evalResult);

                // No JavaScript callback is sent back, so the re-render is the only visible
                // response.
                return null;
            }

        };

        // After each handled click the whole compiler widget is re-rendered, which includes the
        // updated status.
        onClickListener.addRenderWidget(this);
        triggerOnClick = new OAjaxTriggerOnEvent(compileButton, JsEventTriggerType.CLICK);

        // A standard busy indicator is shown while the Ajax request is in flight.
        triggerOnClick.setLifecycleHookFactory(StandardAjaxBusyIndicator.getInstance());

        if (getContentSession().getMode() == 2) { // in this mode the widget tree must be decoded on post
            onClickListener.addDecodeWidget(getTree().getRoot());
            // In that mode the trigger submits the form named "mainform" along with the event.
            triggerOnClick.setFormPostSource("mainform");
        }

        // The trigger is added and initialised as a child before the listener is registered on the
        // button it observes.
        addAndInitChild(oc, triggerOnClick);

        getTree().registerAjaxEventListener(compileButton, onClickListener);

    }


    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException
    {
        super.localRender(oc);

        // Children are drawn by hand in a fixed order, with the trigger last.
        compileButton.render(oc);

        Device out = oc.getDevice();
        out.println("<br>");

        compileStatus.render(oc);

        triggerOnClick.render(oc);

    }


    /**
     * Runs the code in a new Interpreter each time, which executes the script rather than only
     * parsing it. It returns "" on success or the EvalError text on failure. For example, a syntax
     * error returns that error's toString as the status.
     */
    private String evaluateBeanshell(String code)
    {
        Interpreter bsh = new Interpreter();
        String result = "";

        try{
            bsh.eval(code);
        }
        catch(EvalError err){
            result = err.toString();
        }

        return result;
    }


    @Override
    public boolean isAjaxTopWidget() {
        // Marks this widget as the top of its own Ajax re-render.
        return true;
    }

}

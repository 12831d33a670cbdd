/*
 * Lets the user type a content id string and open that content through an Ajax round trip.
 * initSelf creates the text input and View button, plus an Ajax trigger that posts the input when
 * the button is clicked. It also registers a click listener on the tree and adds a JavaScript
 * function to the tree's "javascript" widget. localRender makes Enter in the input click the
 * button, so both routes reach the same listener. The listener answers with a JavaScript callback
 * that evaluates encoded view event data, or with null when the input is empty.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.app.impl.state.ActionNames;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.ajax.event.ClickEvent;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.ajax.trigger.JsEventTriggerType;
import com.dorvavia.orchid.ajax.trigger.OAjaxTriggerOnEvent;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.impl.EventDataCodec;
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OJavaScriptFunction;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;

/**
 * Widget that lets the user enter a content id string and view that content
 * by clicking a button or pressing enter.
 */
public class OContentIdStringNavigator extends OWidgetBase
{
    /**
     * Returning true marks this widget as a top widget for Ajax handling.
     */
    @Override
    public boolean isAjaxTopWidget ()
    {
        return true;
    }

    private OTextInput idInput;
    private OButton viewButton;
    private OAjaxTrigger onClickTrigger;

	public void initSelf(OrchidContext oc) throws OrchidException
    {
        idInput = new OTextInput();
        addAndInitChild (oc, idInput);
        
        viewButton = new OButton ();
        viewButton.setLabel(LocaleUtil.format(ActionNames.getBundleKey ("view"), oc.getMessageBundle ()));
        addAndInitChild (oc, viewButton);
        // Clicking the button fires this trigger, which posts the input's form value along with
        // the event.
        onClickTrigger = new OAjaxTriggerOnEvent (viewButton, JsEventTriggerType.CLICK);
        onClickTrigger.setFormPostSource (idInput);
        addAndInitChild (oc, onClickTrigger);
        
        StandardAjaxEventListener onclickListener = createOnClickListener ();
        // Registering the input for decoding lets the listener read the posted text through
        // idInput.getText().
        onclickListener.addDecodeWidget(idInput);
        getTree().registerAjaxEventListener(viewButton, onclickListener);
        
        // Needs a widget with the id "javascript" in the tree, since the function is added there.
        addJavaScriptDependency ();
    }

	public void localRender(OrchidContext oc) throws IOException,
		OrchidException
	{
		// Returning false after the scripted click stops the browser's default handling of Enter.
		String handleEnterJS =
			"if (isEnter(event)) { " +
			viewButton.getJSElementId() + ".click(); " +
			"return false;}";

		idInput.setOnKeyPress(handleEnterJS);
        idInput.render (oc);
        viewButton.render (oc);
        onClickTrigger.render (oc);
    }

    /**
     * Parsing is left to ContentIdFactory; the click listener catches IllegalArgumentException
     * around the same call for unparsable text.
     */
    public ContentId getContentId()
    {
        return ContentIdFactory.createContentId (idInput.getText());
    }

    public void setContentId (ContentId id)
    {
    	idInput.setText (id.getContentIdString());
    }

    public String getJSValue()
        throws OrchidException
    {
        return "createVersionedContentIdString(" +
            idInput.getJSElementId() + ".value)";
    }

    /**
     * Encodes view event data once at init and registers the resulting function, under its
     * generated name, with the tree's JavaScript widget.
     */
    private void addJavaScriptDependency()
    {
        EventData eventData = EventDataUtil.createContentEventData("view");
        EventDataCodec.EncodeResult result = EventDataCodec.encodeJS(eventData);
        OJavaScriptFunction jsFunction = new OJavaScriptFunction ();
        jsFunction.setFunction(result.getFunctionName(), result.getJSS());
        OJavaScript javaScript = ((OJavaScript)getTree().getWidget ("javascript"));
        javaScript.addFunction(jsFunction);
    }

    private StandardAjaxEventListener createOnClickListener ()
    {
        StandardAjaxEventListener onclickListener = new StandardAjaxEventListener()
        {
            public JSCallback processEvent(OrchidContext oc, AjaxEvent event)
                throws OrchidException
            {
                // Empty input returns null instead of a callback.
                String idInputValue = idInput.getText ();
                if (StringUtil.isEmpty (idInputValue))
                {
                    return null;
                }
                EventData eventData = EventDataUtil.createContentEventData("view");
                // The content id is given as an expression to be evaluated in the browser from the
                // input's JavaScript value.
                EventDataUtil.setEvalContentIdString (eventData, idInput.getJSValue ());
                try
                {
                    // The parse here only supplies the significant version; with an unparsable id
                    // the event is still encoded and sent, just without it.
                    ContentId contentId = ContentIdFactory.createContentId (idInputValue);
                    EventDataUtil.setSignificantVersion (eventData, contentId);
                }
                catch (IllegalArgumentException excepetion)
                {
                    // unparsable id: leave the significant version unset
                }
                EventDataCodec.EncodeResult result = EventDataCodec.encodeJS(eventData);
                // The encoded event is returned for the browser to run through eval.
                return new JSCallback("eval", result.getJSC());
            }

            // This listener handles click events only.
            public boolean triggeredBy(OrchidContext oc, AjaxEvent event)
            {
                return event instanceof ClickEvent;
            }
            
        };
        return onclickListener;
    }
}

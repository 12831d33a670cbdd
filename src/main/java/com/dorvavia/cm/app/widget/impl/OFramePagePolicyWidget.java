/*
 * Builds the top-level page for policy editing: a head with stylesheets and scripts, a body, and a
 * form that hosts every child policy widget. initSelf assembles this tree and wires in a system
 * message announcer and an optional message area. It registers the page with the top window unless
 * the policy sets singleWindow. It also adds a frame event listener that copies event values into
 * the content session, and a flow event listener that turns frame events into client-side
 * JavaScript. preRender sets a system message when the CM server reports a lost connection.
 * localRender moves onload and onsubmit functions into the head, writes the XHTML document, and
 * then clears those lists.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.orchid.widget.impl.OActionPreparator;
import com.dorvavia.cm.app.widget.OComplexPolicyWidget;
import com.dorvavia.cm.app.widget.OPolicyWidget;
import com.dorvavia.cm.client.impl.server2client.CacheControl;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.gui.orchid.widget.impl.OMessageArea;
import com.dorvavia.gui.orchid.widget.impl.OSystemMessageAnnouncer;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.FlowEventListener;
import com.dorvavia.orchid.event.FlowEventTrigger;
import com.dorvavia.orchid.event.FrameEvent;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.event.impl.EventDataCodec;
import com.dorvavia.orchid.event.impl.FlowEventTriggerDelegate;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.render.Renderer;
import com.dorvavia.orchid.util.MessageUtil;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OJavaScriptFunction;
import com.dorvavia.orchid.widget.impl.JavaScriptFunctionList;
import com.dorvavia.orchid.widget.impl.OBody;
import com.dorvavia.orchid.widget.impl.OForm;
import com.dorvavia.orchid.widget.impl.OHead;
import com.dorvavia.orchid.widget.impl.OLink;
import com.dorvavia.orchid.widget.impl.OrchidTreeImpl;
import com.dorvavia.pear.CMApplication;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * All widgets that are associated with manipulating a policy should be children
 * of this page. It encloses the Orchid body and a form.
 *
 * It is also possible to add some extra elements to the html head.
 */
public class OFramePagePolicyWidget extends OComplexPolicyWidget implements Editor, Viewer, FlowEventTrigger {
	private static final long serialVersionUID = -6667724016557113166L;

	private OHead head;
	private OBody body;
	private OForm form;

	private JavaScriptFunctionList onLoadFunctions = new JavaScriptFunctionList();
	private JavaScriptFunctionList onSubmitFunctions = new JavaScriptFunctionList();

    /**
     * A delegate that maintains the list of flow event listeners.
     */
	private FlowEventTriggerDelegate flowEventTriggerDelegate =
			new FlowEventTriggerDelegate(this);

	/**
	 * Set by createHead, which initSelf runs first. localRender renders it after the body, so it
	 * runs completeSeleniumPageLoadDelay once the document is ready.
	 */
	private OJavaScript pageLoadUpdater;

	/**
	 * Initialize the widget by creating a head, body and form. Override
	 * createHead, createBody and createForm if you need a specialized version
	 * of these sections of the page.
	 *
	 * Some infrastructure, supporting CM features, is also initialized.
	 */
	@Override
	public void initSelf(OrchidContext oc) throws OrchidException {
		// The head is created and added first because the javascript section and the frame
		// registration scripts below are attached to it.
		head = createHead(oc);
		addAndInitChild(oc, head);

		// Add the javascript section
		OJavaScript javaScript = createJavaScript(oc);
		// The default section carries the public id "javascript", the same name the flow event
		// listener below looks up with getTree().getWidget. An override of createJavaScript must
		// keep that id.
		head.addJavaScript(oc, javaScript, true);

		body = createBody(oc);
		addAndInitChild(oc, body);

		// The frame init script generated for this widget is placed in the body, ahead of the
		// form.
		OJavaScript initJSFrame = new OJavaScript();
		initJSFrame.setScript(JSWidgetUtil.genFrameInitScript(this));
		body.addAndInitChild(oc, initJSFrame);

		// The form is not added with addAndInitChild. It becomes the body's form through setForm,
		// and addAndInitChildPolicyWidget later puts every child policy widget into it.
		form = createForm(oc);

		body.setForm(oc, form);

		OActionPreparator actionPreparator = new OActionPreparator();
		form.addAndInitChild(oc, actionPreparator);

		String bodyStyleSheetClass = getBodyStyleSheetClass();
		// Only a non-null bodyClass policy parameter changes the body's stylesheet class;
		// otherwise the body keeps its own default.
		if(bodyStyleSheetClass != null) {
			body.setStylesheetClass(bodyStyleSheetClass);
		}

		OSystemMessageAnnouncer messageAnnouncer = new OSystemMessageAnnouncer();
		// The announcer is registered in the tree under the name "systemMessageAnnouncer" and
		// placed inside the form.
		getTree().registerWidget("systemMessageAnnouncer", messageAnnouncer);
		form.addAndInitChild(oc, messageAnnouncer);

        // Both showMessageArea and singleWindow are read from the policy and default to false when
        // the parameter is absent.
        boolean showMessageArea = PolicyUtil.getParameterAsBoolean("showMessageArea",false,getPolicy());

        if(showMessageArea) {
            OMessageArea messageArea = new OMessageArea();
            getTree().registerWidget("messagearea",messageArea);
            form.addAndInitChild(oc,messageArea);
        }

        boolean singleWindow = PolicyUtil.getParameterAsBoolean("singleWindow",false,getPolicy());

        // Register this page as a frame in the top window
        if(!singleWindow) {
            OJavaScript windowScript = new OJavaScript();

            // makeFrame receives the request handler URL, which is the same path the form posts
            // back to.
            windowScript.addScript("makeFrame('" + getPathName(oc) + "');");
            windowScript.addScript("window.top.KeyboardShortcutsController.initFrame(window);");

            head.addJavaScript(oc, windowScript, true);
        }

		// Copies every key and value of a frame event into the content session, but only when the
		// event's target equals this frame's name and its content id matches this policy's content
		// id ignoring versions. An event for another frame, or for different content, is ignored.
		// Failures are logged and swallowed so that event processing continues.
		form.addFrameEventListener(new WidgetEventListener() {
			  public void processEvent(OrchidContext oc, OrchidEvent event) {
                if (!(event instanceof FrameEvent)) {
                    return;
                }
                try {
                    FrameEvent frameEvent = (FrameEvent)event;
                    EventData eventData = frameEvent.getData();

                    String frameName = getFrameName();
                    ContentId targetContentId = EventDataUtil.
                            getContentId(eventData, getContentSession().getPolicyCMServer());

                    if ((frameName != null && frameName.equals(eventData.getTarget())) &&
                        (targetContentId != null &&
                          targetContentId.equalsIgnoreVersion(getPolicy().getContentId()))) {

                        ContentSession contentSession = getContentSession();

                        Iterator<?> keys = eventData.getValueKeys();
                        while (keys.hasNext()) {
                            String key = (String)keys.next();
                            String value = eventData.getValue(key);
                            contentSession.setValue((Object)key, (Object)value);
                        }
                    }
                } catch (Exception e) {
                    logger.logp(Level.WARNING, CLASS, "processEvent", "Could update ContentSession from event", e);
                }
            }
        });

        // For a frame event, encodes its data as a JavaScript function, adds that function to the
        // "javascript" section and queues one call to it. Events of any other type pass through
        // untouched. The result is true in every branch, including after a logged failure.
        addFlowEventListener(new FlowEventListener() {
              public boolean processEvent(OrchidContext oc, OrchidEvent event) {
                  if (!(event instanceof FrameEvent)) {
                      return true;
                  }
                  try {
                      FrameEvent frameEvent = (FrameEvent)event;
                      EventData eventData = frameEvent.getData();

                      OJavaScriptFunction function = new OJavaScriptFunction();

                      EventDataCodec.EncodeResult result = EventDataCodec.encodeJS(eventData);
                      
                      String jsFunctionDef = result.getJSS();
                      String jsFunctionCall = result.getJSC();

                      String functionName = result.getFunctionName();

                      function.setFunction(functionName, jsFunctionDef);

                      // The cast assumes the widget found under "javascript" is an OJavaScript. A
                      // missing or differently typed widget ends in the catch below and is only
                      // logged.
                      OJavaScript script = (OJavaScript)getTree().getWidget("javascript");
                      script.addFunction(function);
                      script.addRunOnceScript(jsFunctionCall);
                  } catch (Exception ex) {
                      logger.logp(Level.WARNING, CLASS, "processEvent", "Could update handle flow event event", ex);
                  }

                  //continue processing
                  return true;
              }
        });
	}

	private String getBodyStyleSheetClass() {
		String bodyStyleSheetClass = PolicyUtil.getParameter("bodyClass", getPolicy());
		return bodyStyleSheetClass;
	}

    private String getPathName(OrchidContext orchidContext) {
        return orchidContext.getPathHandler().getRequestHandlerURL();
    }

    /**
	 * Adds child policy widgets to the form and keeps track of them as
	 * child policy widgets of this page.
	 */
	@Override
	public void addAndInitChildPolicyWidget(OrchidContext oc, OPolicyWidget widget)
			throws OrchidException {

		// The widget is rendered inside the form and is also recorded in childPolicyWidgets, the
		// list inherited from OComplexPolicyWidget.
		form.addAndInitChild(oc, widget);

		childPolicyWidgets.add(widget);
	}

	/**
	 * Renderer can not be used for Pages!
	 */
	@Override
	public final void setRenderer(Renderer renderer) throws OrchidException {
		throw new OrchidException("Rendering can not be overridden");
	}

    protected OForm createForm(OrchidContext oc) throws OrchidException {
        OForm form = new OForm();
        // The form posts back to the request handler URL under the name "mainform".
        form.init(getPathName(oc), "post", "mainform");

        return form;
    }

	/**
	 * Create the head section with stylesheets, scripts and the page title.
	 */
    protected OHead createHead(OrchidContext oc) throws OrchidException {
        OHead head = new OHead();
		head.setExpiresValue("1");
        head.setPublicId("head");

		// Add stylesheets
		OLink baseStylesheet = new OLink();
		baseStylesheet.setHref(oc.getPathHandler().getStylesheetDirPath()
				+ "/dorvavia.css");
		baseStylesheet.setRel("stylesheet");
		baseStylesheet.setType("text/css");
		head.addLink(oc, baseStylesheet);

		OLink customStylesheet = new OLink();
		customStylesheet
				.setHref(oc.getPathHandler().getStylesheetDirPath() + "/custom.css");
		customStylesheet.setRel("stylesheet");
		customStylesheet.setType("text/css");
		head.addLink(oc, customStylesheet);

		// Stylesheet of the current skin, resolved at render time
		OLink skinnedCustomStylesheet = new OLink() {
			private static final long serialVersionUID = -606993649243324616L;

			@Override
			public void preRender(OrchidContext orchidContext) {
				// The links above are built once from oc at init; this one recomputes its href on
				// every render from the path handler of that render.
				setHref(orchidContext.getPathHandler().getSkinnedStylesheetDirPath()
						+ "/custom.css");
			}
		};

		skinnedCustomStylesheet.setRel("stylesheet");
		skinnedCustomStylesheet.setType("text/css");
		head.addLink(oc, skinnedCustomStylesheet);

		OLink shortcutIcon = new OLink();
		shortcutIcon
				.setHref(oc.getPathHandler().getImageDirPath() + "/favicon.ico");
		shortcutIcon.setRel("shortcut icon");
		head.addLink(oc, shortcutIcon);

		// Add scripts

		OJavaScript script = new OJavaScript();
		// Scripts are added as core, then UI, then custom, so custom.js comes last in the head.
		script.setSrc("script/dorvavia-core.js");
		head.addJavaScript(oc, script, true);

		OJavaScript dorvaviaUI = new OJavaScript();
		dorvaviaUI.setSrc("script/dorvavia-ui.js");
		head.addJavaScript(oc, dorvaviaUI, true);

		OJavaScript customScript = new OJavaScript();
		customScript.setSrc("script/custom.js");
		head.addJavaScript(oc, customScript, true);

		/*
		 * Per-frame page load counter in the parent window, incremented once the
		 * page has finished loading, so that Selenium tests can wait for it.
		 */
		OJavaScript onLoaded = new OJavaScript();
		String pageLoadCountVariableName = getPageLoadVariableName();
		// The script creates the parent-window counter at 0 if absent and starts
		// seleniumPageLoadDelay at 1. addSeleniumPageLoadDelay raises the delay while it is
		// positive, and completeSeleniumPageLoadDelay lowers it and bumps the counter when it
		// reaches 0. Example: one add call makes the delay 2, so the counter rises only on the
		// second complete call. Once the delay is 0, further calls change nothing.
		onLoaded.setScript(String.format(""
				+ "if (%1$s == null) {\n"
				+ "  %1$s = 0;\n"
				+ "  %1$sOld = 0;\n"
				+ "}\n"
				+ "var seleniumPageLoadDelay = 1;\n"
				+ "function addSeleniumPageLoadDelay() {\n"
				+ "  if (seleniumPageLoadDelay > 0) {\n"
				+ "    seleniumPageLoadDelay = seleniumPageLoadDelay + 1;\n"
				+ "  }\n"
				+ "}\n"
				+ "function completeSeleniumPageLoadDelay() {\n"
				+ "  if (seleniumPageLoadDelay > 0) {\n"
				+ "    seleniumPageLoadDelay = seleniumPageLoadDelay - 1;\n"
				+ "    if (seleniumPageLoadDelay == 0) {\n"
				+ "      if (%1$s == null) {\n"
				+ "        %1$s = 1;\n"
				+ "        %1$sOld = 0;\n"
				+ "      } else {\n"
				+ "        %1$s += 1;\n"
				+ "      }\n"
				+ "    }\n"
				+ "  }\n"
				+ "}", pageLoadCountVariableName));
		head.addJavaScript(oc, onLoaded, true);

		pageLoadUpdater = new OJavaScript();
		// Added as a direct child of the page rather than to the head. localRender renders it
		// explicitly after the body.
		pageLoadUpdater.setIsRunWhenDocumentReady(true);
		pageLoadUpdater.setScript("completeSeleniumPageLoadDelay();");
		addAndInitChild(oc, pageLoadUpdater);

		head.setTitle("Dorvavia CM");

        return head;
    }

    private String getPageLoadVariableName() {
        String frameName = getFrameName();
		// Example: frame name "work" gives window.parent.SeleniumPageLoadCountwork. Java string
		// concatenation turns a null frame name into the suffix "null".
		String pageLoadCountVariableName = "window.parent.SeleniumPageLoadCount" + frameName;
        return pageLoadCountVariableName;
    }

	/**
	 * Create the body section.
	 */
    protected OBody createBody(OrchidContext oc) throws OrchidException {
        OBody body = new OBody();
        body.setPublicId("body");

        return body;
    }

	/**
	 * Create the javascript section. Subclasses may override this method to
	 * hook into the page's javascript.
	 */
    protected OJavaScript createJavaScript(OrchidContext oc) throws OrchidException {
        OJavaScript javaScript = new OJavaScript();
        javaScript.setPublicId("javascript");

        return javaScript;
	}

    public OHead getHead() {
        return head;
    }

    public OBody getBody() {
        return body;
    }

    public JavaScriptFunctionList getOnLoadFunctions() {
        return onLoadFunctions;
    }

    public JavaScriptFunctionList getOnSubmitFunctions() {
        return onSubmitFunctions;
    }

    @Override
    public List<FlowEventListener> getFlowEventListeners() {
        return flowEventTriggerDelegate.getFlowEventListeners();
    }

    @Override
    public void addFlowEventListener(FlowEventListener listener) {
        flowEventTriggerDelegate.addFlowEventListener(listener);
    }

    @Override
    public List<FlowEventListener> getEventListeners(Class c) {
        // Only FlowEventListener is served from the delegate. Any other class gets a fresh empty
        // list, so changes to it do not reach this widget.
        if (c.equals(FlowEventListener.class)) {
            return flowEventTriggerDelegate.getEventListeners(c);
        }

        return new ArrayList<FlowEventListener>();
    }

	@Override
	public void preRender(OrchidContext oc) {
        // Only a server implementing CacheControl can report its connection. With any other
        // server, or while connected, no message is set.
        CMApplication application = DorvaviaApplication.getApplication(oc).getWrappedApplication();
        PolicyCMServer cmServer = application.getPolicyCMServer();

        // Show a system message when the server is disconnected
        if (cmServer instanceof CacheControl) {
            boolean isConnected = ((CacheControl)cmServer).isCurrentlyConnected();
            if (!isConnected) {
                String message = LocaleUtil.format("cm.msg.Disconnected", oc.getMessageBundle());
                MessageUtil.setSystemMessage(oc, message);
            }
        }
	}

	/**
	 * Renders body and head, and makes sure that JavaScript functions added
	 * to body and form are added to the onload and onsubmit lists respectively.
	 */
	@Override
	public void localRender(OrchidContext orchidContext) throws IOException,
			OrchidException {

		Device device = orchidContext.getDevice();

		// The function definitions go into the head as a script, while the body's onload attribute
		// and the form's onsubmit attribute receive only the calls to them.
		if (body != null) {
			head.addJavaScript(orchidContext, body.getOnLoadFunctions()
					.getFunctionJavaScript(), false);
			body.setOnLoadFunctionBody(body.getOnLoadFunctions().getFunctionCalls());

			if (body.getForm() != null) {
				head.addJavaScript(orchidContext, body.getForm().getOnSubmitFunctions()
						.getFunctionJavaScript(), false);
				body.getForm().setOnSubmitFunctionBody(
						body.getForm().getOnSubmitFunctions().getFunctionCalls());
			}
		}

		// The XML declaration, XHTML 1.0 Transitional doctype and html element with the dorvavia
		// namespace are written directly, because setRenderer refuses any renderer for this
		// widget.
		device.println("<?xml version='1.0' encoding='UTF-8'?>");
		device.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"");
		device.println("\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
		device.println("<html xmlns='http://www.w3.org/1999/xhtml' xmlns:dorvavia='http://www.dorvavia.com/dorvavia/cm/app/gui'>");

		if (head != null) {
			head.render(orchidContext);
		}

		if (body != null) {
			body.render(orchidContext);
		}

		// Rendered after the body with no null check, so createHead must have run in initSelf
		// before any render.
		pageLoadUpdater.render(orchidContext);

		device.println("</html>");

		// remove the prepared functions
		if (body != null) {
			body.getOnLoadFunctions().clearFunctions();
			if (body.getForm() != null)
				body.getForm().getOnSubmitFunctions().clearFunctions();
		}
	}

    /**
     * Frame name, not to be confused with path name.
     */
    private String getFrameName() {
        // The cast assumes the tree is an OrchidTreeImpl. Its frame state supplies the name that
        // frame events are matched against and that the page load counter is suffixed with.
        String frameName = ((OrchidTreeImpl)getTree()).getFrameState().getName();

        return frameName;
    }


}

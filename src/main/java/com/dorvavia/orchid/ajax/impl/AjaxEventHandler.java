package com.dorvavia.orchid.ajax.impl;

import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.orchid.widget.impl.OViewPane;
import com.dorvavia.cm.app.widget.impl.OWorkPaneHandlerPolicyWidget;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.gui.orchid.widget.impl.OSystemMessageAnnouncer;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.AjaxEventListener;
import com.dorvavia.orchid.ajax.AjaxEventListenerInterface;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.renderer.JSSwapInnerHtmlRenderer;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.OrchidFinder;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.context.impl.OrchidFinderBase;
import com.dorvavia.orchid.lifecycle.impl.ReconstituteSessionPhase;
import com.dorvavia.orchid.lifecycle.impl.ReconstituteTreePhase;
import com.dorvavia.orchid.session.impl.FrameStateImpl;
import com.dorvavia.orchid.session.impl.StateManager;
import com.dorvavia.orchid.util.MessageUtil;
import com.dorvavia.orchid.widget.OPane;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OrchidTree;
import com.dorvavia.orchid.widget.impl.OrchidTreeImpl;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This class does the following when called by the Ajax application:
 * Loads the Orchid tree, forwarding the call to the specified widget and
 * returns the result to the Ajax application together with callbacks that contain
 * JavaScript instructions. The callbacks send updates to Ajax widgets where
 * the event originated.
 */
public class AjaxEventHandler implements Serializable {
    
    /**
     * Result sent back to the Ajax caller. A reload result has null device and callback arrays.
     * The other form copies both collections into arrays when it is built.
     */
    public class EventHandlerResult {
        private final boolean reload;
        private final WidgetDevice[] widgetDevices;
        private final JSCallback[] jSCallbacks;
        
        public EventHandlerResult(Collection<AjaxDevice.WidgetDeviceImpl> widgetDevices, List<JSCallback> callbacks) {
            this.reload = false;
            this.widgetDevices = widgetDevices.toArray(new WidgetDevice[widgetDevices.size()]);
            this.jSCallbacks = callbacks.toArray(new JSCallback[callbacks.size()]);
        }
        
        public EventHandlerResult(boolean reload) {
            this.reload = reload;
            this.widgetDevices = null;
            this.jSCallbacks = null;
        }
        
        public JSCallback[] getCallbacks() {
            return this.jSCallbacks;
        }
        
        public WidgetDevice[] getWidgetDevices() {
            return widgetDevices;
        }
        
        public boolean getReload() {
            return reload;
        }
    }
    
	public class AjaxEventException extends Exception {
		public AjaxEventException(String string) {
			super(string);
		}
		public AjaxEventException(String string, Throwable e) {
			super(string, e);
		}		
	}
	private static Logger LOG = LogUtil.getLog();

	/**
	 * Triggers and catches the call made on the Ajax application.
	 * @param servletRequest the request from the Ajax application.
	 * @param eventSourceId Id of the Ajax widget where the call originated.
	 * @param ajaxEvent An event, passed to the Ajax widget.
	 * @param formContent the content of the Ajax application form to use.
	 * @param windowId the id of the window.
	 * @param frameId the id of the frame.
	 * @param name the name of the frame.
	 * @return the result of the call, returned to the user.
	 */
	public EventHandlerResult trigger(HttpServletRequest servletRequest, String eventSourceId,
			AjaxEvent ajaxEvent, FormContent formContent, String windowId,
			String frameId, String name) {

		// These attribute names must match the ones AjaxServlet.service sets on the request.
		OrchidFinderBase orchidFinder = (OrchidFinderBase) servletRequest.getAttribute("orchidFinder");
		ServletResponse servletResponse = (ServletResponse) servletRequest.getAttribute("servletResponse");

		OrchidContext oc = orchidFinder.makeOrchidContext(servletRequest, servletResponse, true);
		AjaxDevice device = (AjaxDevice) oc.getDevice();

		// Form values go into the device's parameter map before any phase or tree work runs.
		device.initFormContent(formContent);

		ReconstituteSessionPhase.execute(oc);

		OrchidTreeImpl orchidTree = null;
		// If the tree cannot be loaded, a bad frame id included, the result asks the client to
		// reload instead of handling the event.
		try {
			orchidTree = (OrchidTreeImpl) this.getTree((OrchidContextImpl) oc, servletRequest.getSession(), servletRequest, orchidFinder, windowId, frameId, name);
		} catch (OrchidException e) {
			LOG.log(Level.WARNING, "Unable to get orchid tree.", e);
			return new EventHandlerResult(true);
		} catch (AjaxEventException e) {
			LOG.log(Level.WARNING, "Unable to get orchid tree.", e);
			return new EventHandlerResult(true);
		}
		
		try {
			// A null listener list means the source has no listeners. The result is still built,
			// and pending messages are still rendered.
			List<AjaxEventListenerInterface> ajaxEventListeners = orchidTree.getAjaxEventListeners(eventSourceId);
			ajaxEvent.setSourceWidgetId(eventSourceId);
			List<JSCallback> callbacks = new ArrayList<JSCallback>();

			if (ajaxEventListeners != null) {
				for(AjaxEventListenerInterface ajaxEventListener :ajaxEventListeners) {
					// Only AjaxEventListener instances are dispatched; other listener types are
					// skipped.
					if (ajaxEventListener instanceof AjaxEventListener) {
						// A failing listener is logged and turned into a generic error message.
						// The remaining listeners still run.
						try {
							dispatchAjaxEvent(ajaxEvent, oc, callbacks, (AjaxEventListener) ajaxEventListener);
						} catch (Exception e) {
							// Notify the user with a generic message only.
							LOG.log(Level.WARNING, String.format("Exception while handling ajax event for '%s'.", ajaxEventListener.getClass().getName()), e);
							MessageUtil.addErrorMessage(oc, LocaleUtil.format("orchid.ajaxError", oc.getMessageBundle()));                    
						}
					}
				}
			}

			// Show messages collected while handling the event.
			try {
				OSystemMessageAnnouncer announcer = (OSystemMessageAnnouncer) orchidTree.getWidget("systemMessageAnnouncer");
				ViewState activeState = getViewStateOfActivePane(orchidTree);
				// View state messages are moved into MessageUtil before hasMessages is checked, so
				// they count toward rendering the announcer.
				transferErrorsToMessageUtil(oc, activeState);
				// A listener may already have rendered the announcer. Creating a second device
				// would throw.
				if (announcer.hasMessages(oc) && !device.isWidgetDeviceAlreadyCreated(announcer)) {
					device.createWidgetDevice(announcer, new JSSwapInnerHtmlRenderer(),announcer.getCompoundId() + "_placeHolder");
					// Renders into the device created just above, because createWidgetDevice
					// pointed _out at it.
					announcer.render(oc);
				}
			} catch (Exception e) {
				String msg = "Failed to render Message widget";
				LOG.log(Level.SEVERE,msg, e);
				// Rethrown unchecked. The finally block below still releases the context.
				throw new RuntimeException(msg, e);
			}

			Collection<AjaxDevice.WidgetDeviceImpl> widgetDevices = device.getWidgetDevices();
			return new EventHandlerResult(widgetDevices, callbacks);
		} finally {
			((OrchidContextImpl) oc).release();
		}
	}

	/**
	 * Transfers errors from the view state to MessageUtil.
	 * @param oc the OrchidContext
	 * @param state the ViewState 
	 */
	private void transferErrorsToMessageUtil(OrchidContext oc, ViewState state) {
		// A null state does nothing. Null message lists are skipped.
		if (state != null) {
			List<String> informationMessages = state.getInfoMessages();
			for (int i=0; (informationMessages != null) && (i<informationMessages.size()); i++) {
				MessageUtil.addInfoMessage(oc, informationMessages.get(i));
			}
			
			String[] errorMessages = state.getErrorUtil().getErrorMessages();
			for (int i=0; (errorMessages != null) && (i<errorMessages.length); i++) {
				MessageUtil.addErrorMessage(oc, errorMessages[i]);
			}
			
			// Cleared after copying so the same messages are not transferred again on a later
			// request.
			state.clearMessages();
		}
	}

	/**
	 * Returns null unless "workpanehandler" is an OWorkPaneHandlerPolicyWidget whose active pane
	 * is an OViewPane.
	 */
	private ViewState getViewStateOfActivePane(OrchidTree orchidTree) {
   	   OWidget widget = orchidTree.getWidget("workpanehandler");
   	   OWorkPaneHandlerPolicyWidget phw = null;
   	   OPane      pane = null;
       if (widget != null && widget instanceof OWorkPaneHandlerPolicyWidget) {
    	   phw = (OWorkPaneHandlerPolicyWidget) widget;
    	   pane = phw.getActivePane();
    	   if (pane != null && pane instanceof OViewPane) {        	   
    		   return ((OViewPane) pane).getViewState();
    	   }
       }    
       return null;
}

    /**
     * Dispatches an Ajax event (coming from the browser to listeners on the server)
     * @param ajaxEvent the event sent to the listener. 
     * @param oc the object to look up stuff in.
     * @param callbacks the list of callbacks to add the callbacks from the listener.  
     * @param ajaxEventListener the listener that is to receive the call.
     * @throws OrchidException
     */
	private void dispatchAjaxEvent(AjaxEvent ajaxEvent, OrchidContext oc, 
			List<JSCallback> callbacks, AjaxEventListener ajaxEventListener) throws OrchidException {
        // An event the listener is not triggered by produces no decode, render or callback.
        // Otherwise the order is decode, processEvent, update, render.
        if (ajaxEventListener.triggeredBy(oc, ajaxEvent)) {
            ajaxEventListener.decode(oc);
            JSCallback jsCallback = ajaxEventListener.processEvent(oc, ajaxEvent);
            ajaxEventListener.update(oc);
            try {
                ajaxEventListener.render(oc);
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Unable to write to ajax device." , e);
            }
            // A null callback means the listener has no JavaScript to send back.
            if (jsCallback != null) {
                callbacks.add(jsCallback);
            }
        }
	}

	/**
	 * The frame id arrives in the parameter called name and must parse as a long, e.g. "42" gives
	 * 42. Anything else, null included, throws AjaxEventException.
	 */
	private OrchidTree	getTree(OrchidContextImpl oc, HttpSession httpSession, 
							HttpServletRequest servletRequest, OrchidFinder orchidFinder,
							String windowId, String name, String paneStack) throws OrchidException, AjaxEventException {
		long frameId = 0;
		try {
			frameId = Long.parseLong(name);
		} 
		catch (Exception e) {
			throw new AjaxEventException("Illegal frame id string "+name);
		}
		StateManager stateManager = ((OrchidFinderBase) orchidFinder).getStateManager();
		try {
	        ReconstituteTreePhase.updateStates(oc, windowId, paneStack, "false", frameId, 
	        		(OrchidFinderBase) orchidFinder, stateManager, httpSession);
		} 
		catch (OrchidException e) {
			throw new AjaxEventException("Error updateing state.",e);
		}
        OrchidTreeImpl tree = (OrchidTreeImpl) ((FrameStateImpl) oc.getFrameState()).getTree();
        // The tree is initialized only once and reused on later calls.
        if (!tree.isInitialized()) {
            tree.init(oc);
        }
        return tree;
	}
}

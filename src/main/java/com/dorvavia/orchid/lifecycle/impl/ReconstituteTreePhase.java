/*
 * Matches an incoming request to the session's stored window and frame state, then picks which
 * request phase runs next. execute reads the window id, frame id, frame name and form flags from
 * the device. updateStates then finds or creates the window state, places the session, window and
 * frame state and the tree on the context, and returns a RequestHandler code. A missing session, a
 * new window or a top frameset request each get a newly built widget tree and go straight to
 * widget update. A matched frame may go on to full request processing.
 */
package com.dorvavia.orchid.lifecycle.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.impl.AjaxDevice;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.context.impl.OrchidFinderBase;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.impl.EventDataCodec;
import com.dorvavia.orchid.session.impl.FrameSetDefinition;
import com.dorvavia.orchid.session.impl.FrameStateImpl;
import com.dorvavia.orchid.session.impl.SessionStateImpl;
import com.dorvavia.orchid.session.impl.StateManager;
import com.dorvavia.orchid.session.impl.WindowLayoutDefinition;
import com.dorvavia.orchid.session.impl.WindowStateImpl;
import com.dorvavia.orchid.util.MessageUtil;
import com.dorvavia.orchid.widget.OrchidTree;
import com.dorvavia.util.LocaleUtil;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ReconstituteTreePhase
{
    protected static final String CLASS = ReconstituteTreePhase.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    public static int execute(OrchidContext oc)
        throws OrchidException
    {
        OrchidContextImpl orchidContext = (OrchidContextImpl) oc;
        Device device = orchidContext.getDevice();

        String windowId = device.getParameter("owid");
        // onw is only logged; whether a window is new is decided from the stored session state,
        // not from this flag.
        String newWindowFlag = device.getParameter("onw");
        String frameIdString = device.getParameter("ofid");
        String frameName = device.getParameter("ofn");
        // ofs stays a raw string: null means no form was submitted, and only the value true, in
        // any case, triggers the form-completion check in updateStates.
        String isFormSubmit = device.getParameter("ofs");


        // A missing ofid leaves frameId at 0, which updateStates treats as a request for the whole
        // window rather than one frame.
        long frameId = 0;
        if (frameIdString != null)
        {
            try
            {
                frameId = Long.parseLong(frameIdString);
            }
            catch (Exception e)
            {
                logger.logp(Level.SEVERE, CLASS, "execute",
                    "Could not parse frame id : " + frameIdString);
                // An unparsable frame id skips session and window lookup entirely, so widget
                // update works on whatever tree the context already holds.
                return RequestHandler.GOTO_UPDATE_WIDGETS;
            }
        }

        HttpServletRequest req = (HttpServletRequest) orchidContext.getDevice().getRequest();
        String reqQuery = req.getQueryString();

        logger.logp(Level.FINER, CLASS, "execute", "reqQuery " + reqQuery);

        logger.logp(Level.FINER, CLASS, "execute", "windowId " + windowId);
        logger.logp(Level.FINER, CLASS, "execute", "newWindowFlag " + newWindowFlag);
        logger.logp(Level.FINER, CLASS, "execute", "frameId " + frameId);
        logger.logp(Level.FINER, CLASS, "execute", "frameName " + frameName);

        OrchidFinderBase finder = (OrchidFinderBase) orchidContext.getOrchidFinder();

        StateManager stateManager = finder.getStateManager();

        HttpSession httpSession = orchidContext.getHttpSession();

        return updateStates(orchidContext, windowId, frameName, isFormSubmit, frameId, finder,
                stateManager, httpSession);
    }

    /**
     * Returns GOTO_UPDATE_WIDGETS when a replacement tree was built or nothing needs processing,
     * GOTO_RENDER when the stored tree is only redrawn, and GOTO_NEXT when the request should run
     * value application and event handling. Later steps read the window and frame state back from
     * the context, so each is set there before use.
     */
    public static int updateStates(OrchidContextImpl orchidContext, String windowId,
            String frameName, String isFormSubmit, long frameId, OrchidFinderBase finder,
            StateManager stateManager, HttpSession httpSession) throws OrchidException
    {
        SessionStateImpl sessionState = stateManager.getSessionState(httpSession);

        if (sessionState == null)
        {
            // No session state: alert the user and send the top window to the login page
            PhaseWidgets.OTopURLPage timedOutWidget = new PhaseWidgets.OTopURLPage();
            timedOutWidget.setAlertMessage(LocaleUtil.format("orchid.SessionTimedOut",
                    orchidContext.getMessageBundle()));
            timedOutWidget.setTopURL(orchidContext.getPathHandler().getLoginURL());
            PhaseUtil.createAndInitTree(orchidContext, timedOutWidget, "sessionTimedOut");
            return RequestHandler.GOTO_UPDATE_WIDGETS;
        }
        orchidContext.setSessionState(sessionState);

        WindowStateImpl windowState = null;

        if (sessionState.hasWindowStates())
        {
            windowState = sessionState.getWindowState(windowId);

            // For full windows we may have lost track of the windowId,
            // but if frameId matches found it!
            if (windowState == null && frameId != 0)
            {
                windowState = sessionState.findWindowState(frameId);
            }
        }

        // The layout definition is needed both to create a new window state and, for frameset
        // windows, to build the top frameset tree.
        WindowLayoutDefinition windowDef = finder.getServletConfigHandler()
                .getWindowLayoutDefinition();

        // The frame id of this new request is ignored!
        // A new window, prepare state
        if (windowState == null)
        {
            WindowStateImpl tmpWindowState = stateManager.addWindowState(orchidContext,
                    sessionState, windowDef);
            orchidContext.setWindowState(tmpWindowState);

            // create the tree and new windowState

            windowDef.initializeTrees(orchidContext, tmpWindowState);
            // Event data carried in the request parameters is attached only to a newly created
            // window; on later requests hasExternalFrameEvent sees it and keeps the frame from
            // stopping at widget update.
            decodeExternalFrameEventData(orchidContext, tmpWindowState);

            PhaseWidgets.ONewWindow newWindow = new PhaseWidgets.ONewWindow();
            newWindow.setOpenInFrame(windowDef.isFullWindow());
            newWindow.setWindowState(tmpWindowState);

            PhaseUtil.createAndInitTree(orchidContext, newWindow, "newWindow");

            // if there is a preferred locale, set it to the new window state.
            Locale locale = orchidContext.getLocale();

            if (locale != null)
            {
                // Ensure that this locale is set for the new window state.
                tmpWindowState.setLocale(locale);
            }

            return RequestHandler.GOTO_UPDATE_WIDGETS;
        }

        // Set preferred locale to the one from the window state.
        Locale locale = windowState.getLocale();

        if (locale != null)
        {
            orchidContext.setLocale(locale);
        }

        orchidContext.setWindowState(windowState);

        // A top frameset window including work frame
        if (frameId == 0)
        {
            if (!windowState.isFullWindow())
            {
                orchidContext.setWindowState(windowState);

                // The top frameset
                PhaseWidgets.OTopFrameSet topFrameSet = new PhaseWidgets.OTopFrameSet((FrameSetDefinition) windowDef);
                topFrameSet.setWindowState(windowState);
                PhaseUtil.createAndInitTree(orchidContext, topFrameSet, "window");

                return RequestHandler.GOTO_UPDATE_WIDGETS;
            }

            // A full window has no frameset, so a request without a frame id is served by the
            // frame named work.
            frameName = "work";
        }

        // If not in rendered input, fetch from state
        FrameStateImpl frameState = windowState.getFrameState(frameName);
        // Example: with the stored frame id at 7, a request carrying ofid 7 is valid, while 6 or a
        // missing id (0) is out of sequence, so a form it submitted is not applied.
        boolean frameIdValid = false;
        if (frameState != null)
        {
            long currentFrameId = frameState.getFrameId();

            if (frameId == 0 || frameId != currentFrameId)
            {
                logger.logp(Level.FINEST, CLASS, "execute", "Out of sequence frameId " + frameId	+ ", render last valid state");
            }
            else
            {
                logger.logp(Level.FINEST, CLASS, "execute", "Frame id match, decode source tree");
                frameIdValid = true;
            }

            // The frame state and its tree go on the context even for out-of-sequence requests,
            // because the update and render phases work on the context's tree.
            orchidContext.setFrameState(frameState);

            FrameStateImpl contextFrameState = (FrameStateImpl) orchidContext.getFrameState();

            // The expected current tree state
            OrchidTree tree = contextFrameState.getTree();

            orchidContext.setOrchidTree(tree);

            boolean treeJustInitialized = false;
            // Initialize the tree if it has not been initialized yet
            if (!tree.isInitialized())
            {
                // Trees are initialized on their first request; the flag then sends that request
                // through the full phase chain instead of stopping at widget update.
                tree.init(orchidContext);
                treeJustInitialized = true;
            }

            boolean hasExternalFrameEvent = hasExternalFrameEvent(orchidContext,
		  			(WindowStateImpl) orchidContext.getWindowState());

            // no form submitted, just the update widgets phase
            if (isFormSubmit == null)
            {
                // Without a form, the full chain runs only for a freshly initialized tree or
                // pending external event data; otherwise widgets are just updated and rendered.
                if (!hasExternalFrameEvent && !treeJustInitialized)
                {
                    return RequestHandler.GOTO_UPDATE_WIDGETS;
                }
            }
            else
            {
                // Form submitted, target frame id is invalid
                // re-render it without form fields applied.
                if (!frameIdValid)
                {
                    return RequestHandler.GOTO_RENDER;
                }

                // If there is a form completion flag check it
                if ("true".equalsIgnoreCase(isFormSubmit))
                {
                    String isFormComplete = orchidContext.getDevice().getParameter("ofc");

                    // A missing ofc counts as incomplete: the error message is queued and the
                    // submitted values are not applied.
                    if (isFormComplete == null || "false".equalsIgnoreCase(isFormComplete))
                    {
                        MessageUtil.addErrorMessage(orchidContext, LocaleUtil.format(
                                "orchid.errorFormNotComplete", orchidContext.getMessageBundle()));

                        return RequestHandler.GOTO_UPDATE_WIDGETS;
                    }
                }
            }

            // Update frame sequence id
            if (!(orchidContext.getDevice() instanceof AjaxDevice))
            {
                // Advancing the stored id makes the page now shown stale, so a resubmit from it is
                // out of sequence; Ajax requests leave the id unchanged, so several Ajax posts
                // from one page all match it.
                long nextFrameId = contextFrameState.updateFrameId();
                logger.logp(Level.FINEST, CLASS, "execute", "Next frameId: " + nextFrameId);
            }

            // Only this return leads into value application, widget events and flow events.
            return RequestHandler.GOTO_NEXT;
        }

        // This is an error, Frame state is missing!
        logger.logp(Level.SEVERE, CLASS, "execute", "Frame state is missing");
        // Reached when the window has no frame of the requested name; GOTO_RENDER skips widget
        // update, and the render phase builds a timed-out page if the context holds no tree.
        return RequestHandler.GOTO_RENDER;
    }

    /**
     * True while the window state holds event data; nothing in this class clears it.
     */
    public static boolean hasExternalFrameEvent(OrchidContext oc, WindowStateImpl windowState)
	{
		return windowState.getEventData() != null;
	}
	
	private static void decodeExternalFrameEventData(OrchidContext oc, WindowStateImpl windowState)
	{
	    // Decodes from the whole request parameter map; a null result leaves the window state's
	    // existing event data in place.
	    EventData eventData = EventDataCodec.decode(oc.getDevice().getParameterMap());
	    
	    if (eventData != null)
	    {
	    	windowState.setEventData(eventData);
	    }
	}
}

/*
 * Creates the nested session, window and frame state objects and attaches each one to its parent,
 * locking the parent while the child is added. Session state is stored once per HTTP session under
 * a fixed attribute key, and a content session manager is placed in it when it is created.
 * makeFrame adds a frame to the context's current window and gives that frame a new widget tree
 * rooted at the supplied widget.
 */
package com.dorvavia.orchid.session.impl;

import com.dorvavia.cm.app.impl.ContentSessionManagerImpl;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.impl.OrchidTreeImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

public class StateManager
{
	private static String CLASS = StateManager.class.getName();
	private static Logger logger = Logger.getLogger( CLASS );

	public StateManager() {}

	public FrameStateImpl addFrameState ( OrchidContext oc, WindowStateImpl windowState, String frameName )
		throws OrchidException
	{
		FrameStateImpl frameState;

		// disallow simultaneous windowState modifications
		synchronized (windowState) {
			// The frame is initialised before it is registered under its name, and a frame with a
			// name that already exists replaces the earlier one in the window's map.
			frameState = new FrameStateImpl();
			frameState.init( oc, this, windowState, frameName );

			windowState.addFrameState( frameState );
		}
		return frameState;
	}

	public WindowStateImpl addWindowState ( OrchidContext oc, SessionStateImpl sessionState, WindowLayoutDefinition windowLayoutDefinition )
		throws OrchidException
	{
		WindowStateImpl windowState;

		// disallow simultaneous sessionState modifications
		synchronized (sessionState) {
			windowState = new WindowStateImpl();
			windowState.init( oc, this, sessionState, windowLayoutDefinition );
			sessionState.addWindowState( windowState );
		}

		return windowState;
	}

	public SessionStateImpl getSessionState ( HttpSession httpSession )
		throws OrchidException
	{
		String sessionStateKey	= "sessionState";
		SessionStateImpl sessionState = null;
		try {
			sessionState = (SessionStateImpl) httpSession.getAttribute( sessionStateKey );
			if ( sessionState == null ) {
				// Double-checked creation: the attribute is read again under the session lock so
				// two concurrent first requests do not both create and store a session state.
				synchronized ( httpSession ) {
					sessionState = (SessionStateImpl) httpSession.getAttribute( sessionStateKey );
					if ( sessionState == null ) {
						sessionState = new SessionStateImpl();
						sessionState.init(this, httpSession );

						httpSession.setAttribute( sessionStateKey, sessionState );
						// Init contentSessionManager once per Orchid Session.
						sessionState.setValue("contentsessionmanager", new ContentSessionManagerImpl());
					}
				}
			}

			logger.logp(
				Level.FINER,
				CLASS,
				"getSessionState",
				", Http session: " + httpSession +
				", Session state key: " + sessionStateKey +
				", Session state: " + sessionState
			);
		} catch (IllegalStateException e) {
			// Reached when the HTTP session has been invalidated; null is returned unless the
			// exception came after the state object was created.
			logger.logp(
				Level.FINE,
				CLASS,
				"getSessionState",
				"HttpSession " + httpSession + " has been invalidated"
			);
		}

		return sessionState;
	}

	public FrameStateImpl makeFrame( OrchidContext oc, String frameName, OWidget topWidget )
		throws OrchidException
	{
		// The context must already hold a window state; addFrameState synchronizes on it, so a
		// null window would throw there.
		WindowStateImpl windowState = (WindowStateImpl) ( (OrchidContextImpl) oc ).getWindowState();
		FrameStateImpl frameState = addFrameState( oc, windowState, frameName );
		OrchidTreeImpl tree = new OrchidTreeImpl();
		tree.setFrameState( frameState );
		tree.setTreeId( frameName );
		tree.setRoot(topWidget);
		frameState.setTree( tree );
		return frameState;
	}
}

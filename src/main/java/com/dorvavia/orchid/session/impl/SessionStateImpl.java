/*
 * Keeps the state of one HTTP session: window states by window id, creation date, user data,
 * logout listeners and a window id generator. init must run before any window method, because
 * windowStates is created there. The class is an HttpSessionBindingListener, so removing it from
 * the HTTP session calls valueUnbound, which discards every window. After discard, windowStates is
 * null and the window lookups throw NullPointerException.
 */
package com.dorvavia.orchid.session.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.SessionState;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.impl.StateChangeListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class SessionStateImpl implements SessionState, HttpSessionBindingListener
{
	private static String CLASS = SessionStateImpl.class.getName();
	private static Logger logger = Logger.getLogger(CLASS);

	// Kept as a HashMap so that it can be cloned when iterating over the ids
	private HashMap windowStates;
	private String sessionKey;
	private Date creationDate;
	private long lastWindowId;
	private List logoutListeners;
    private Map userData;

    public SessionStateImpl()
	{
        this.creationDate = new Date();
        this.userData = new HashMap();
        this.logoutListeners = new ArrayList();
		this.lastWindowId = -1L;
	}

	public void init(StateManager stateManager, HttpSession httpSession) throws OrchidException
    {
        this.sessionKey = httpSession.getId();
        this.windowStates = new HashMap();
	}

    public void discard()
	{
		// The loop walks a copy of the ids, so changes to the map while windows are discarded do
		// not break the iterator.
		Iterator iter = getWindowStateIds();
		while(iter.hasNext())
		{
			String windowId = (String)iter.next();
			WindowStateImpl windowState = getWindowState(windowId);
			windowState.discard();
		}

		windowStates = null;
	}

    public String getSessionKey()
	{
		return sessionKey;
	}

    @Override
    public Date getCreationDate()
	{
		return creationDate;
	}

    public WindowStateImpl getWindowState(String windowId)
	{
		if(windowId == null)
		{
			return null;
		}
		else
		{
			WindowStateImpl windowState = (WindowStateImpl)windowStates.get(windowId);
			return windowState;
		}
	}

	public Iterator getWindowStateIds()
	{
		// Iterating the keys of a shallow clone means callers can add or remove windows during
		// iteration without a ConcurrentModificationException.
		return ((Map)windowStates.clone()).keySet().iterator();
	}

	public int getNumberOfWindowStates()
	{
		return windowStates.size();
	}

	public boolean hasWindowStates()
	{
		return !windowStates.isEmpty();
	}

    public void addWindowState(WindowStateImpl windowState)
	{
		// The back reference lets the window's frames draw ids, since FrameStateImpl returns 0
		// without a session state. A window with an existing id replaces the old entry.
		windowState.setSessionState(this);
		String windowId = windowState.getWindowId();
		windowStates.put(windowId, windowState);
	}

	public WindowStateImpl removeWindowState(String windowId)
	{
		return (WindowStateImpl)windowStates.remove(windowId);
	}

	public WindowStateImpl findWindowState(long frameId)
	{
		// 0 is the "no id" value FrameStateImpl returns, so it can match no frame.
		if(frameId == 0L)
		{
		  return null;
		}

		Iterator iter = getWindowStateIds();
		if(!iter.hasNext()) {
			return null;
		}

		while(iter.hasNext())
		{
			String windowId = (String)iter.next();
			WindowStateImpl windowState = getWindowState(windowId);
			// The first window that knows the frame id is returned; HashMap iteration gives no set
			// order.
			if (windowState.findFrameName(frameId) != null)
			{
				return windowState;
			}
		}

		return null;
	}

	/**
	 * Ids come from the clock, and synchronization keeps concurrent callers from reading the same
	 * lastWindowId. Example: two calls within millisecond 1000 give "1000", then "1001".
	 */
	protected synchronized String getNextWindowId()
	{
		long nextWindowId = System.currentTimeMillis();
		if(nextWindowId == lastWindowId)
		{
			nextWindowId++;
		}
		lastWindowId = nextWindowId;
		return String.valueOf(nextWindowId);
	}

	public void valueBound(HttpSessionBindingEvent event)
	{
		logger.logp(Level.FINER,
				   CLASS, "valueBound",
				   "Bound to session " + event.getSession().getId());
	}

	public void valueUnbound(HttpSessionBindingEvent event)
	{
		logger.logp(Level.FINER,
				   CLASS, "valueUnbound",
				   "Unbound from session " + event.getSession().getId());
		// Discarding here frees every window's widget trees when the HTTP session drops this
		// object.
		discard();
	}

	@Override
	public void setValue(String key,Object value)
	{
		if (userData == null) {
			return;
		}
		userData.put(key, value);
	}

	@Override
	public Object getValue(String key)
	{
		if (userData == null) {
			return null;
		}
		return userData.get(key);
	}

	@Override
	public Object removeValue(String key)
	{
		if (userData == null) {
			return null;
		}
		return userData.remove(key);
	}

	public void processLogoutListeners(OrchidContext oc)
	{
		// A listener's OrchidException is logged and the loop goes on to the rest; other
		// exceptions propagate and stop the loop.
		Iterator iter = logoutListeners.iterator();
		while (iter.hasNext())
		{
			try {
				StateChangeListener listener = (StateChangeListener) iter.next();
				listener.processEvent(oc,
									  new OrchidEvent(this));
			} catch (OrchidException e) {
				logger.logp(Level.WARNING, CLASS, "processLogoutListeners", "Exception when processing logout listeners", e);
			}
		}
	}

	public void addLogoutListener(StateChangeListener listener)
	{
		logoutListeners.add(listener);
	}
}

/*
 * Holds the state of one frame: its name, current and previous frame ids, its widget tree and a
 * map of user data. init takes the first id from the owning window's counter, and updateFrameId
 * moves the current id to previous before drawing a new one. discard clears the tree's children
 * and drops all references; after that, setValue does nothing and getValue and removeValue return
 * null.
 */
package com.dorvavia.orchid.session.impl;

import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.FrameState;
import com.dorvavia.orchid.widget.OrchidTree;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class FrameStateImpl implements FrameState
{
	private static String CLASS = FrameStateImpl.class.getName();
	private static Logger logger = Logger.getLogger(CLASS);

	private WindowStateImpl windowState;
	private String frameName;
	private long prevFrameId;
	private long frameId;

	private OrchidTree widgetTree;
	private Map userData = new HashMap();

    public void init(OrchidContext oc,
					   StateManager stateManager,
					   WindowStateImpl windowState,
					   String frameName)
	{
		this.windowState = windowState;
		this.frameName = frameName;
		this.frameId = updateFrameId();
	}

	public void discard()
	{
        if (widgetTree != null) {
            widgetTree.getRoot().discardAllChildren();
        }

        windowState = null;
		widgetTree = null;
		userData = null;
	}

    @Override
    public long getFrameId()
	{
		return frameId;
	}

	public long getPreviousFrameId()
	{
		return prevFrameId;
	}

	/**
	 * prevFrameId is overwritten even when no new id is available. In that case the method returns
	 * 0 and frameId stays the same, so the previous and current ids become equal.
	 */
	public long updateFrameId()
	{
		prevFrameId = frameId;

		long newFrameId = getNewFrameId();
		if(newFrameId != 0L)
		{
			frameId = newFrameId;
		}
		return newFrameId;
	}

	@Override
	public String getName()
	{
		return frameName;
	}

	public OrchidTree getTree()
	{
		return widgetTree;
	}

	public void setTree(OrchidTree tree)
	{
		this.widgetTree = tree;
	}

	public WindowStateImpl getWindowState()
	{
		return windowState;
	}

	/**
	 * A new id is drawn only when the window is attached to a session (set by
	 * SessionStateImpl.addWindowState); otherwise 0 means "no id".
	 */
	private long getNewFrameId()
	{
		if (windowState != null)
		{
			SessionStateImpl sessionState = windowState.getSessionState();
			if (sessionState != null)
			{
				long newFrameId = windowState.getNextFrameId();
				return newFrameId;
			}
			else
			{
				return 0L;
			}
		}
		else
		{
			return 0L;
		}
	}

	@Override
	public void setValue(String key,Object value)
	{
		// The map is null only after discard.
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
		if (userData ==null) {
			return null;
		}
		return userData.remove(key);
	}


}

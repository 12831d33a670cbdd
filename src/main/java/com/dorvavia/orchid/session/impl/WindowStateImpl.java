/*
 * Holds one browser window's state within a session: a name-keyed map of frame states, a
 * synchronized user-data map, event data and a locale. init takes a window id from the session
 * state, restores the current user's persisted values, and then lets the layout definition
 * register its frames. persistUserData writes the same keys back. Frame ids come from a per-window
 * counter that follows the clock.
 */
package com.dorvavia.orchid.session.impl;

import com.dorvavia.cm.app.orchid.widget.impl.OExtendedContentTreeNavigator;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.WindowState;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.User;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WindowStateImpl implements WindowState
{
  private static String CLASS = WindowStateImpl.class.getName();
  private static Logger logger = Logger.getLogger(CLASS);

  private SessionStateImpl sessionState;
  private Date creationDate = new Date();
  private String windowId;
  /**
   * Keyed by frame name; its accessors here are not synchronized, and StateManager locks this
   * object while adding frames.
   */
  private HashMap frameStates;
  private Map userData = new HashMap();
  private WindowLayoutDefinition windowLayoutDefinition;
  private EventData eventData;
  private Locale locale;
  /**
   * Last frame id handed out; it starts at -1 so any clock value is larger.
   */
  private long lastFrameId;

  public WindowStateImpl ()
  {
    frameStates = new HashMap();

    lastFrameId = -1L;
  }

  public void init ( OrchidContext oc, StateManager stateManager, SessionStateImpl sessionState,
					 WindowLayoutDefinition windowLayoutDefinition )
	throws OrchidException
  {
    this.sessionState = sessionState;
    this.windowLayoutDefinition = windowLayoutDefinition;

    // Must run after sessionState is assigned, because the id is drawn from it.
    windowId = getNewWindowId();

    restorePersistedUserData( oc );

    windowLayoutDefinition.addFramesAsState( oc, this, stateManager );
  }

  public void discard()
  {
  }

  public void discardFrameState ( String name )
  {
    // The name must be registered: an unknown name yields null, and the discard call below then
    // throws NullPointerException.
    FrameStateImpl frameState = getFrameState( name );

    frameStates.remove( name );

    frameState.discard();
  }

  public String getWindowId ()
  {
    return windowId;
  }

  public SessionStateImpl getSessionState ()
  {
    return sessionState;
  }

  public void setSessionState ( SessionStateImpl sessionState )
  {
    this.sessionState = sessionState;
  }

  public Date getCreationDate ()
  {
    return creationDate;
  }

  public FrameStateImpl getFrameState ( String name )
  {
    return (FrameStateImpl) frameStates.get( name );
  }

  public Iterator getFrameStateNames ()
  {
    // Iterates over a shallow copy of the map, so callers can add or discard frames while
    // iterating without a ConcurrentModificationException.
    return ( (Map) frameStates.clone() ).keySet().iterator();
  }

  public String findFrameName ( long frameId )
  {
    // Zero means no frame; other ids are found by a linear scan of the frames, and null is
    // returned when none match.
    if ( frameId == 0 ) {
      return null;
    }

    Collection frameStateValues = frameStates.values();

    if ( frameStateValues == null ) {
      return null;
    }

    Iterator iter = frameStateValues.iterator();

    while ( iter.hasNext() ) {
      FrameStateImpl frameState = (FrameStateImpl) iter.next();

      if ( frameId == frameState.getFrameId() ){
        return frameState.getName();
      }
    }

    return null;
  }

  public void addFrameState ( FrameStateImpl frameState )
  {
    frameStates.put( frameState.getName(), frameState );
  }

  public boolean isFullWindow()
  {
    if ( windowLayoutDefinition != null && windowLayoutDefinition.isFullWindow() ) {
      return true;
    }

    return false;
  }

  public int getNumberOfFrameStates()
  {
      return frameStates.size();
  }

  protected String getNewWindowId()
  {
    // keep only the last 10 characters of the id
    String newWindowId = sessionState.getNextWindowId();
    // A 14-character id gives cutIndex 4 and keeps characters 4 to 13; ids of 10 characters or
    // fewer are returned unchanged.
    final int cutIndex = newWindowId.length() - 10;
    if (cutIndex > 0)
      newWindowId = newWindowId.substring(cutIndex);
    return newWindowId; 
  }

  protected synchronized long getNextFrameId()
  {
    // Follows the millisecond clock but never repeats or goes backwards: two calls in the same
    // millisecond 1000 return 1000, then 1001.
    long nextFrameId = System.currentTimeMillis();

    if ( nextFrameId <= lastFrameId ) {
      nextFrameId = lastFrameId + 1;
    }

    lastFrameId = nextFrameId;

    return nextFrameId;
  }

  public synchronized void setValue ( String key, Object value )
  {
    if (userData == null) {
      return;
    }

    userData.put( key, value );
  }

  public synchronized Object getValue ( String key )
  {
    if (userData == null) {
      return null;
    }

    return userData.get( key );
  }

  public synchronized Object removeValue ( String key )
  {
    if (userData == null) {
      return null;
    }

    return userData.remove( key );
  }

  public void setEventData ( EventData eventData )
  {
    this.eventData = eventData;
  }

  public EventData getEventData ()
  {
    return eventData;
  }

  public Locale getLocale()
  {
    return locale;
  }

  public void setLocale ( Locale locale )
  {
    this.locale = locale;
  }

  /**
   * Only these keys are restored by init and saved by persistUserData, all under the
   * "gui.persistent" name for the current caller.
   */
  private static String[] persistentKeys = {OExtendedContentTreeNavigator.EXPANDED_PATHS};

  private void restorePersistedUserData(OrchidContext orchidContext)
  {
    User user = DorvaviaApplication.getUser(orchidContext);
    Caller caller = DorvaviaApplication.getCaller(orchidContext);

    for (int i = 0; i < persistentKeys.length; i++) {
      try {
        String value = user.getPersistent(
          "gui.persistent",
          persistentKeys[i],
          caller);
        // A missing stored value leaves the key unset rather than storing null.
        if (value != null) {
          setValue(persistentKeys[i], value);
        }
      } catch (Exception ex) {
        // Failures are logged for each key and do not stop window creation or the remaining keys.
        logger.logp(
          Level.WARNING,
          CLASS,
          "processEvent",
          "Could not retrieve persisted state for user",
          ex);
      }
    }
  }

  public void persistUserData(OrchidContext orchidContext)
  {
    User user = DorvaviaApplication.getUser(orchidContext);
    Caller caller = DorvaviaApplication.getCaller(orchidContext);

    for (int i = 0; i < persistentKeys.length; i++) {
      try {
        user.setPersistent(
          "gui.persistent",
          persistentKeys[i],
          (String) getValue(persistentKeys[i]),
          caller);
      } catch (Exception ex) {
        logger.logp(
          Level.WARNING,
          CLASS,
          "processEvent",
          "Could not persist state for user",
          ex);
      }
    }
  }
}

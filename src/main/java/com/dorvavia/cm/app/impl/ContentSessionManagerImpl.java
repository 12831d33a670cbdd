/*
 * Tracks open content sessions in insertion order, keyed by the version-free form of each
 * session's main content id. All access to the map is synchronized on the map itself. Methods that
 * walk the sessions first copy the keys or values under the lock and then work outside it, so
 * sessions can be added or removed meanwhile. Callers get the manager from the session state under
 * "contentsessionmanager" and use it to report open or locked content and to send an action to
 * every open session's listeners and top widget.
 */
package com.dorvavia.cm.app.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.ContentSessionManager;
import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.util.LockUtil;
import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContentSessionManagerImpl implements ContentSessionManager
{
    protected static final String CLASS =
        ContentSessionManagerImpl.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
    
    public static final String CONTENT_SESSION_MANAGER = "contentsessionmanager";
    
    /**
     * Keys are getMainContentId().getContentId(), the id without version. This allows one session
     * per content: adding a second session for the same content replaces the first.
     */
    private Map<ContentId, ContentSession> contentSessions =
            new LinkedHashMap<ContentId, ContentSession>();
    
    public static ContentSessionManagerImpl getContentSessionManager(OrchidContext oc) {
        // The cast requires the context to be an OrchidContextImpl and the stored value to be this
        // class.
        return (ContentSessionManagerImpl) ((OrchidContextImpl)oc).getSessionState().getValue(CONTENT_SESSION_MANAGER);         
    }
    
    /**
     * For the session whose id matches selfContentId ignoring version, it adds the latest
     * committed version id when interactive is true and that session's mode is not 2, and
     * otherwise adds selfContentId. Every other session's id is added only if LockUtil reports it
     * locked by that session's caller.
     */
    public ContentId[] getOpenAndLockedByUserContentIds(ContentId selfContentId, boolean interactive) {  
        List<ContentId> keys;
        
        synchronized (contentSessions)
        {
            keys = new ArrayList<ContentId>(contentSessions.keySet());
        }
        
        Iterator iter = keys.iterator();
        
        ArrayList<ContentId> opened = new ArrayList<ContentId>();            
        
        while (iter.hasNext()) {
            ContentId id = (ContentId) iter.next();
            
            ContentSessionImpl cs = null;
            
            synchronized (contentSessions)
            {    
                // The session is looked up again because it may have been removed after the key
                // snapshot was taken. Removed ones are skipped.
                cs = (ContentSessionImpl) contentSessions.get(id);
            }
            
            if (null == cs) {
                continue;
            }
            
            cs.getTopPolicy();
            // A CMException from these checks is logged as a warning and that id is left out, as
            // if it were not locked.
            try {
                if (id.equalsIgnoreVersion(selfContentId)) {
		            if (interactive && cs.getMode() != 2) {
		                opened.add(id.getLatestCommittedVersionId());                	
		            }
		            else {
                		opened.add(selfContentId);            	
		            }
                }
                else {
                 	if (LockUtil.isLockedByCaller(id, cs.getCaller(), cs.getPolicyCMServer())) {
                 	    opened.add(id);
                 	}                	
                }
            }
            catch (CMException e)
            {
                /**
                 * assume not locked, ignore.
                 */
                
                logger.logp(Level.WARNING, CLASS, "getOpenAndLockedByUserContentIds", "Error while checking lock status", e);
            }            
        }
    
        return opened.toArray(new ContentId[0]);        
    }    
    
    public void addContentSession(ContentSession contentSession) {
        // Sessions that are null or have no main content id are silently not tracked.
        if (contentSession != null) {
            ContentId contentId = contentSession.getMainContentId();
            if (contentId != null) {
            	synchronized (contentSessions)
                {
            	    contentSessions.put(contentId.getContentId(), contentSession);                
            	}
            }
        }
    }
    
    public void removeContentSession(ContentSession contentSession) {
        if (contentSession != null) {
            ContentId contentId = contentSession.getMainContentId();
            if (contentId != null) {
                synchronized (contentSessions)
                {
                    // Removes whatever session is stored under the version-free id, whether or not
                    // it is the same instance.
                    contentSessions.remove(contentId.getContentId());                
                }
            }
        }        
    }

    /**
     * Every tracked session, including the one that caused the action, gets the version-free id of
     * contentSession and the action. contentSession must have a non-null main content id. The top
     * widget is also notified, but only if it is an OAbstractPolicyWidget.
     */
    public void notifyListeners(ContentSession contentSession, String action) {
        List<ContentSession> values;
        
        synchronized (contentSessions)
        {
            values = new ArrayList<ContentSession>(contentSessions.values());
        }
        
        Iterator iter = values.iterator();
        while (iter.hasNext()) {
            ContentSessionImpl cs = (ContentSessionImpl) iter.next();
            
            SessionListenerRegistryImpl listenerRegistry =
                (SessionListenerRegistryImpl) cs.getSessionListenerRegistry();

            listenerRegistry.notifyListeners(contentSession.getMainContentId().getContentId(), action);
            
            PolicyWidget widget = cs.getTopWidget();
            if(widget instanceof OAbstractPolicyWidget)
            {
                ((OAbstractPolicyWidget) widget).notifyListeners(contentSession.getMainContentId().getContentId(), action);
            }
        } 
    }

    public ContentSession getContentSession(ContentId id)
    {
    	synchronized (contentSessions)
        {
            // Because the version is stripped first, any version of a content id finds its
            // session.
            return contentSessions.get(id.getContentId());
        }
    }
    
    public ContentId[] getOpenContentIds()
    {
        synchronized (contentSessions)
        {
            // Returns a snapshot array of version-free ids in the order the sessions were added.
            return contentSessions.keySet().toArray(new ContentId[0]);
        }
    }
}

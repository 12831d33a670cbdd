/*
 * Tracks which content sessions are open in one UI window. Both getUIContext overloads find the
 * window's WindowState and wrap it in a new UIContextInternal. The wrapper holds no state of its
 * own: every method reads one set stored in the WindowState under "contentSessionSet", which is
 * created on first use. So all wrappers built for the same window see the same registrations.
 */
package com.dorvavia.cm.app.orchid.util.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.UIContext;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.context.impl.WindowState;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.impl.OrchidTreeImpl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

public class UIContextUtil
{
    protected static final String CLASS = UIContextUtil.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Casts to OrchidContextImpl, so any other OrchidContext implementation fails with a
     * ClassCastException; the widget overload likewise needs an OrchidTreeImpl tree.
     */
    public static UIContext getUIContext(OrchidContext oc)
    {
        WindowState windowState = ((OrchidContextImpl)oc).getWindowState();
        
        return new UIContextInternal(windowState);
    }

    public static UIContext getUIContext(OWidget widget)
    {
        WindowState windowState = ((OrchidTreeImpl) widget.getTree()).getWindowState();
        
        return new UIContextInternal(windowState);
    }
    
    static class UIContextInternal implements UIContext
    {
        private WindowState windowState;
        
        UIContextInternal(WindowState windowState)
        {
            this.windowState = windowState;
        }

        @SuppressWarnings("unchecked")
        private Set<ContentSessionImpl> getContentSessionSet()
        {
            Set<ContentSessionImpl> contentSessionSet = (Set<ContentSessionImpl>)windowState.getValue("contentSessionSet");
        
            if (contentSessionSet == null)
            {
                contentSessionSet = new HashSet<ContentSessionImpl>();
                windowState.setValue("contentSessionSet", contentSessionSet);
            }
            
            return contentSessionSet;
        }

        /**
         * Returns true at the first session whose main content id matches, ignoring version: a
         * session on version 2 of a content counts when asked about version 5. Sessions with a
         * null main id are skipped, and an empty set gives false.
         */
        public boolean isOpened(ContentId contentId)
        {
            Set<ContentSessionImpl> contentSessionSet = getContentSessionSet();

            Iterator<ContentSessionImpl> iter = contentSessionSet.iterator();
            while (iter.hasNext())
            {
                ContentSessionImpl session = iter.next();
                
                ContentId id = session.getMainContentId();
                if (id != null && id.equalsIgnoreVersion(contentId))
                {
                    return true;
                }
            }
            
            return false;
        }

        public int getNumberOfOpened()
        {
            
            // Counts registered sessions, not distinct contents, so two sessions on one content
            // count as two.
            return getContentSessionSet().size();
        }
        
        public void registerContentSession(ContentSessionImpl contentSession)
        {
            Set<ContentSessionImpl> contentSessionSet = getContentSessionSet();
            
            // A session already present (by equals/hashCode) is not added twice; removing one that
            // is absent does nothing.
            contentSessionSet.add(contentSession);
        }
        
        public void unregisterContentSession(ContentSessionImpl contentSession)
        {
            Set<ContentSessionImpl> contentSessionSet = getContentSessionSet();
            
            contentSessionSet.remove(contentSession);
        }

        
    }
}

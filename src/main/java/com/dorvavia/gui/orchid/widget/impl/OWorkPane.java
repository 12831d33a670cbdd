package com.dorvavia.gui.orchid.widget.impl;

import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.widget.OPane;
import com.dorvavia.orchid.widget.OPaneHandler;

/**
 * A pane, capable of editing content. This includes maintaining a ContentSession.
 */
public interface OWorkPane
    extends OPane 
{
    /**
     * The session this pane keeps for editing content.
     */
    public ContentSession getContentSession();

    /**
     * The handler the pane is managed through.
     */
    void setPaneHandler(OPaneHandler h);
	  
    /** 
	 * Execute action.
	 */

    public boolean act(OrchidContext oc, EventData event)
        throws OrchidException;

    
    /**
     * Check if the parent should put this panel to another state.
     */
    public boolean checkActivate(OrchidContext oc, EventData event) 
        throws OrchidException;

    /** Check if the parent shall remove this panel.
	 * Asks if removal is possible. If the method
	 * returns true the panel is deleted.
	 */

    public boolean checkRemove(OrchidContext oc, EventData event)
        throws OrchidException;

    /**
     *  Removes this pane from the GUI.
     */
    
    public void removePane(OrchidContext oc) throws OrchidException;

    /**
     * Reports whether the pane's content is being edited.
     */
    public boolean isInEditMode() throws OrchidException;
    
    /**
     * Returns the view state the event addresses within this pane.
     */
    public ViewState getSubViewFor(EventData ed);
}

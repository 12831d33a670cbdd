/*
 * Delivers widget events from the context to the listeners registered on the trigger that raised
 * them. For each trigger the context reports, every WidgetEventListener receives every event
 * queued for that trigger, listener by listener. Return values are ignored, so no listener can
 * stop delivery, and a failure only adds an error message before moving on.
 */
package com.dorvavia.orchid.lifecycle.impl;

import com.dorvavia.orchid.ErrorMessageException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.event.EventTrigger;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.util.MessageUtil;
import com.dorvavia.orchid.util.impl.ExceptionUtil;
import com.dorvavia.util.LocaleUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This phase processes the widget events of all widget event triggers.
 */
public class HandleWidgetEventsPhase {
	
    protected final static String CLASS = HandleWidgetEventsPhase.class
			.getName();

	protected static final Logger logger = Logger.getLogger(CLASS);

	public static int execute(OrchidContext orchidContext) throws OrchidException {
		logger.finest("Handle widget events phase");
		
        OrchidContextImpl oc = (OrchidContextImpl)orchidContext;
        
		// Always GOTO_NEXT: event handling never redirects the lifecycle here.
		int nextState = RequestHandler.GOTO_NEXT;
		
		/*
		 * Loop over all distinct triggers for valid events that should 
		 * be processed.  
		 */
		for(Iterator<EventTrigger> triggers = oc.getWidgetEventTriggers(); triggers.hasNext();) {
			EventTrigger eventTrigger = triggers.next();	
			// Null entries from the trigger iterator are skipped.
			if (eventTrigger != null && eventTrigger instanceof EventTrigger) {
                // This cast is safe given that we pass WidgetEventListener.class
                @SuppressWarnings("unchecked")
				List<WidgetEventListener> eventListeners = (List<WidgetEventListener>)eventTrigger.getEventListeners(WidgetEventListener.class);
				
				for(Iterator<WidgetEventListener> listenerIterator = eventListeners.iterator(); listenerIterator.hasNext();) {
                    WidgetEventListener eventListener = listenerIterator.next();
					/*
					 * Loop over all events for this trigger that will be delivered to 
					 * the event listener
					 */
					for(Iterator<OrchidEvent> eventIterator = oc.getWidgetEvents(eventTrigger); eventIterator.hasNext();) {
						OrchidEvent orchidEvent = eventIterator.next();
						try {
                            eventListener.processEvent(oc, orchidEvent);
                            
                        } catch (ErrorMessageException eme) {
                            ExceptionUtil.reportError(eme, oc);
                        }
                        catch (Exception e) {
                            logger.logp(Level.SEVERE, CLASS, "execute", "Exception while processing widget event", e);
                            MessageUtil.addErrorMessage(oc, LocaleUtil.format("orchid.errorOccuredDuringOperation", oc.getMessageBundle()));
                        }
					}
				}
			}
		}
		return nextState;	
	}
}

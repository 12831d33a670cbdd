/*
 * Delivers each flow event queued in the context to the flow event listeners found by walking from
 * the event's widget up through its ancestors. It works in two passes: the first builds, for every
 * event, an ordered listener list with the nearest widget first, keyed by event in a map, with
 * arrival order kept in a list; the second calls the listeners in that order. A listener returning
 * false stops delivery of that event only, and listener failures become error messages so later
 * listeners and events still run.
 */
package com.dorvavia.orchid.lifecycle.impl;

import com.dorvavia.orchid.ErrorMessageException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.event.FlowEventListener;
import com.dorvavia.orchid.event.FlowEventTrigger;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.util.MessageUtil;
import com.dorvavia.orchid.util.impl.ExceptionUtil;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.util.LocaleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This phase processes all flow events, passing each one to the flow event
 * listeners of its widget and of the widget's ancestors.
 */
public class HandleFlowEventsPhase {

	protected final static String CLASS = HandleFlowEventsPhase.class.getName();

	protected static final Logger logger = Logger.getLogger(CLASS);

	/**
	 * @see com.dorvavia.orchid.event.FlowEventListener
	 */
	public static int execute(OrchidContext oc) throws OrchidException {

		logger.finest("Handle flow events phase");

		int nextState = RequestHandler.GOTO_NEXT;

		// This list keeps arrival order, which iterating the HashMap would not.
		List<OrchidEvent> flowEventOrder = new ArrayList<OrchidEvent>();
		Map<OrchidEvent, List<FlowEventListener>> flowEventMap = new HashMap<OrchidEvent, List<FlowEventListener>>();
		for (Iterator<OrchidEvent> flowEventIterator = ((OrchidContextImpl) oc)
				.getFlowEvents(); flowEventIterator.hasNext();) {
			OrchidEvent event = flowEventIterator.next();

			OWidget currentWidget = event.getWidget();

			// propagateFurther stays true in this loop, so the walk continues until getParent
			// yields null; stopping is decided only in the delivery pass.
			boolean propagateFurther = true;

			List<FlowEventListener> propagationOrder = new ArrayList<FlowEventListener>();

			// walk up the widget hierarchy
			while (propagateFurther && currentWidget != null) {
				
				FlowEventTrigger trigger = null;
				
				if (currentWidget instanceof FlowEventTrigger)
					trigger = (FlowEventTrigger) currentWidget;
				
				if (trigger != null)
				{
					// This cast is normally safe as long as we ask for FlowEventListeners
					@SuppressWarnings("unchecked")
					List<FlowEventListener> flowEventListeners = (List<FlowEventListener>)trigger.getEventListeners(FlowEventListener.class);
					
					for (Iterator<FlowEventListener> flowEventListenerIterator = flowEventListeners
							.iterator(); flowEventListenerIterator.hasNext();) {
	
						FlowEventListener flowEventListener = flowEventListenerIterator
								.next();
						propagationOrder.add(flowEventListener);
					}
				}

				if (propagateFurther)
				{
					if (trigger != null)
					{
						// Both branches ask the same widget for its parent; for a trigger it is
						// read through the FlowEventTrigger type.
						currentWidget = trigger.getParent();
					} else
					{
						currentWidget = currentWidget.getParent();
					}
				}
			}

			flowEventMap.put(event, propagationOrder);
			flowEventOrder.add(event);
		}

		for (Iterator<OrchidEvent> flowEventIterator = flowEventOrder.iterator(); flowEventIterator
				.hasNext();) {
			OrchidEvent event = flowEventIterator.next();

			List<FlowEventListener> propagationOrder = flowEventMap.get(event);

			for (Iterator<FlowEventListener> listenerIter = propagationOrder.iterator(); listenerIter
					.hasNext();) {
				FlowEventListener flowEventListener = listenerIter.next();
				try {
				    boolean propagate = flowEventListener.processEvent(oc,
							event);
					if (!propagate) {
						// The break leaves only this event's listener loop; the next event is
						// still delivered.
						break;
					}
				} catch (ErrorMessageException eme) {
					// After reporting, the loop goes on to the next listener, just as if the
					// listener had allowed propagation.
					ExceptionUtil.reportError(eme, oc);
				} catch (Exception e) {
					logger.logp(Level.WARNING, CLASS,
							"execute",
							"Exception while processing flow event", e);
					MessageUtil.addErrorMessage(oc, LocaleUtil.format(
							"orchid.errorOccuredDuringOperation", oc
									.getMessageBundle()));
				}
			}

		}
		return nextState;
	}
}

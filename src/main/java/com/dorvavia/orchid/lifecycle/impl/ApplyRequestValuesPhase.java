/*
 * Runs the decode step of the request lifecycle: it takes the widget tree stored in the context
 * and asks its root to decode the request, returning a code that tells RequestHandler where to
 * continue.
 */
package com.dorvavia.orchid.lifecycle.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OrchidTree;

import java.util.logging.Logger;

public class ApplyRequestValuesPhase {

	protected final static String CLASS = ApplyRequestValuesPhase.class.getName();

	protected static final Logger logger = Logger.getLogger(CLASS);

	public static int execute(OrchidContext oc) throws OrchidException {

		OrchidContextImpl orchidContext = (OrchidContextImpl) oc;

		OrchidTree tree = orchidContext.getOrchidTree();

		int nextState = RequestHandler.GOTO_NEXT;

		// now the tree is set, apply request values to the
		// widget tree

		if (tree == null) {
			logger.finest("No tree widget");
			// With no tree there is nothing to decode, so the phase jumps straight to rendering
			// instead of returning GOTO_NEXT.
			return RequestHandler.GOTO_RENDER;
		}

		logger.finest("Decoding tree widget.");

		OWidget root = tree.getRoot();

		root.decode(orchidContext);

		return nextState;
	}
}

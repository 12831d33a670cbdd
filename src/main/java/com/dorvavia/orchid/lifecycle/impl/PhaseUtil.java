package com.dorvavia.orchid.lifecycle.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OrchidTree;
import com.dorvavia.orchid.widget.impl.OrchidTreeImpl;

import java.util.logging.Logger;

public class PhaseUtil {

	protected final static String CLASS = PhaseUtil.class.getName();

	protected static final Logger logger = Logger.getLogger(CLASS);

	/**
	 * Create a new tree instance, store it in the context and initialize it
	 * @param orchidContext the context used
	 * @param widget the root widget
	 * @param treeId the treeId string
	 */
	static void createAndInitTree(OrchidContext orchidContext, OWidget widget, String treeId) throws OrchidException {
		OrchidTree tree = new OrchidTreeImpl();
		tree.setTreeId(treeId);
		tree.setRoot(widget);
		((OrchidContextImpl)orchidContext).setOrchidTree(tree);
		// Init runs only after the tree is stored in the context, so code reached during init can
		// already find the tree there.
		tree.init(orchidContext);
	}

}

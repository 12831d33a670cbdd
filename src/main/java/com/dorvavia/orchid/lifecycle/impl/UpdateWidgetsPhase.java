/*
 * Phase that calls update on the root widget of the context's tree, building a timed-out page tree
 * first when the context has none. It always returns GOTO_NEXT, so RequestHandler runs the render
 * phase next.
 */
package com.dorvavia.orchid.lifecycle.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OrchidTree;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateWidgetsPhase
{
    protected static final String CLASS = UpdateWidgetsPhase.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    public static int execute(OrchidContext oc) throws OrchidException
    {
    	logger.finest("Update widgets phase");

        OrchidContextImpl orchidContext = (OrchidContextImpl) oc;

        OrchidTree tree = orchidContext.getOrchidTree();
        if (tree == null)
        {
            logger.logp(Level.SEVERE, CLASS, "execute", "ORCHID TREE IS NULL, CAN NOT UPDATE WIDGETS");
            PhaseWidgets.OTopURLPage timedOutWidget = new PhaseWidgets.OTopURLPage();
            PhaseUtil.createAndInitTree(orchidContext, timedOutWidget, "windowTimedOut");
            // The tree is read back from the context after createAndInitTree builds the
            // replacement page.
            tree = orchidContext.getOrchidTree();
        }

        logger.logp(Level.FINE, CLASS, "execute", "Update tree");

        OWidget topWidget = tree.getRoot();
        if (topWidget == null)
        {
            // An empty tree skips the update but still returns GOTO_NEXT, so the render phase runs
            // and exits at its own root check.
            return RequestHandler.GOTO_NEXT;
        }
        topWidget.update(orchidContext);

        return RequestHandler.GOTO_NEXT;
    }
}

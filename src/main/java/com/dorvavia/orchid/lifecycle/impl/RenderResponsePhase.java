/*
 * Final request phase: renders the root of the context's widget tree, substituting a timed-out
 * page tree when none was set, then clears queued messages. It always returns GOTO_EXIT, so
 * nothing runs after it.
 */
package com.dorvavia.orchid.lifecycle.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.util.MessageUtil;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OrchidTree;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RenderResponsePhase
{
    protected static final String CLASS = RenderResponsePhase.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    public static int
            execute(OrchidContext oc) throws OrchidException, IOException
    {
        logger.finest("Render response phase");

        OrchidContextImpl orchidContext = (OrchidContextImpl) oc;

        OrchidTree tree = orchidContext.getOrchidTree();
        if (tree == null) {
            logger.logp(Level.SEVERE, CLASS, "execute", "MISSING TARGET FRAME TO RENDER");
            PhaseWidgets.OTopURLPage timedOutWidget = new PhaseWidgets.OTopURLPage();
            PhaseUtil.createAndInitTree(orchidContext, timedOutWidget, "windowTimedOut");
            // The tree is read back from the context after createAndInitTree builds the
            // replacement page.
            tree = orchidContext.getOrchidTree();
        }

        logger.logp(Level.FINE, CLASS, "execute", "Render frame");

        OWidget topWidget = tree.getRoot();
        if (topWidget == null)
            return RequestHandler.GOTO_EXIT;

        // Render the tree
        topWidget.render(orchidContext);

        // Messages are cleared only after a render, so each is shown once; an empty tree returns
        // earlier and keeps them.
        MessageUtil.clearMessages(oc);

        return RequestHandler.GOTO_EXIT;
    }
}

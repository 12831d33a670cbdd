/*
 * Shows one submit button that asks the index server to rebuild the index named by this widget's
 * IndexConfigPolicy. initSelf builds and wires the button, and the listener does all the work on
 * click. Success is reported with an info message, and any failure is logged and passed to
 * handleError. localRender only draws the button.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.impl.IndexConfigPolicy;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.search.index.impl.IndexServer;
import com.dorvavia.cm.search.index.impl.LegacyIndexServerApplicationUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.util.MessageUtil;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.pear.impl.InternalApplicationUtil;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.logging.Level;

/**
 * Widget for rebuilding a CM index.
 *
 * This widget will start a rebuild from its index configuration using an index server.
 */
public class OIndexRebuildPolicyWidget extends OFieldPolicyWidget implements Editor, Viewer {

    private OSubmitButton rebuildButton;

    @Override
    public void initSelf(final OrchidContext oc) throws OrchidException {

        rebuildButton = new OSubmitButton();

        addAndInitChild(oc, rebuildButton);

        rebuildButton.setLabel(LocaleUtil.format("cm.label.RebuildIndex", oc.getMessageBundle()));

        rebuildButton.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent e) throws OrchidException {
                try {
                    // Fetches the policy again from the policy CM server of the servlet context's
                    // CM client, keyed by this widget's content id, and casts it to
                    // IndexConfigPolicy. A lookup failure or a policy of another type throws, and
                    // the catch below handles it.
                    final IndexConfigPolicy policy = (IndexConfigPolicy)
                            InternalApplicationUtil.getCmClient(
                                    ((OrchidContextImpl)oc).getServletContext()).getPolicyCMServer()
                            .getPolicy(getPolicy().getContentId());

                        IndexServer indexServer =
                                LegacyIndexServerApplicationUtil.getIndexServer(
                                    ((OrchidContextImpl) oc).getServletContext());

                    // The info message is added only after this call returns, so it reports that
                    // the rebuild has started, not that it has finished.
                    indexServer.rebuild(policy.getIndexName(), true);
                    MessageUtil.addInfoMessage(oc, LocaleUtil.format("cm.msg.IndexRebuildStarted",
                        oc.getMessageBundle()));
                } catch (Exception ex) {
                    // Every exception, including a ClassCastException from the cast above, ends
                    // here. It is logged at WARNING and shown to the user through handleError with
                    // a localized text.
                    logger.logp(Level.WARNING, CLASS, "processEvent",
                            "Exception when rebuilding index", ex);

                    handleError(LocaleUtil.format("cm.msg.ErrorRebuildingIndex",
                        oc.getMessageBundle()), ex, oc);
                }
            }
        });
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException {
        rebuildButton.render(oc);
    }
}

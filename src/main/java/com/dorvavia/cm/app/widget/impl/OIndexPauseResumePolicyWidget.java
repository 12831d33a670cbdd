/*
 * Renders two submit buttons that pause and resume the index server found through the servlet
 * context, keeping one of them enabled to match whether the server is paused. initSelf creates the
 * buttons and wires their listeners. Each click calls the server and then setEnabled. localRender
 * looks the server up again and calls setEnabled before drawing, so the button state follows the
 * server on every render.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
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
import com.dorvavia.pear.impl.ApplicationException;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.logging.Level;

public class OIndexPauseResumePolicyWidget extends OFieldPolicyWidget
implements Editor, Viewer {
    /**
     * Both buttons are created in initSelf, and setEnabled and localRender need initSelf to have
     * run first.
     */
    private OSubmitButton pauseButton;
    private OSubmitButton resumeButton;

    @Override
    public void initSelf(final OrchidContext oc) throws OrchidException {
        pauseButton = new OSubmitButton();
        resumeButton = new OSubmitButton();

        addAndInitChild(oc, pauseButton);
        addAndInitChild(oc, resumeButton);

        // Labels are resolved once, at init, from the context's message bundle.
        pauseButton.setLabel(LocaleUtil.format("cm.label.PauseIndex", oc.getMessageBundle()));
        resumeButton.setLabel(LocaleUtil.format("cm.label.ResumeIndex", oc.getMessageBundle()));

        pauseButton.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent e)
            throws OrchidException {
                try {
                    // The server is looked up on each click rather than cached. A lookup failure
                    // arrives as an OrchidException and is handled by the catch below, like a
                    // failed pause.
                    IndexServer indexServer = getIndexServer(oc);

                    indexServer.pause();
                    MessageUtil.addInfoMessage(oc,
                        LocaleUtil.format("cm.msg.IndexPaused", oc.getMessageBundle()));

                    // Refreshes the buttons from the server's new state; for example, isPaused
                    // true disables pause and enables resume. Its RemoteException also falls into
                    // the catch, so a failed state query is reported as a pausing error.
                    setEnabled(indexServer);
                    
                } catch (Exception ex) {
                    logger.logp(Level.WARNING, CLASS, "processEvent",
                            "Exception when pausing index", ex);

                    handleError(LocaleUtil.format("cm.msg.ErrorPausingIndex",
                        oc.getMessageBundle()), ex, oc);
                }
            }
        });

        resumeButton.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent e)
            throws OrchidException {
                try {
                    IndexServer indexServer = getIndexServer(oc);
                    indexServer.resume();

                    MessageUtil.addInfoMessage(oc,
                        LocaleUtil.format("cm.msg.IndexResumed", oc.getMessageBundle()));

                    // Same refresh as after pausing; with isPaused false, resume is disabled and
                    // pause enabled.
                    setEnabled(indexServer);
                    
                } catch (Exception ex) {
                    logger.logp(Level.WARNING, CLASS, "processEvent",
                            "Exception when resuming index", ex);

                    handleError(LocaleUtil.format("cm.msg.ErrorResumingIndex",
                        oc.getMessageBundle()), ex, oc);
                }
            }
        });
    }
    
    /**
     * Three cases. A paused server enables only resume, and a running server enables only pause. A
     * null server, as left by a failed lookup in localRender, disables both, so no click can reach
     * a missing server.
     */
    private void setEnabled(IndexServer indexServer)
    throws RemoteException {
        if (indexServer != null && indexServer.isPaused()) {
            pauseButton.setEnabled(false);
            resumeButton.setEnabled(true);
        } else if (indexServer != null) {
            resumeButton.setEnabled(false);
            pauseButton.setEnabled(true);
        } else {
            pauseButton.setEnabled(false);
            resumeButton.setEnabled(false);
        }
    }

    /**
     * Needs oc to be an OrchidContextImpl to reach the servlet context. ApplicationException is
     * wrapped, so callers only have to handle OrchidException.
     */
    private IndexServer getIndexServer(OrchidContext oc) throws OrchidException {
        try {
            return LegacyIndexServerApplicationUtil.getIndexServer(
                ((OrchidContextImpl) oc).getServletContext());

        } catch (ApplicationException e) {
            throw new OrchidException(e);
        }
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException {
        IndexServer indexServer = null;

        try {
            indexServer = getIndexServer(oc);
        } catch (OrchidException e) {
            // A lookup failure is not an error here: it is logged at FINE and leaves indexServer
            // null, which setEnabled turns into two disabled buttons.
            logger.log(Level.FINE, "Failed to get index server, disabling buttons", e);
        }
       
        setEnabled(indexServer);

        pauseButton.render(oc);
        resumeButton.render(oc);
    }
}

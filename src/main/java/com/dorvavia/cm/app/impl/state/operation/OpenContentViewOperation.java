/*
 * Replaces the current view with a new content view widget bound to a fresh content session, built
 * from the view state, whose context name is "orchid".
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.orchid.widget.impl.OContentViewWidget;

/**
 * Operation that sets the view to {@link OContentViewWidget}.
 * 
 */
public class OpenContentViewOperation implements Operation
{
    public void execute(ViewState viewState) {
        OContentViewWidget viewWidget = new  OContentViewWidget(viewState);
        
        ContentSessionImpl contentSession = new ContentSessionImpl(viewState);
        contentSession.setContextName("orchid");
        
        viewWidget.setContentSession(contentSession);
        
        viewState.setView(viewWidget);
    }
}

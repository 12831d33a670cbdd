/*
 * Layout where the whole window is a single frame named "work". Its tree is built from the top
 * widget external id given at construction, and only that one frame is registered as state.
 */
package com.dorvavia.orchid.session.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;

public class FullWindowDefinition extends WindowLayoutDefinition {
    /**
     * This is the same name as the work frame in FrameSetDefinition.
     */
    public static final String FULL_WINDOW_NAME = "work";

    private final String _topWidgetExternalId;

    public FullWindowDefinition(String topWidgetExternalId) {
        this._topWidgetExternalId = topWidgetExternalId;
    }

    @Override
    public boolean isFullWindow() {
        return true;
    }

    @Override
    public void initializeTrees(OrchidContext orchidContext, WindowStateImpl windowState) throws OrchidException {
        initializeTree(orchidContext, windowState, FULL_WINDOW_NAME, _topWidgetExternalId);
    }

    @Override
    public void addFramesAsState(OrchidContext oc, WindowStateImpl windowState, StateManager stateManager) throws OrchidException {
        stateManager.addFrameState(oc, windowState, FullWindowDefinition.FULL_WINDOW_NAME);
    }
}

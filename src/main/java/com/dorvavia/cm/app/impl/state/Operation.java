/*
 * A step run against a ViewState on state entry or transition.
 */
package com.dorvavia.cm.app.impl.state;

import com.dorvavia.cm.app.impl.ViewState;

/**
 * Execute some code.
 */
public interface Operation {
    public void execute(ViewState viewState) throws StateMachineException;
}

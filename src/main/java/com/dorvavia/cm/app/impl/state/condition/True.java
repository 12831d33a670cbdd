/*
 * Ignores the view state entirely and returns true without reading the session or throwing.
 */
package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.StateMachineException;

/** 
 * Condition that always is true.
 *
 */ 
public class True implements Condition {
    public boolean test(ViewState viewState) throws StateMachineException {
        return true;
    }
}

/*
 * Adds a localized info message to the view state, but only when the supplied condition holds for
 * that view state at execution time.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.util.LocaleUtil;

public class AddInfoMessage
    implements Operation
{
    private final String infoMessage;
    private final Condition condition;

    public AddInfoMessage(Condition condition, String infoMessage) {
        this.infoMessage = infoMessage;
        this.condition = condition;
    }    

    public void execute(ViewState mv) throws StateMachineException {
        if (this.condition.test(mv)) {
            // infoMessage is a message key, resolved through the view state's own message bundle.
            mv.addInfoMessage(LocaleUtil.format(infoMessage,
                mv.getMessageBundle()));
        }
    }
}

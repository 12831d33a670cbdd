/*
 * Puts the content session into insertion mode. It sets the session mode to 1 and installs a new
 * insertion-arguments widget, bound to the session, as the top widget. It then titles the session
 * with the top policy's content name and adds an info message asking the user to choose where to
 * insert. Any exception on the way is wrapped in a StateMachineException that carries a
 * localizable message key.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.app.widget.impl.OInsertionArguments;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.util.LocaleUtil;

import java.util.logging.Logger;

public class PrepareInsertionOperation
    implements Operation
{
    private static final String CLASS = PrepareInsertionOperation.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    @Override
    public void execute(ViewState viewState) throws StateMachineException
    {
        try {
            ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);

            // The policy is used only for the title below; a null here surfaces as an exception in
            // that step and is wrapped by the catch.
            Policy policy = session.getTopPolicy();

            session.setMode(1);

            OInsertionArguments insertArguments = new OInsertionArguments();
            insertArguments.setContentSession(session);

            session.setTopWidget(insertArguments);

            // The content name fills the first placeholder of the localized pattern, which is
            // formatted with the session's locale and message bundle.
            session.setSessionTitle(LocaleUtil.format("cm.msg.Inserting", new Object[] {
                    policy.getContent().getName()},
                session.getLocale(), session.getMessageBundle()));
            viewState.addInfoMessage(LocaleUtil.format("cm.msg.ChooseWhereToInsert", session
                .getMessageBundle()));
        }
        catch (Exception e) {
            throw new StateMachineException("Could not prepare insertion values",
                "cm.msg.CouldNotPrepareInsertionArguments", e);
        }
        finally {
            // Runs on success and on failure, so the exit is logged even when the wrapped
            // exception propagates.
            logger.exiting(CLASS, "execute");
        }
    }

}

/*
 * Sets the session title from the message bundle entry whose key is stored in the session value
 * "titleOfNewContent". The value is cast to String, so a value of another type raises a
 * ClassCastException.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.util.LocaleUtil;

public class SetNewContentSessionTitleOperation implements Operation
{
    @Override
    public void execute(ViewState viewState) throws StateMachineException
    {
        ContentSessionImpl contentSession = ContentSessionUtil.getContentSession(viewState);

        contentSession.setSessionTitle(LocaleUtil.format(
            (String) contentSession.getValue("titleOfNewContent"),
            contentSession.getMessageBundle()));
    }
}

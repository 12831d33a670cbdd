/*
 * Registers the user whose record is addressed by the session's content id, using the login name
 * and password that earlier steps stored in the session. The user is looked up on the
 * application's user server by the minor number of that id. Registration happens only when the
 * user is not yet registered and both credentials are present; otherwise nothing changes.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.ContentSessionConstants;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.CMApplication;
import com.dorvavia.user.server.NotUniqueException;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserServer;

public class RegisterUserOperation
    implements Operation
{
    public void execute(ViewState viewState) throws StateMachineException
    {
        ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);

        try {
            UserServer userServer = ((CMApplication) ApplicationFactory.getApplication()).getUserServer();

            ContentId userDataId = session.getContentId();

            User user = userServer.getUserByIntegerId(userDataId.getMinor());

            String loginName = (String) session.getValue(ContentSessionConstants.USER_LOGIN_NAME);

            String password = (String) session.getValue(ContentSessionConstants.USER_PASSWORD);

            // An already registered user is left alone, so running this step again does not
            // register twice.
            if (!user.isRegistered() && loginName != null && password != null) {
                user.register(loginName, password);
            }
        }
        catch (NotUniqueException e) {
            // Caught before the general handler so that a login name that is not unique gets its
            // own message key.
            throw new StateMachineException("User not unique", "cm.msg.UserNotUnique", e);
        }
        catch (Exception e) {
            // Any other failure ends here, including a ClassCastException from the application
            // cast.
            throw new StateMachineException("Could not register user", "cm.msg.CouldNotRegisterUser",
                e);
        }
    }
}

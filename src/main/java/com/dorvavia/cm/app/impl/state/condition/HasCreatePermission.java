package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.util.PermissionFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Condition that has true if the user of the current ContentSessionImpl
 * has permission to create a content of a specific type
 *
 * @see com.dorvavia.cm.util.PermissionFactory
 */
public class HasCreatePermission implements Condition {
    private static String CLASS = HasCreatePermission.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    private String major;

    /**
     * @param major name of a content type to check the create permission for
     */
    public HasCreatePermission(String major) {
        this.major = major;
    }

    @Override
    public boolean test(ViewState viewState)
            throws StateMachineException {

        try {
            ContentSessionImpl session =
                ContentSessionUtil.getContentSession(viewState);

            PolicyCMServer cmServer = session.getPolicyCMServer();

            // The permission is checked on the user's own user-data content, identified by the
            // "UserData" major and the user's integer id.
            ContentId userContentId =
                new ContentId(cmServer.getMajorByName("UserData"),
                        session.getUser().getIntegerId());

            // The permission key pairs CREATE with the major of the named content type, not with
            // the current content's major.
            return cmServer.checkPermission(userContentId,
                PermissionFactory.create("CREATE", cmServer.getMajorByName(major)), true);
        } catch (Exception e) {
            // Any failure, such as a missing user, is logged and denies creation.
            logger.logp(Level.WARNING, CLASS, "test", "Could not check create permission", e);
            return false;
        }
    }
}

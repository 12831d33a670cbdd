/*
 * Tests whether the session's current content grants a named permission to the user.
 * PermissionFactory builds the permission key from the permission name and a major. That major is
 * the content id's own major, unless a major name was given, in which case the server resolves the
 * name. If the server check fails for READ or WRITE, the content still passes when
 * Capabilities.isMyUserData accepts it. A null content id or any exception gives false.
 */
package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Capabilities;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.util.PermissionFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Condition that has true if the user of the current ContentSessionImpl
 * has the specified permission (like READ or WRITE) for the content
 * in view state.
 *
 * @see com.dorvavia.cm.util.PermissionFactory
 */
public class HasPermission implements Condition {
    private static String CLASS = HasPermission.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    private String permission;
    /**
     * Optional; it stays null with the one-argument constructor, so the content id's own major is
     * used.
     */
    private String majorName;

    /**
     * @param permission a permission like READ, WRITE
     */
    public HasPermission(String permission) {
        this.permission = permission;
    }

    public HasPermission(String majorName, String permission) {
        this.majorName = majorName;
        this.permission = permission;
    }
    
    @Override
    public boolean test(ViewState viewState)
            throws StateMachineException {

        try {
            ContentSessionImpl contentSession =
                    ContentSessionUtil.getContentSession(viewState);

            ContentId id = contentSession.getContentId();
            if (id == null){
                return false;
            }

            PolicyCMServer cmServer = contentSession.getPolicyCMServer();
            // This is the default major: content with major 7 yields a key built from the
            // permission name and 7.
            int major = id.getMajor();
            
            if(majorName != null) {
                major =  cmServer.getMajorByName(majorName);
            }
            
            String key = PermissionFactory.create(permission, major);

            // The id checked is always the current content, even when the major comes from
            // majorName.
            boolean hasPermission = cmServer.checkPermission(id, key, true);

            if(!hasPermission && ("READ".equals(permission) || "WRITE".equals(permission))) {
                // READ and WRITE are also granted on the user's own user data
                hasPermission = Capabilities.isMyUserData(id, cmServer);
            }
            
            return hasPermission;
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "test", "Could not check permission", e);
            return false;
        }
    }

    @Override
    public String toString() {
        return "HasPermission: permission=" + permission;
    }
}

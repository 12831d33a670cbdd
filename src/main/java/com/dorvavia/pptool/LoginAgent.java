/*
 * Ties a user session to the CM server. login authenticates with the user server and makes the
 * returned caller current on the CM server; logout ends that caller's session and clears it. Any
 * failure in either step becomes a PpToolSystemExitException, which PpTool.main turns into exit
 * status 1.
 */
package com.dorvavia.pptool;

import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserServer;

public class LoginAgent {
    private final UserServer userServer;
    private final PolicyCMServer cmServer;

    public LoginAgent(PolicyCMServer cmServer, UserServer userServer) {
        this.cmServer = cmServer;
        this.userServer = userServer;
    }

    public void login(String username, String password) {
        try {
            Caller caller = userServer.loginAndMerge(username, password, Caller.NOBODY_CALLER);
            cmServer.setCurrentCaller(caller);            
        } catch (Exception e) {
            throw new PpToolSystemExitException("Failed to login user: '" + username + "'", e);
        }
    }

    public void logout() {
        try {
            Caller caller = cmServer.getCurrentCaller();
            // With no current caller there is nothing to end, so logout without a prior login does
            // nothing.
            if (caller != null) {
                userServer.getUserByUserId(caller.getUserId()).logout(caller);
                cmServer.setCurrentCaller(null);
            }
        } catch (Exception e) {
            throw new PpToolSystemExitException("Failed to logout user", e);
        }
    }
}

/*
 * List entry for one user that keeps its UserInfo and uses that info's user id as the principal.
 * getUserId casts the stored principal back to UserId.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.app.util.impl.UserInfo;
import com.dorvavia.user.server.UserId;

public class UserListEntry extends PrincipalListEntry {
    
    private UserInfo userInfo;
    
    public UserListEntry(UserInfo userInfo, String name, String id) {
        super(userInfo.getUserId(), name, id);
        this.userInfo = userInfo;
    }
    
    public UserInfo getUserInfo() {
        return userInfo;
    }
    
    public UserId getUserId() {
        return (UserId) principalId;
    }
    
}

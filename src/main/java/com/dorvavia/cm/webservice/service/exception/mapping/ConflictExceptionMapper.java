/*
 * Builds the response for a ConflictException about locked content. It logs the conflict and asks
 * the injected PolicyCMServer for the lock on that content. When a lock exists, it loads the
 * locking user as content and lists their id and names as plain-text key=value lines. A failure in
 * this lookup is logged, and the response still goes out with whatever text was built so far and
 * the status code the exception carries.
 */
package com.dorvavia.cm.webservice.service.exception.mapping;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.webservice.exception.ConflictException;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
@Singleton
public class ConflictExceptionMapper implements ExceptionMapper<ConflictException> {

    private static final Logger LOG = LogUtil.getLog();

    @Inject
    private PolicyCMServer cmServer;

    @Override
    public Response toResponse(ConflictException e) {
        // The exception itself chooses the log level, so the code that throws it decides how loud
        // a conflict is.
        LOG.log(e.getLogLevel(), "conflict exception! content already locked: " + e.getContentId().getContentIdString(), e);
        StringBuilder msg = new StringBuilder();
        try {
            ContentId contentId = e.getContentId().getContentId();
            LockInfo lockInfo = cmServer.getLockInfo(contentId);
            // With no lock info the body stays empty, but the exception's status code is still
            // returned.
            if(lockInfo != null) {
                msg.append("contentId=").append(contentId.getContentIdString()).append("\n");
                UserData userData = getConflictingLockUserData(lockInfo);
                msg.append("firstName=").append(userData.getFirstname()).append("\n");
                msg.append("surname=").append(userData.getSurname()).append("\n");
                msg.append("loginName=").append(userData.getLoginName()).append("\n");
                msg.append("userId=").append(userData.getUserId().getPrincipalIdString()).append("\n");
            } else {
                LOG.log(Level.INFO, "cannot fetch lock info for content: " + e.getContentId().getContentIdString()); 
            }
        } catch (Exception exception) {
            LOG.log(Level.WARNING, "cannot fetch lock info for content: " + e.getContentId().getContentIdString(), exception);
        } 
        return Response.status(e.getHttpCode())
            .entity(msg.toString())
            .type("text/plain; charset=UTF-8")
            .build();
    }

    /**
     * Treats the locker's principal id string as an external content id and casts the loaded
     * content to UserData. A CMException or ClassCastException here propagates to the catch in
     * toResponse.
     */
    private UserData getConflictingLockUserData(LockInfo lockInfo) throws CMException {
        String userIdString = lockInfo.getLocker().getUserId().getPrincipalIdString();
        UserData userData = (UserData) cmServer.getContent(new ExternalContentId(userIdString));
        return userData;
    }



}

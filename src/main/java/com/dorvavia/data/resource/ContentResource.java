/*
 * Serves content over REST. Each method gets a caller, installs it on util, and releases it in a
 * finally block whether the request succeeds or throws. A read answers not-modified on a matching
 * ETag, forwards a symbolic id, and otherwise returns the mapped model of the versioned id. A
 * create refuses an If-Match header. An update checks write permission, holds an If-Match lock
 * around the update, and returns the new version read back through the read mapping.
 */
package com.dorvavia.data.resource;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.data.service.DataApiUtil;
import com.dorvavia.data.service.ErrorResponseException;
import com.dorvavia.data.service.IfMatchLock;
import com.dorvavia.model.Model;
import com.dorvavia.user.server.Caller;

import java.io.InputStream;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The "content/" resource of ContextParams.getContentPath(): reads a content as its custom model
 * (a symbolic id is redirected to its current version), creates one from a model and updates one
 * (If-Match the latest version), all as the caller of the X-Auth-Token.
 */
@Path("content")
public class ContentResource {
    @GET
    @Path("contentid/{id}")
    public Response get(@PathParam("id") String id, @Context DataApiUtil util) throws ErrorResponseException {
        // Only reads pass util.anonymousReadAccess() to getLoggedInCaller; create and update call
        // it without that argument.
        Caller caller = util.getLoggedInCaller(util.anonymousReadAccess());
        util.setCaller(caller);
        try {
            ContentId cid = util.parseId(id);
            // The ETag check comes before both the symbolic-id forward and the permission check,
            // so a matching ETag returns before checkReadPermission runs.
            if (util.etagMatched(cid)) {
                return util.notModified(cid);
            }
            if (cid.isSymbolicId()) {
                return util.forwardTo(cid);
            }
            util.checkReadPermission(cid);
            // Once a symbolic id has returned above, the id is cast to VersionedContentId.
            VersionedContentId vid = (VersionedContentId) cid;
            return util.responseWithData(vid, util.get(util.mapRead(vid), vid));
        } finally {
            util.releaseCaller(caller);
        }
    }

    @POST
    public Response create(InputStream data, @Context DataApiUtil util) throws ErrorResponseException {
        Caller caller = util.getLoggedInCaller();
        util.setCaller(caller);
        try {
            util.assertNullIfMatchHeader();
            Model model = util.getModel(data);
            return util.respondCreated(util.create(util.mapCreate(model), model));
        } finally {
            util.releaseCaller(caller);
        }
    }

    @PUT
    @Path("contentid/{id}")
    public Response update(@PathParam("id") String id, InputStream data, @Context DataApiUtil util)
            throws ErrorResponseException {
        Caller caller = util.getLoggedInCaller();
        util.setCaller(caller);
        try {
            // getContentId() reduces the parsed id to its content id before the permission check,
            // the If-Match lock and the update use it.
            ContentId cid = util.parseId(id).getContentId();
            util.checkWritePermission(cid);
            Model model = util.getModel(data);
            // The lock is taken only after the body is parsed, and it is released in its own
            // finally inside the caller's, so it is freed before the caller is.
            IfMatchLock lock = util.verifyAndLockIfNeeded(cid);
            try {
                VersionedContentId vid = util.update(util.mapUpdate(cid, model), cid, model);
                return util.responseWithData(vid, util.get(util.mapRead(vid), vid));
            } finally {
                util.releaseLock(lock);
            }
        } finally {
            util.releaseCaller(caller);
        }
    }
}

/*
 * Keeps response header values in a ResponseHeader and derives some of them from a content object:
 * the access level from read-permission checks, and the ETag and last-modified time from its
 * version info. Plain getters and setters pass straight through to the held headers. apply hands
 * the whole held set to the ResponseHeaderApplicator in one call.
 */
package com.dorvavia.cm.servlet.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.user.server.Caller;

public class ContentResponseHeaderImpl implements ContentResponseHeader {

    private ResponseHeader _headers;
    private ResponseHeaderApplicator _applicator;

    public ContentResponseHeaderImpl(ResponseHeaderApplicator applicator) {
        // Uses a new ResponseHeaderImpl as the header store.
        this(new ResponseHeaderImpl(), applicator);
    }

    public ContentResponseHeaderImpl(ResponseHeader headers,
            ResponseHeaderApplicator applicator) {
        _headers = headers;
        _applicator = applicator;
    }

    public long getLastModified() {
        return _headers.getLastModified();
    }

    public void setLastModified(long lastModified) {
        _headers.setLastModified(lastModified);
    }

    public String getETag() {
        return _headers.getETag();
    }

    public void setETag(String etag) {
        _headers.setETag(etag);
    }

    public String getAccessLevel() {
        return _headers.getAccessLevel();
    }

    public void setAccessLevel(String accessLevel) {
        _headers.setAccessLevel(accessLevel);
    }

    public int getMaxAge() {
        return _headers.getMaxAge();
    }

    public void setMaxAge(int maxAge) {
        _headers.setMaxAge(maxAge);
    }

    public String getLocation() {
        return _headers.getLocation();
    }

    public void setLocation(String location) {
        _headers.setLocation(location);
    }

    public String getContentLocation() {
        return _headers.getContentLocation();
    }

    public void setContentLocation(String location) {
        _headers.setContentLocation(location);
    }

    public void apply() {
        _applicator.applyHeaders(_headers);
    }

    public boolean setAccessLevel(ContentRead content, ReadOnlyCMServer cmServer)
            throws CMException {
        ContentId contentId = content.getContentId();
        String readPermission = PermissionFactory.create("READ", contentId);

        String accessLevel = null;

        // Saved first because the public check below temporarily replaces the caller on the
        // server.
        Caller currentCaller = cmServer.getCurrentCaller();

        try {

            /* Set the caller to "nobody" to test if read is allowed. */
            
            cmServer.setCurrentCaller(Caller.NOBODY_CALLER);

            // Checking as the nobody caller tells whether the content can be read without any
            // identity, which makes it public.
            boolean isPublic = cmServer.checkPermission(contentId,
                    readPermission, false);

            if (isPublic) {
                accessLevel = "public";
            }

        } finally {
            // Restored in finally so that a failing permission check does not leave the server
            // acting as nobody.
            cmServer.setCurrentCaller(currentCaller);
        }

        // The real caller is checked only when the content is not public; if no caller was set,
        // the level stays null.
        if (accessLevel == null) {
            if (currentCaller != null) {
                if (cmServer.checkPermission(contentId, readPermission, true)) {
                    accessLevel = "private";
                }
            }
        }

        // Called even when neither check grants read, so null is passed on to the held headers in
        // that case.
        setAccessLevel(accessLevel);

        // True for public or private and false otherwise. For example, content that nobody may
        // read, with no current caller, returns false.
        return accessLevel != null;
    }

    public void setETag(ContentRead content) throws CMException {
        // An uncommitted version leaves the ETag untouched; a committed one uses the content id
        // string, which HeaderSetterResponseHeaderApplicator writes in quotes.
        if(content.getVersionInfo().isCommitted()) {
            setETag(content.getContentId().getContentIdString());
        }
    }

    public void setLastModified(ContentRead content) throws CMException {
        VersionInfo versionInfo = content.getVersionInfo();

        // As with the ETag, an uncommitted version sets nothing, so any earlier last-modified
        // value remains.
        if (versionInfo.isCommitted()) {
            long lastModified = versionInfo.getCommitted();
            setLastModified(lastModified);
        }
    }

    public void setContentType(String contentType) {
        _headers.setContentType(contentType);
    }

    public String getContentType() {
        return _headers.getContentType();
    }

}

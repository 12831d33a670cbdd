/*
 * Response headers that can be filled from a content object (access level, ETag, last-modified
 * time) plus a content type, and then written out by apply.
 */
package com.dorvavia.cm.servlet.impl;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;

public interface ContentResponseHeader extends ResponseHeader {

    public void apply();

    public boolean setAccessLevel(ContentRead content, ReadOnlyCMServer server) throws CMException;

    public void setETag(ContentRead content) throws CMException;

    public void setLastModified(ContentRead content) throws CMException;

    public void setContentType(String string);

}

/*
 * Resolves content id strings to names and component values through a PolicyCMServer. Both public
 * lookups go through getContent, which parses the id and then fetches the content. A parse or
 * fetch failure makes getContent return null, so getName falls back to the id itself and
 * getComponent to null. CM errors are logged as warnings rather than thrown to the caller.
 */
package com.dorvavia.statistics.support.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.statistics.support.ContentSupport;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ContentSupport implementation basing its responsibilities on the CM api.
 * 
 */
public class CmClientContentSupport implements ContentSupport {
    private static final Logger LOG = LogUtil.getLog();
    PolicyCMServer _cmServer;

    public CmClientContentSupport(PolicyCMServer cmServer) {
        _cmServer = cmServer;
    }

    @SuppressWarnings("deprecation")
    public final String getName(String contentId) throws IllegalArgumentException {
        // Starts as the id, so an unparseable or unreachable id is presented unchanged.
        String name = contentId;
        ContentRead content = getContent(contentId);
        if (content != null) {
            try {
                name = content.getName();
            } catch (CMException e) {
                LOG.log(Level.WARNING, "Couldn't get content name", e);
            }
        }
        return name;
    }

    public final String getComponent(String contentId, String group, String name)
            throws IllegalArgumentException {
        // Stays null when the content can't be found or the component read fails.
        String value = null;
        ContentRead content = getContent(contentId);
        if (content != null) {
            try {
                value = content.getComponent(group, name);
            } catch (CMException e) {
                LOG.log(Level.WARNING, "Couldn't get component " + group + ":" + name + " from "
                        + content, e);
            }
        }
        return value;
    }

    private ContentRead getContent(String contentId) {
        ContentId cid = null;
        try {
            // A malformed id leaves cid null, so no server call is made and null is returned.
            cid = ContentIdFactory.createContentId(contentId);
        } catch (IllegalArgumentException e) {
            // ignore
        }
        ContentRead content = null;
        if (cid != null) {
            try {
                content = _cmServer.getContent(cid);
            } catch (CMException e) {
                LOG.log(Level.WARNING, "Couldn't get content", e);
            }
        }
        return content;
    }

}

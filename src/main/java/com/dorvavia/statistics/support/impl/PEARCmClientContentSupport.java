/*
 * Adapts ContentSupport to an optional PEARCmClient. Without a client, every call goes to the
 * dummy support created in the one-argument constructor. With a client, the CM-backed support is
 * built on the first lookup from the client's policy CM server and then reused. Neither
 * constructor reads the config argument.
 */
package com.dorvavia.statistics.support.impl;

import com.dorvavia.cm.client.PEARCmClient;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.statistics.support.ContentSupport;
import com.dorvavia.statistics.support.ContentSupportFactory;
import com.dorvavia.util.ConfigurationException;

import java.util.logging.Logger;

/**
 * ContentSupport implementation basing its responsibilities on the PEARCMClient.
 * 
 */
public class PEARCmClientContentSupport implements ContentSupport {
    private static final Logger LOG = LogUtil.getLog();
    private PEARCmClient _pearCmClient;
    private ContentSupport _contentSupport;

    public PEARCmClientContentSupport(ConfigRead config) {
        // Without a cm client, content ids are presented as they are.
        LOG.info("No cm client present, using dummy contentsupport (content ids will not be translated to names).");
        _contentSupport = new ContentSupportFactory.DummyContentSupport();
    }

    public PEARCmClientContentSupport(ConfigRead config, PEARCmClient pearCmClient)
            throws ConfigurationException {
        // _contentSupport stays null here, which is what makes getContentSupport build the
        // CM-backed delegate on first use.
        _pearCmClient = pearCmClient;
    }

    /**
     * Creation waits until the first lookup, so the client's CM server is only asked for when a
     * name or component is actually needed; later calls reuse the same delegate.
     */
    private ContentSupport getContentSupport() {
        if (_contentSupport == null) {
            PolicyCMServer cmServer = _pearCmClient.getCmClient().getPolicyCMServer();
            _contentSupport = new CmClientContentSupport(cmServer);
        }
        return _contentSupport;
    }

    public final String getName(String contentId) throws IllegalArgumentException {
        return getContentSupport().getName(contentId);
    }

    public final String getComponent(String contentId, String group, String name)
            throws IllegalArgumentException {
        return getContentSupport().getComponent(contentId, group, name);
    }
}

/*
 * Wraps a UnifiedContentConfig for one representation and one security parent, passing factory and
 * input-template lookups through to the wrapped config. It replaces the default security parent
 * with the one given at construction. It derives the default major from the representation's
 * default input template, looking the major name up in the content server.
 */
package com.dorvavia.content.representation;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.unified.content.UnifiedContentConfig;
import com.dorvavia.unified.content.UnifiedContentFactory;

final class ContextContentConfig
    implements UnifiedContentConfig
{

    private final UnifiedContentConfig _config;
    private final ContentId _securityParent;
    private final Object _representation;
    private final PolicyCMServer _cmServer;

    ContextContentConfig(Object representation, ContentId securityParent, UnifiedContentConfig config,
            PolicyCMServer cmServer)
    {
        _representation = representation;
        _securityParent = securityParent;
        _config = config;
        _cmServer = cmServer;
    }

    public UnifiedContentFactory getUnifiedContentFactory() {
        return _config.getUnifiedContentFactory();
    }

    public ContentId getDefaultSecurityParent() {
        // Returns the parent passed in, even if it is null, and never the wrapped config's
        // default; ContextImpl passes a parent it has already resolved through its fallbacks.
        return _securityParent;
    }

    /**
     * The major is read from the "dorvavia.Client"/"major" component of the default input
     * template. Only a CMException falls back to the wrapped config's default major.
     */
    public int getDefaultMajor() {
        try {
            // The template is chosen for the representation held by this config, not for a method
            // argument.
            String majorName = _config.getDefaultInputTemplate(_representation).
                getComponent("dorvavia.Client", "major");
            return _cmServer.getMajorByName(majorName);
        }
        catch (CMException e) {
            return _config.getDefaultMajor();
        }
    }

    public InputTemplate getDefaultInputTemplate(Object representation) {
        return _config.getDefaultInputTemplate(representation);
    }

    public InputTemplate getDefaultInputTemplate(String contentType) {
        return _config.getDefaultInputTemplate(contentType);
    }

}

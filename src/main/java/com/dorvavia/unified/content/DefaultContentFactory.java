/*
 * Default UnifiedContentFactory: new content is created from config defaults for major, security
 * parent and input template, while new versions are created without consulting the representation.
 */
package com.dorvavia.unified.content;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.webservice.service.ContentCreator;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class DefaultContentFactory implements UnifiedContentFactory { 

    @Override
    public void delegateCreation(Object representation, UnifiedContentConfig config,
            ContentCreator controller) 
        throws CMException {
        // Argument order is major, security parent, then the input template id resolved for this
        // representation.
        controller.create(config.getDefaultMajor(), config.getDefaultSecurityParent(), 
                getInputTemplateId(representation, config));
    }

    /**
     * Protected so subclasses can pick another template; the config must return a template for the
     * representation, since each call result is dereferenced.
     */
    protected ContentId getInputTemplateId(Object representation,
            UnifiedContentConfig config) {
        return config.getDefaultInputTemplate(representation).getContentId().getContentId();
    }

    @Override
    public void delegateVersionCreation(VersionedContentId contentToUpdate, ContentId currentInputTemplateId,
            Object representation, UnifiedContentConfig unifiedConfig, ContentCreator contentCreator) throws CMException {
        // Only contentToUpdate is used; null goes as the second argument.
        contentCreator.createVersion(contentToUpdate, null);
    }
    
}

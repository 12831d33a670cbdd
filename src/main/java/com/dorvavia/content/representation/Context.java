package com.dorvavia.content.representation;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Provides helper method for exporting and importing multiple
 * {@link UnifiedContent}'s with references in between and possibly external
 * files.
 */
@PublicApi
public interface Context {

    /**
     * Creates a binary file based on the fileName. The fileName
     * must correspond to the path relative to the directory
     * of this context.
     */
    BinaryFile getBinaryFile(String fileName);

    /**
     * Creates a new Content based on the given representation as
     * {@link UnifiedContent} and optional securityParent.
     * If securityParent is null, the parent id of a {@link ParentAware}
     * representation is used, or else the default security parent.
     */
    ContentId createContent(Object representation, ContentId securityParent)
        throws CMException;

    /**
     * Returns the default input template to be used for the parameter UnifiedContent object.   
     */
    InputTemplate getDefaultInputTemplate(Object representation);
    
    /**
     * Returns the default input template to be used for the parameter representation model. 
     */
    InputTemplate getDefaultInputTemplate(String representationModelName);

}

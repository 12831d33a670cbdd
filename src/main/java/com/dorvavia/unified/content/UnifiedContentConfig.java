package com.dorvavia.unified.content;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Defaults used when content is created from a representation, plus the factory that performs the
 * creation.
 */
@PublicApi
public interface UnifiedContentConfig {
    /**
     * Name of the property holding the class name of the content factory.
     */
    public static final String CONTENT_FACTORY_CLASS_NAME_PROPERTY =
        "contentFactoryClassName";

    /**
     * Gets the input template to use for the given representation class.
     * 
     * @param representationClassName
     *            Class name of version specific interface of the desired representation
     *            (e.g. com.dorvavia.unified.content.Article_v1). 
     * @return The default InputTemplate to use for a content representation with the given
     *         className, or null if there is no default content type.
     */
    public InputTemplate getDefaultInputTemplate(String representationClassName);

    /**
     * Gets the input template to use for the given representation object.
     * 
     * @param representation
     *            Version specific interface of the desired representation
     *            (e.g. com.dorvavia.unified.content.Article_v1). 
     * @return The default InputTemplate to use for the content representation.
     */
    public InputTemplate getDefaultInputTemplate(Object representation);

    /**
     * DefaultContentFactory passes this value and getDefaultMajor to ContentCreator.create for new
     * content.
     */
    public ContentId getDefaultSecurityParent();

    public int getDefaultMajor();

    /**
     * The factory that creation and version creation are delegated to.
     */
    public UnifiedContentFactory getUnifiedContentFactory();

}

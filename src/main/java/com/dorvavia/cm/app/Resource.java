/*
 * Describes a resource as a map from attribute names to string values. The constants are the keys
 * to use in the map returned by getResourceData, covering such things as the name, type, text,
 * content ids, file paths, MIME type, image attributes, and default and authoritative link and
 * file URLs.
 */
package com.dorvavia.cm.app;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

@PublicApi
public interface Resource {
    /**
     * Each constant's value is the literal key string, so map lookups must use these constants or
     * exactly the same spelling.
     */
    public static final String FIELD_RESOURCE_NAME = "name";
    public static final String FIELD_RESOURCE_TYPE = "resourceType";
    public static final String FIELD_TEXT = "text";
    public static final String FIELD_CONTENT_ID = "contentId";
    public static final String FIELD_CONTENT_ID_FOR_URL = "contentIdForUrl";
    public static final String FIELD_INPUTTEMPLATE_ID = "inputTemplateId";
    public static final String FIELD_CONTENT_FILE_PATH = "contentFilePath";
    public static final String FIELD_IMAGE_CONTENT_FILE_PATH = "contentImageFilePath";
    public static final String FIELD_DEFAULT_LINK_URL = "defaultLinkURL";
    public static final String FIELD_DEFAULT_FILE_URL = "defaultFileURL";
    public static final String FIELD_AUTHORITATIVE_LINK_URL = "authoritativeLinkURL";
    public static final String FIELD_AUTHORITATIVE_FILE_URL = "authoritativeFileURL";
    public static final String FIELD_MIME_TYPE = "mimeType";
    public static final String FIELD_ICON_SRC = "iconSrc";
    public static final String FIELD_IMG_ALT = "imgAlt";
    public static final String FIELD_URL = "url";
    public static final String FIELD_IMAGE_THUMBNAIL_SRC = "imageTnSrc";
    public static final String FIELD_COMPONENT_NAME = "componentName";
    public static final String FIELD_GROUP_NAME = "groupName";
    public static final String FIELD_RESOURCE_TEMPLATE_ID = "resourceTemplateId";
    
    /**
     * Returns a Map of attribute name (use public static final Strings used in Resource) -> attribute value (String).
     */
    public Map getResourceData()
        throws CMException;
}

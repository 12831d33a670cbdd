/*
 * Groups string names shared across the package: request parameter and attribute keys, service
 * names, identifier type names and model type names.
 */
package com.dorvavia.unified.content.impl;

public class InternalConstants {

    public final static String REVISION_REQUEST_PARAMETER = "revision";
    public final static String MODEL_VERSION_ATTRIBUTE = "modelVersion";
    public final static String LATEST_REVISION_STR = "1";
    /**
     * Parsed from the string constant so both revision forms always match; with "1" this yields
     * the Integer 1.
     */
    public final static Integer LATEST_REVISION = Integer.parseInt(LATEST_REVISION_STR);
    public final static String UNIFIED_WEBSERVICE_NAME = "unified";
    public final static String UNIFIED_CONTENT_SERVICE_NAME = "content";
    public final static String UNIFIED_PREVIEW_SERVICE_NAME = "preview";
    public final static String CONTENT_ID_IDENTIFIER_TYPE = "contentid";
    public final static String EXTERNAL_CONTENT_ID_IDENTIFIER_TYPE = "externalid";
    public static final String ADAPTER_CONTENT_ID_IDENTIFIER_TYPE = "adapterid";

    /**
     * Article, image, video, audio and media gallery each have a "_v1" model type name beside a
     * plain one, while the image and media reference types have only the plain name.
     */
    public static final String STANDARD_ARTICLE_V1_MODEL_TYPE = "article_v1";
    public static final String STANDARD_ARTICLE_MODEL_TYPE = "article";

    public static final String STANDARD_IMAGE_V1_MODEL_TYPE = "image_v1";
    public static final String STANDARD_IMAGE_MODEL_TYPE = "image";
    public static final String IMAGE_REFERENCE_MODEL_TYPE = "imageReference";

    public static final String STANDARD_VIDEO_V1_MODEL_TYPE = "video_v1";
    public static final String STANDARD_VIDEO_MODEL_TYPE = "video";

    public static final String STANDARD_AUDIO_V1_MODEL_TYPE = "audio_v1";
    public static final String STANDARD_AUDIO_MODEL_TYPE = "audio";

    public static final String MEDIA_REFERENCE_MODEL_TYPE = "mediaReference";
    public static final String MEDIA_GALLERY_MODEL_TYPE = "mediaGallery";
    public static final String MEDIA_GALLERY_V1_MODEL_TYPE = "mediaGallery_v1";
}

/*
 * JSON and XML media types that are the standard application types with an explicit charset=utf-8
 * parameter added to each.
 */
package com.dorvavia.data.service;

import java.util.Collections;

import javax.ws.rs.core.MediaType;

/**
 * Declares the media types used in data API responses.
 */
public class MediaTypes {
    public static final MediaType JSON = new MediaType(
        MediaType.APPLICATION_JSON_TYPE.getType(),
        MediaType.APPLICATION_JSON_TYPE.getSubtype(),
        Collections.singletonMap("charset", "utf-8"));

    public static final MediaType XML = new MediaType(
        MediaType.APPLICATION_XML_TYPE.getType(),
        MediaType.APPLICATION_XML_TYPE.getSubtype(),
        Collections.singletonMap("charset", "utf-8"));
}

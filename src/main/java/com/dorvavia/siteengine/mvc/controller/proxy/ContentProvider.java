/*
 * Looks up content by an identifier whose type each implementation interprets.
 */
package com.dorvavia.siteengine.mvc.controller.proxy;

public interface ContentProvider
{
    Object getContent(Object contentIdentifier);
}

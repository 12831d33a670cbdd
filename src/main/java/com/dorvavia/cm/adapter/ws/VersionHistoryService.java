/*
 * Supplies a content item's version history by native id, either from a remote service or from the
 * content service.
 */
package com.dorvavia.cm.adapter.ws;

public interface VersionHistoryService
{
    WebServiceVersionHistory fetch(String id);
}

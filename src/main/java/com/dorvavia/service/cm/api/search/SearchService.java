package com.dorvavia.service.cm.api.search;

/**
 * The search service of a content repository. Repositories hold it and pass it on; searching
 * itself goes through the index servers.
 */
public interface SearchService
{
}

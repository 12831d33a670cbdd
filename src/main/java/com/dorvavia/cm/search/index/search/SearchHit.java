package com.dorvavia.cm.search.index.search;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.Serializable;

import org.apache.lucene.document.Document;

/**
 * One hit of a search: the found document and its score. Serializable, since search results are
 * sent between client and server.
 */
@PublicApi
public class SearchHit implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Document document;
    private final float score;

    public SearchHit(Document document, float score)
    {
        this.document = document;
        this.score = score;
    }

    public Document getDocument()
    {
        return document;
    }

    public float getScore()
    {
        return score;
    }
}

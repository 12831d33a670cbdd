/*
 * Builds a CommentList for an article by wrapping the given client and id in a new CommentListImpl
 * on each call.
 */
package com.dorvavia.community.comment;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.community.comment.impl.CommentListImpl;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class CommentListFactory {

    public CommentList create(CmClient cmClient, ContentId articleId) {
        return new CommentListImpl(cmClient, articleId);
    }
}

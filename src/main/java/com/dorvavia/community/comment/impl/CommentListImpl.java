/*
 * Comment list built on SliceableListImpl. Every constructor forwards its arguments straight to
 * the parent. The two overrides supply the names the parent asks for: "dorvavia.CommentList" as
 * the list group and "commentListRootId" as the root id group name.
 */
package com.dorvavia.community.comment.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMServer;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.community.comment.CommentList;
import com.dorvavia.community.list.impl.SliceableListImpl;
import com.dorvavia.service.cm.api.server.ContentRepository;

public class CommentListImpl extends SliceableListImpl implements CommentList {

    private static final String GROUP_NAME_LIST_ROOT_ID = "commentListRootId";
    private static final String COMMENT_LIST_GROUP = "dorvavia.CommentList";

    public CommentListImpl(CmClient cmClient, ContentId blogPostId) {
        super(cmClient, blogPostId);
    }

    /**
     * Takes the service-layer ContentId type plus a per-node child count, and passes both to
     * SliceableListImpl unchanged.
     */
    public CommentListImpl(ContentRepository repository, CMServer cmServerAllowedToBeNull,
                           com.dorvavia.service.cm.api.ContentId blogPostId, int numberOfChildrenPerNode) {
        super(repository, cmServerAllowedToBeNull, blogPostId, numberOfChildrenPerNode);
    }

    public CommentListImpl(ContentRepository repository, com.dorvavia.service.cm.api.ContentId blogPostId) {
        super(repository, blogPostId);
    }

    @Override
    protected String getListGroupName() {
        return COMMENT_LIST_GROUP;
    }

    @Override
    protected String getGroupNameListRootId() {
        return GROUP_NAME_LIST_ROOT_ID;
    }
}

/*
 * Browser widget that pages through its content's comments: createList builds the list through
 * CommentListFactory, and OAbstractSliceableListBrowser handles paging and rendering.
 */
package com.dorvavia.community.comment.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.community.comment.CommentListFactory;
import com.dorvavia.community.list.SliceableList;
import com.dorvavia.community.widget.OAbstractSliceableListBrowser;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class OCommentBrowser extends OAbstractSliceableListBrowser {

    @Override
    protected SliceableList createList(CmClient cmClient, ContentId contentId) {
        return new CommentListFactory().create(cmClient, contentId);
    }

}

/*
 * Browser widget whose list is the blog post list BlogPostListFactory builds for the widget's
 * content id; OAbstractSliceableListBrowser does the paging and rendering.
 */
package com.dorvavia.community.blog.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.community.blog.BlogPostListFactory;
import com.dorvavia.community.list.SliceableList;
import com.dorvavia.community.widget.OAbstractSliceableListBrowser;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class OBlogPostBrowser extends OAbstractSliceableListBrowser {

    @Override
    protected SliceableList createList(CmClient cmClient, ContentId contentId) {
        return new BlogPostListFactory().create(cmClient, contentId);
    }

}

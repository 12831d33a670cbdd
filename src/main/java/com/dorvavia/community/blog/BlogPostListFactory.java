/*
 * Builds a blog post list for the given CM client and blog id and returns it as the public
 * interface type, which hides the implementation class from callers.
 */
package com.dorvavia.community.blog;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.community.blog.impl.BlogPostListImpl;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Factory for {@link BlogPostList} objects.
 *
 */
@PublicApi
public class BlogPostListFactory {
	public BlogPostList create(CmClient cmClient, ContentId blogId) {
		return new BlogPostListImpl(cmClient, blogId);
	}
}

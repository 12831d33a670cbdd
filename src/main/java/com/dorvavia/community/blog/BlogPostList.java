package com.dorvavia.community.blog;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.community.list.SliceableList;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Blog post list in the CM server. Optimized for
 * adding new posts and showing archives.
 *
 */
@PublicApi
public interface BlogPostList extends SliceableList {

	/**
	 * Adds a post to the blog.
	 *
	 * @param postId the blog post to add.
	 * @throws ConcurrentModificationException
	 * @throws ServiceNotAvailableException
	 */
	void addPost(ContentId postId) throws CMException, ConcurrentModificationException, ServiceNotAvailableException;

	/**
	 * The number of posts added to the list. Is increased every time a post have been added
	 * with the {@link #addPost(ContentId)} method.
	 */
	public int getNumberOfPostsAddedToList() throws CMException;

	/**
	 * Gets a slice of blog post ids in this list. The blog posts are chosen
	 * based on the month they were published, so that only two
	 * posts from February 2008 is included if numberOfPosts is 2. The exact
	 * order is determined by when they were added to the list.
	 *
	 * @param year the year to find the start position, in UTC.
	 * @param month the month to find the start position. Note that this is NOT
	 * expressed as a month of the year (1 for January) like java.sql.Date used
	 * to do, but like java.util.GregorianCalendar instead where January is
	 * represented by 0.
	 * @param numberOfPosts max number of objects to return in this call
	 * @throws CMException
	 */
	public com.dorvavia.community.list.ContentIdListSlice getSliceByMonth(int year, int month, int numberOfPosts) throws CMException;

	/**
	 * Returns a list of years and months in this blog where the months
	 * are set and sorted appropriately. Dates are in GMT. Note that this
	 * only sorts by month, as that is the only information saved in
	 * blog posts and blog post lists.
	 *
	 */
	public List<BlogYear> getBlogYears() throws CMException;
}

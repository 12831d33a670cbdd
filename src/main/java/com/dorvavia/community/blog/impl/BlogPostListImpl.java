/*
 * Blog-specific layer over the content repository's sliceable list. New posts are inserted at the
 * front. The list root holds one component per month under a month group. This class reads those
 * components to group months by year and to locate where a given month's posts lie. Each public
 * read first resolves the current subject and the list root id, and returns an empty result when
 * there is no root. Repository exceptions are translated into CM client exceptions.
 */
package com.dorvavia.community.blog.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMServer;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.OperationNotAllowedException;
import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.community.blog.BlogMonth;
import com.dorvavia.community.blog.BlogPostList;
import com.dorvavia.community.blog.BlogYear;
import com.dorvavia.community.list.ContentIdListSlice;
import com.dorvavia.community.list.impl.SliceableListImpl;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.server.ContentRepository;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;

public class BlogPostListImpl extends SliceableListImpl implements BlogPostList {
	/**
	 * The group of content of the type that this class supports.
	 */
	private static final String BLOG_POST_LIST_GROUP = "dorvavia.BlogPostList";

	private static final String GROUP_NAME_LIST_ROOT_ID = "listRootId";

	public BlogPostListImpl(ContentRepository repository, CMServer cmServerAllowedToBeNull, com.dorvavia.service.cm.api.ContentId blogId, int itemsPerNode) {
		super(repository, cmServerAllowedToBeNull, blogId, itemsPerNode);
	}

	public BlogPostListImpl(CmClient cmClient, ContentId blogId) {
		super(cmClient, blogId);
	}

	public BlogPostListImpl(ContentRepository repository, com.dorvavia.service.cm.api.ContentId blogPostListId) {
		super(repository, blogPostListId);
	}

	/**
	 * Sorts the month component names and then walks them from last to first, so both years and
	 * months follow the reverse string order of the names. A new BlogYear is opened each time the
	 * parsed year changes. For example, sorted names for 2007-12, 2008-01 and 2008-02 yield two
	 * years: 2008 with February and January, then 2007 with December.
	 */
	protected List<BlogYear> getBlogYears(ContentTransfer ct)
			throws CMSServerException, CMSSecurityException, ParseException {
		List<BlogYear> result = new ArrayList<BlogYear>();

		ContentDataRead data = ct.getContentData();
		String[] monthStrs = data.getComponentNames(getListMonthGroup());

		Arrays.sort(monthStrs);

		// A parsed calendar year is never -1, so the first name always opens a BlogYear and
		// currentMonths is set before the first add.
		int currentYear = -1;
		List<BlogMonth> currentMonths = null;

		// Year and month are read in UTC, matching the UTC calendar that getSliceByMonth uses to
		// build month names.
		Calendar calendar = Calendar.getInstance(TimeUtil.UTC);

		for (int i = monthStrs.length - 1; i >= 0; i--) {
			Date date = getDateFormatter().parse(monthStrs[i]);

			calendar.setTime(date);
			int year = calendar.get(Calendar.YEAR);

			if (year != currentYear) {
				currentYear = year;
				currentMonths = new ArrayList<BlogMonth>();
				// The unmodifiable view is added before the year's months are filled in; later
				// adds to currentMonths still show through it.
				List<BlogMonth> unmodifiableMonthList =
					Collections.unmodifiableList(currentMonths);
				result.add(new BlogYear(currentYear, unmodifiableMonthList));
			}

			int month = calendar.get(Calendar.MONTH);

			BlogMonth blogMonth = new BlogMonth(year, month);

			currentMonths.add(blogMonth);
		}

		return Collections.unmodifiableList(result);
	}

	@Override
	protected String getListGroupName() {
		return BLOG_POST_LIST_GROUP;
	}

	@Override
	protected String getGroupNameListRootId() {
		return GROUP_NAME_LIST_ROOT_ID;
	}

	/**
	 * Looks up the month's index on the root and the newest index in the list, then derives the
	 * month's start index. It collects at most numberOfPosts ids, walking down from the start
	 * toward the month's end. A limit of zero passes the check; only negative limits are rejected.
	 */
	public ContentIdListSlice getSliceByMonth(int year, int month,
			int numberOfPosts) throws CMException {
		if (numberOfPosts < 0) {
			throw new IllegalArgumentException(
					"Limit must be a positive value");
		}

		try {
			CMSubject subject = getCurrentCMSubject();

			com.dorvavia.service.cm.api.ContentId rootId = getListRootId(subject);

			if (rootId == null) {
				// list is empty
				return EMPTY_SLICE;
			}

			ContentTransfer root = getOkContent(rootId, subject);

			Calendar calendar = TimeUtil.getCalendarUTC(0);
			// Calendar months are zero-based here, so (2008, 1) means 1 February 2008 at midnight
			// UTC, which is then formatted into the month's component name.
			calendar.set(year, month, 1, 0, 0, 0);

			String monthStr = getDateFormatter().format(calendar.getTime());

			int endIndex = getMonthIndex(root, monthStr);

			int latestIndex = getLatestIndexInList(root);

			int startIndex = getStartIndexForMonth(root, calendar, monthStr, latestIndex);

			// This check comes after startIndex is computed because even an empty month slice
			// reports its position in the list.
			if(endIndex < 0) {
				return createEmptyMonthSlice(startIndex, latestIndex);
			}

			ArrayList<com.dorvavia.service.cm.api.ContentId> list =
				new ArrayList<com.dorvavia.service.cm.api.ContentId>();

			int latestIndexInList = fillListDescendingFromTree(rootId, startIndex, endIndex,
					numberOfPosts, list, subject);

			// A zero from the fill is reported as -1, meaning there is no next slice. Otherwise
			// the next slice starts one past the last collected index, counted from the newest
			// item; for example, latestIndex 10 and 4 give 7.
			int nextSliceIndex = (latestIndexInList == 0) ? -1
					: (latestIndex - latestIndexInList + 1);

			// Turns the internal index into a position counted from the newest item; for example,
			// latestIndex 10 and startIndex 8 give 2.
			int startIndexInList = latestIndex - startIndex;

			return new SliceImpl(startIndexInList, nextSliceIndex, toContentId(list));
		} catch (CMSServerException e) {
			// Server failures and missing content become ContentOperationFailedException, while
			// security failures become OperationNotAllowedException.
			throw new ContentOperationFailedException(e);
		} catch (CMSSecurityException e) {
			throw new OperationNotAllowedException(e);
		} catch (CMSNotFoundException e) {
			throw new ContentOperationFailedException(e);
		}
	}

	@Override
	public int getNumberOfPostsAddedToList() throws CMException {
		return getNumberOfItemsAddedToList();
	}

	public void addPost(ContentId postId) throws CMException,
			ConcurrentModificationException, ServiceNotAvailableException {
		// The post is inserted at the front of the list, so newer posts come before older ones.
		addFirst(postId);
	}

	public List<BlogYear> getBlogYears() throws CMException {
		try {
			CMSubject subject = getCurrentCMSubject();

			com.dorvavia.service.cm.api.ContentId rootId = getListRootId(subject);

			// With no root there are no month components, so an empty list of years is returned.
			if (rootId == null) {
				// list is empty
				return new ArrayList<BlogYear>();
			}

			ContentTransfer root = getOkContent(rootId, subject);

			return getBlogYears(root);
		} catch (CMSServerException e) {
			throw new ContentOperationFailedException(e);
		} catch (CMSSecurityException e) {
			throw new OperationNotAllowedException(e);
		} catch (CMSNotFoundException e) {
			throw new ContentOperationFailedException(e);
		} catch (ParseException e) {
			// Month names that the date formatter cannot parse are also reported as
			// ContentOperationFailedException.
			throw new ContentOperationFailedException(e);
		}
	}
}

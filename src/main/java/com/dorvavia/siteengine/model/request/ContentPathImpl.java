package com.dorvavia.siteengine.model.request;

import com.dorvavia.cm.ContentId;
import com.dorvavia.common.collections.ListWrapper;
import com.dorvavia.model.Immutable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A content path keeps track of an original content to be displayed as well as 
 * a path of content that were pushed from it originally.
 */
public class ContentPathImpl extends ListWrapper<ContentId> implements ContentPath, Immutable
{
	/**
	 * Create a path instance.
	 * @param path A list of content id's or null if the path is empty.
	 */
	public ContentPathImpl(List<ContentId> path)
	{
		super(asImmutableList(path));
	}

	/**
	 * Create a path instance.
	 * @param path An array of content id's.
	 */
    @Deprecated
    public ContentPathImpl(ContentId[] path)
    {
        // Unlike the list constructor, this one throws on a null array, because Arrays.asList
        // rejects null.
        this(Arrays.asList(path));
    }
	
	/**
	 * Returns the content id at the current "position" in the path.
	 */
	public ContentId getHeadContent()
	{
		return !isEmpty() ? get(0) : null;
	}
	
    public ContentId[] getAsArray()
    {
        return toArray(new ContentId[size()]);
    }

    public ContentId[] getPath() {
        return getAsArray();
    }
    
    /**
	 * Returns the path without its first element.
	 */
	public ContentPath getTailPath()
	{
		// Paths of size 0 or 1 return the shared EMPTY_PATH. For example, [a, b, c] gives [b, c]
		// and [a] gives EMPTY_PATH.
		return size() > 1 ? new ContentPathImpl(subList(1, size())) : ContentPath.EMPTY_PATH;
	}

	/**
	 * Whether the second element of the path is a department (major 2).
	 */
	public boolean hasNextDepartment()
	{
		// Index 1 is read only after the size check passes, so paths shorter than two give false.
		return size() > 1 && get(1).getMajor() == 2;
	}

	/**
	 * Returns the last path element if it is an article (major 1), otherwise null.
	 */
	@Deprecated
	public ContentId getArticle()
	{
		ContentId contentId = getLast();
		
		// Null when the path is empty or the last id is not major 1.
		return contentId != null && contentId.getMajor() == 1 ? contentId : null;
	}

	/**
	 * Get the last path element.
	 */
    public ContentId getLast()
    {
        return size() > 0 ? get(size()-1) : null;
    }

	/** 
	 * Returns an equivalent of path[x, y]
	 */
	public ContentPath getSubPath(int fromIndex, int toIndex)
	{
		// Asking for the whole range returns this instance instead of a copy. For example,
		// getSubPath(0, 3) on a three-element path returns this path.
		return fromIndex == 0 && toIndex == size() ? this : new ContentPathImpl(subList(fromIndex, toIndex));
	}
	
    public ContentId[] getFullPath()
    {
        return getAsArray();
    }

    /**
     * Returns a new path one element longer; this path is not modified.
     */
    public ContentPath addContent(ContentId contentId)
    {
        return ContentPathFactory.getInstance().appendToPath(this, contentId);
    }
    
    /**
     * Ensure that the list is unmodifiable and that the input list is copied in order to guarantee immutability.
     */
    private static List<ContentId> asImmutableList(List<ContentId> path)
    {
        if (path == null) {
            // The shared empty list is already unmodifiable, so it needs no wrapping.
            return Collections.emptyList();
        } else {
            // Copy so that later changes to the source list are not visible through this path.
            return Collections.unmodifiableList(new ArrayList<ContentId>(path));
        }
    }
}

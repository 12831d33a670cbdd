/*
 * Splits a list into fixed-size pages addressed by a zero-based index and tracks a current page
 * that starts before the first page. Every move goes through hasPageIndex. hasPageIndex turns a
 * page index into a start offset, lets a LazyList fetch up to that offset, and then checks the
 * offset against the list size. Only when that check passes is the index changed and a subList
 * view of that page returned, so a failed move leaves the current page unchanged.
 */
package com.dorvavia.cm.app.orchid.widget.impl.list;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * A default implementation of a PagedListIterator.
 */
public class PagedListIteratorImpl implements PagedListIterator
{
	/**
	 * -1 means no page has been selected yet: the first nextPageItems moves to page 0, and
	 * getCurrentPageItems throws until a move succeeds.
	 */
	int currentPageIndex = -1;
    final List list; 
	final int itemsPerPage;
    
    public PagedListIteratorImpl(List list, int itemsPerPage)
    {
    	this.list = list;
    	this.itemsPerPage = itemsPerPage; 
    }
    
    public List nextPageItems()
    {
    	if (hasNextPage())
    	{
    		// The index changes only after hasNextPage succeeds, so a NoSuchElementException
    		// leaves the position as it was.
    		increasePageIndex();
    		return getCurrentPageItems();    		
    	} else {
    		throw (new NoSuchElementException("No next result exists. Current index: " + currentPageIndex));
    	}
    }

    public List previousPageItems()
    {
    	if (hasPreviousPage())
    	{
    		decreasePageIndex();
    		List list = getCurrentPageItems();
    		return list;
    	} 
    	throw (new NoSuchElementException("No previous result exists. Current index: " + currentPageIndex));		
    }
    
    void setCurrentPageIndex(int newPageIndex)
    {
    	currentPageIndex = newPageIndex; 
    }
    
    void decreasePageIndex()
    {
    	currentPageIndex--; 
    }

    void increasePageIndex()
    {
    	currentPageIndex++; 
    }

    public boolean hasPreviousPage()
    {
    	int currentPageIndex = getCurrentPageIndex();
    	// At page 0 this checks the offset -itemsPerPage, which hasPageOffset rejects, so there is
    	// no previous page.
    	return hasPageIndex(currentPageIndex - 1); 
    }
    
    public boolean hasNextPage()
    {
    	int currentPageIndex = getCurrentPageIndex();
    	return hasPageIndex(currentPageIndex + 1); 
    }

    public int getCurrentPageIndex()
    {
    	return currentPageIndex;
    }
    
    public int getNumberOfPages()
    {
    	int listSize = list.size();
    	// Rounds up so that a partial last page counts: 25 items at 10 per page gives 3 pages. The
    	// list's size is read as it is now.
    	return (int)Math.ceil(listSize / (double)itemsPerPage);
    }

    public List getCurrentPageItems()
    {
    	int currentPageIndex = getCurrentPageIndex(); 
    	if (hasPageIndex(currentPageIndex))
    	{
    		return getItemsForOnePage(currentPageIndex); 
    	} 
        throw (new NoSuchElementException(
                        "No page exists. Current index: " + currentPageIndex));		    	
    }
    
    public boolean hasPageIndex(int pageIndex)
    {
    	int pageOffset = getPageStartOffset(pageIndex);
    	
    	// make a lazy list load up to the page offset before checking its size
    	forceListToLazyLoad(list, pageOffset); 
    	
    	// finally ask the list if this page offset exists
    	return hasPageOffset(pageOffset);
    }

    public List iterateToPageIndex(int pageIndex)
    {
    	if (hasPageIndex(pageIndex))
    	{
    		setCurrentPageIndex(pageIndex);
    		return getCurrentPageItems(); 
    	} else {
    		throw (new NoSuchElementException("No next result exists. Current index: " + currentPageIndex));    		
    	}
    }

    public int getPageStartOffset(int pageIndex)
    {
    	return pageIndex * itemsPerPage;
    }
    
    boolean hasPageOffset(int pageOffset)
    {
        // now check if any items will be shown for the current page
        // offset
        if (pageOffset >= 0 &&
            pageOffset < list.size())
        {
            return true;
        }
        return false;
    }
    
    void forceListToLazyLoad(List list, int pageOffset)
    {
    	if (list instanceof LazyList)
    	{
    		LazyList lazyList = (LazyList)list;
    		if (!lazyList.isComplete())
    	    {
    	        try {
    	            // This index is read on an incomplete LazyList before size() is checked; an
    	            // IndexOutOfBoundsException here just means the offset lies past the end, and
    	            // hasPageOffset then returns false.
    	            lazyList.get(pageOffset);
    	        } catch(IndexOutOfBoundsException e) {
    	            // the offset lies beyond the end of the list
    	        }
    	    }
    	}
    }
    
    /**
     * Returns a list of all items shown on one page, based on the page 
     * size and the given page index.
     * 
     * @return result
     */ 
    List getItemsForOnePage(int pageIndex)
    {
    	int pageOffset = getPageStartOffset(pageIndex);
    	int endOffset = getPageEndOffset(pageIndex);
    	// subList returns a view backed by the list, not a copy.
    	return list.subList(pageOffset, endOffset);
    }

    public int getPageEndOffset(int pageIndex)
    {  
    	int pageStartOffset = getPageStartOffset(pageIndex);
        int endOffset = pageStartOffset + itemsPerPage;
    	int listSize = list.size();
		// Caps the last page: page 2 of 25 items at 10 per page runs from 20 to 25 instead of to
		// 30.
		if (endOffset > listSize)
    	{
    		endOffset = listSize;
    	}
        return endOffset;
    }
}

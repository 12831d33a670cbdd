package com.dorvavia.cm.app.orchid.widget.impl.list;

import java.util.List;

/**
 * Represents a list tied up in to pages. Imagine that on each
 * page you want at most <i>n</i> number of items.
 *
 * In the PagedListIterator, a page links are represented thru a 
 * page index, starting at zero.
 */
public interface PagedListIterator
{
	/**
	 * Returns the list to be shown on the next page. 
	 * 
	 * @return a list of items for the next page
	 * @throws NoSuchElementException in case there is not next page..
	 */
	List nextPageItems(); 
	
	/**
	 * Returns the list to be shown on the previous page.
	 * 
	 * @return a list of items for the previous page
	 * @throws NoSuchElementException in case there is not previous page.
	 */
	List previousPageItems(); 
	
	/**
	 * Check if there is a previous page.
	 * 
	 * @return true if there is a page to iterate back to, otherwise false.
	 */
	boolean hasPreviousPage();

	/**
	 * Check if there is a next page.
	 * 
	 * @return true if there is a page to iterate forward to, otherwise false.
	 */
	boolean hasNextPage();

	/**
	 * Gets the index of the current page.
	 */ 
	int getCurrentPageIndex();

	/** 
	 * Gets the total number of pages.
	 */
	int getNumberOfPages();
	
    /**
     * Returns a list of all items on the current page of this iterator.
     * 
     * @return result
     */ 
    List getCurrentPageItems(); 
	
	/**
	 * Checks if the pagedListIterator will be able to return items for the 
	 * page index. This is calculated taking the number of items per page,
	 * the page index and the number of items in the list into account. 
	 * 
	 * @param pageIndex
	 */
	boolean hasPageIndex(int pageIndex);

	/**
	 * Sets the current page to the given page index and returns the items
	 * on that page.
	 * 
	 * @param pageIndex
	 * @throws NoSuchElementException in case there is no such page.
	 */
	List iterateToPageIndex(int pageIndex);

	/**
	 * Gets the <i>list relative</i> start offset in the list for a specified
	 * page index. Note that this not the start offset with respect to the 
	 * original list but the offset <i>relative</i> to this iterator.
	 * 
	 * @param pageIndex
	 */
	int getPageStartOffset(int pageIndex);
    
    /**
     * Gets the <i>list relative</i> end offset in the list for a specified
     * page index, capped at the size of the list.
     * 
     * @param pageIndex
     */
    int getPageEndOffset(int pageIndex);
}

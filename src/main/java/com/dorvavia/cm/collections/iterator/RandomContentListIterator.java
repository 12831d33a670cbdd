package com.dorvavia.cm.collections.iterator;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Random;

/**
 * An iterator returning randomly selected entries of a content list. The
 * number of entries returned is given by the size passed to the constructor.
 */
@PublicApi
public class RandomContentListIterator implements ListIterator {
	private static final int UNDEFINED_INDEX = -2;

	private final ContentList contentList;

	/**
	 * Counts indices drawn so far, starting at -1. With size 3, hasNext allows draws while the
	 * count stays below 2, giving 3 entries.
	 */
	private int generatedIndices = -1;

	private final Random random;

	private int nextIndex = UNDEFINED_INDEX;

	private final int size;

	/**
	 * Create a new iterator.
	 * 
	 * @param contentList
	 *            the list.
	 * @param size
	 *            the number of elements to select.
	 */
	public RandomContentListIterator(ContentList contentList, int size) {
		this.contentList = contentList;
		this.size = size;

		random = new Random();
	}

	public void add(Object element) {
		throw new UnsupportedOperationException();
	}

	public boolean hasNext() {
		// An empty content list ends iteration even if draws remain. Without this check,
		// Random.nextInt(0) would throw IllegalArgumentException.
		if (generatedIndices + 1 >= size) {
			return false;
		}
		else if (contentList.size() < 1) {
			return false;
		}

		return true;
	}

	public boolean hasPrevious() {
		return false;
	}

	public Object next() {
		try {
			int currentIndex = 0;

			if (!hasNext()) {
				throw new NoSuchElementException("List size: " +
						contentList.size() + " Index: " + currentIndex);
			}

			currentIndex = nextIndex();

			Object object = contentList.getEntry(currentIndex);

			// Clears the cached index so the next nextIndex() draws, and counts, a fresh one.
			nextIndex = UNDEFINED_INDEX;

			return object;
		} catch (CMException e) {
			throw new CMRuntimeException(e);
		}
	}

	/**
	 * This method will generate a random index. Until next() is called, the
	 * same generated index is returned for repeated calls to nextIndex().
	 */
	public int nextIndex() {
		if(nextIndex == UNDEFINED_INDEX) {
			// The count rises when an index is drawn, not when next() returns it.
			generatedIndices++;

			nextIndex = getRandomIndex();
		}

		return nextIndex;
	}

	private int getRandomIndex() {
		int size = contentList.size();

		// Draws are independent, so the same entry can be returned more than once.
		return random.nextInt(size);
	}

	public Object previous() {
		throw new NoSuchElementException("Random iterator is forward only.");
	}

	public int previousIndex() {
		// The iterator is forward only, so there is never a previous index.
		return -1;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	public void set(Object element) {
		throw new UnsupportedOperationException();
	}
}

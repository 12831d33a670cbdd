/*
 * Base for lists kept in sort order, where position arguments are ignored: add at an index inserts
 * by order, and set removes and then re-adds, so the new element may end up at a different index.
 * contains relies on the subclass's binarySearch.
 */
package com.dorvavia.common.collections;

import com.dorvavia.common.lang.ObjectUtil;

import java.util.AbstractList;
import java.util.Iterator;

public abstract class AbstractSortedList<E> extends AbstractList<E> implements SortedList<E> {
  public void add(int index, E object) {
    add(object);
  }

  public boolean contains(Object object) {
    return binarySearch(object) >= 0;
  }

  public int lastIndexOf(Object object) {
    int index = indexOf(object);

    if (index != -1) {
      // Starts at the first equal element and lowers index by one, so the loop's first increment
      // on that element restores it; with equal elements at 2 and 3, index goes 1, 2, 3 and 3 is
      // returned.
      Iterator<E> items = listIterator(index--);

      // Equal elements are adjacent in a sorted list; advance past all of them
      while (items.hasNext() && ObjectUtil.equals(items.next(), object)) {
        ++index;
      }
    }

    return index;
  }

  public E set(int index, E object) {
    E removedObject = remove(index);

    add(object);

    return removedObject;
  }

  public AbstractSortedList<E> clone() {
    throw new UnsupportedOperationException("Clone is not supported");
  }
}

package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.impl.exceptions.EJBFinderException;
import com.dorvavia.cm.policy.PolicyCMServer;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Decorates a list iterator over content references and checks that the
 * referred content can be fetched, skipping references whose content
 * cannot be found. The decorator is read-only.
 */
public class WorkflowContentListIteratorDecorator implements ListIterator {
	private final PolicyCMServer cmServer;
	private final ListIterator listIterator;
	
	/**
	 * One-element lookahead buffers. A non-null value has already been taken from the wrapped
	 * iterator and its content checked.
	 */
	private ContentReference nextContentReference = null;
	private ContentReference previousContentReference = null;
	
	/**
	 * Index in the wrapped list of the buffered element, or the wrapped iterator's index once it
	 * is exhausted.
	 */
	private int previousContentIndex;
	private int nextContentIndex;

	public WorkflowContentListIteratorDecorator(ListIterator listIterator, PolicyCMServer cmServer) {
		this.listIterator = listIterator;
		this.cmServer = cmServer;
	}

	@Override
	public void add(Object element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasNext() {
		try {
			if (nextContentReference != null) {
				return true;
			}
			
			if (previousContentReference != null) {
				// Step the wrapped iterator forward over the buffered previous element.
				listIterator.next();
				previousContentReference = null;
			}
			
			if (listIterator.hasNext()) {
				nextContentIndex = listIterator.nextIndex();
				nextContentReference = (ContentReference) listIterator.next();
				// Called only as an existence check; the fetched content is discarded.
				cmServer.getContent(nextContentReference.getReferredContentId());
				return true;
			}
			else {
				nextContentIndex = listIterator.nextIndex();
				return false;
			}
		}
		catch (EJBFinderException e) {
			// In case we cannot find a content referred by the content reference we're
			// trying to get the next content in line.
			nextContentReference = null;
			// Recurses once per consecutive reference whose content is missing.
			return hasNext();
		}
		catch (CMException e) {
			// The caller must take action instead
			throw new CMRuntimeException(e);
		}
	}

	@Override
	public boolean hasPrevious() {
		try {
			if (previousContentReference != null) {
				return true;
			}
			
			if (nextContentReference != null) {
				// Step the wrapped iterator back over the buffered next element.
				listIterator.previous();
				nextContentReference = null;
			}
			
			if (listIterator.hasPrevious()) {
				previousContentIndex = listIterator.previousIndex();
				previousContentReference = (ContentReference) listIterator.previous();
				cmServer.getContent(previousContentReference.getReferredContentId());
				return true;
			}
			else {
				previousContentIndex = listIterator.previousIndex();
				return false;
			}
		}
		catch (EJBFinderException e) {
			// In case we cannot find a content referred by the content reference we're
			// trying to get the previous content in line.
			previousContentReference = null;
			return hasPrevious();
		}
		catch (CMException e) {
			// The caller must take action instead
			throw new CMRuntimeException(e);
		}
	}

	@Override
	public Object next() {
		if (hasNext()) {
			Object tempReference = nextContentReference;
			nextContentReference = null;
			return tempReference;
		}
		else {
			throw new NoSuchElementException(" Index: " + nextContentIndex);
		}
	}

	@Override
	public int nextIndex() {
		// Runs the lookahead so the index skips missing content. This can advance the wrapped
		// iterator.
		hasNext();
		return nextContentIndex;
	}

	@Override
	public Object previous() {
		if (hasPrevious()) {
			Object tempReference = previousContentReference;
			previousContentReference = null;
			return tempReference;
		}
		else {
			throw new NoSuchElementException("Index: " + previousContentIndex);
		}
	}

	@Override
	public int previousIndex() {
		// Runs the backward lookahead so the index skips missing content. This can move the
		// wrapped iterator back.
		hasPrevious();	
		return previousContentIndex;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void set(Object element) {
		throw new UnsupportedOperationException();
	}
}

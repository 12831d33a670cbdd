/*
 * Iterator over ContentRead that takes another such iterator. As written, it reports no elements:
 * hasNext returns false and next returns null.
 */
package com.dorvavia.cm.webservice.atompublishing;

import com.dorvavia.cm.client.ContentRead;

import java.util.Iterator;

public class PermissionFilterIterator
    implements Iterator<ContentRead>
{

    public PermissionFilterIterator(Iterator<ContentRead> contentIterator) {
            
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public ContentRead next() {
        return null;
    }

    @Override
    public void remove() {
    }

}

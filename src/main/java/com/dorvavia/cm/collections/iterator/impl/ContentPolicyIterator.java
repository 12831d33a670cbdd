/*
 * Walks a list of content references, fetches the policy each one refers to from the CM server,
 * and yields only policies that are instances of the allowed class. hasNext does the lookahead: it
 * pulls entries until one passes the filter and buffers it in nextContent. next then hands out
 * that buffered policy and clears it, and runs the lookahead itself when nothing is buffered.
 */
package com.dorvavia.cm.collections.iterator.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyCMServer;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public class ContentPolicyIterator implements Iterator<ContentRead>
{
    private final ListIterator listEntries;

    private final PolicyCMServer cmServer;

    /**
     * Match found by hasNext but not yet returned; null means nothing is pending.
     */
    private ContentRead nextContent;

    private final Class policyClassToAllow;

    public ContentPolicyIterator(ListIterator listEntries,
            PolicyCMServer cmServer, Class policyClassToAllow)
    {
        this.listEntries = listEntries;
        this.cmServer = cmServer;
        this.policyClassToAllow = policyClassToAllow;
    }

    public boolean hasNext()
    {
        // an element already fetched by a previous call is still pending
        if (nextContent != null) {
            return true;
        }

        while (listEntries.hasNext()) {
            try {
                ContentReference contentReference = (ContentReference) listEntries
                        .next();
                ContentId referredContentId = contentReference
                        .getReferredContentId();
                ContentRead content = (ContentRead) cmServer
                        .getPolicy(referredContentId);

                // isInstance is false for null, so entries whose policy comes back null are
                // skipped as well.
                if (!policyClassToAllow.isInstance(content)) {
                    continue;
                }

                nextContent = content;
                return true;
            } catch (CMException e) {
                // listEntries.next has already consumed the failing entry, so recursing skips it
                // and resumes with the following entry.
                return hasNext();
            }
        }

        return false;
    }

    public ContentRead next()
    {
        if (nextContent == null) {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
        }
        ContentRead tmpContent = nextContent;
        nextContent = null;
        return tmpContent;
    }

    public void remove()
    {
        throw new UnsupportedOperationException("Remove not supported");
    }

}

/*
 * Supplies the edges of a content graph to a Tarjan strong-component search: each content links to
 * the contents referred to from its content list in one group. One extra edge, from the base
 * policy's content to the added id, is laid over the stored lists, so the search sees the graph as
 * it would be once that reference is added. Neighbours are produced lazily by small iterators over
 * the stored lists.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.ContentListUtil;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.algo.TarjanStrongConnect;

import java.util.Collections;
import java.util.Iterator;

public class PotentialConnections implements TarjanStrongConnect.Connections<ContentId> {
    private PolicyCMServer server;
    /**
     * Versioned id of the base content; connected compares against it ignoring version to find the
     * node that gets the extra edge.
     */
    private VersionedContentId from;
    /**
     * Added id, yielded as the first neighbour of the base content.
     */
    private ContentId to;
    private final String contentListGroup;
    
    public PotentialConnections(Policy base, ContentId addedToBase, String contentListGroup) throws CMException {
        this.contentListGroup = contentListGroup;
        this.server = base.getCMServer();
        this.from = base.getContentId();
        this.to = addedToBase;
    }

    /**
     * A content that does not exist, or has no list in the group, has no outgoing edges.
     * CMException is rethrown wrapped in CMRuntimeException because connected declares no checked
     * exception.
     */
    public Iterable<ContentId> connected(ContentId v) {
        try {
            final ContentRead node;
            // Checking existence first lets absent ids act as leaf nodes without reading them.
            if (PolicyCMServerVersionUtil.contentExists(server, v)) {                
                node  = PolicyCMServerVersionUtil.getContent(server, v);    
            } else {
                node = null;                
            }
            if (node == null)
                return Collections.emptyList();
            ContentList cl = node.getContentList(contentListGroup);
            if (cl == null)
                return Collections.emptyList();
            Iterable<ContentReference> iterable = ContentListUtil.iterable(cl);
            if (v.equalsIgnoreVersion(from.getContentId())) // edges out from 'from' also include addedToBase
                return prepend(to, iterable);
            else
                return referredContents(iterable);
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }
    }
    
    /**
     * Maps each ContentReference to its referred id as the iterator advances, without copying the
     * list.
     */
    private static Iterable<ContentId> referredContents(final Iterable<ContentReference> iterable) {
        return new Iterable<ContentId>() {
            public Iterator<ContentId> iterator() {
                return new Iterator<ContentId>() {
                    Iterator<ContentReference> ref = iterable.iterator();
                    public boolean hasNext() {
                        return ref.hasNext();
                    }
                    public ContentId next() {
                        return ref.next().getReferredContentId();
                    }
                    // Edges are read-only, so removal is not supported.
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }
    
    private static Iterable<ContentId> prepend(final ContentId to, final Iterable<ContentReference> iterable) {
        return new Iterable<ContentId>() {
            public Iterator<ContentId> iterator() {
                return new Iterator<ContentId>() {
                    // first stays true until the added id is returned, so hasNext is true once
                    // even for an empty list; for an empty list the iteration yields only the
                    // added id, and for a list of two references it yields three ids with the
                    // added one first.
                    boolean first = true;
                    Iterator<ContentReference> ref = iterable.iterator();
                    public boolean hasNext() {
                        if (first)
                            return true;
                        else
                            return ref.hasNext();
                    }
                    public ContentId next() {
                        if (first) {
                            first = false;
                            return to;
                        }
                        return ref.next().getReferredContentId();
                    }
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }
}

/*
 * Assembles the document builder used for system fields. Each call to create makes a fresh list of
 * seven new builders and wraps it in one MultiDocumentBuilder. The list is built in this order:
 * commit time, meta, content, inbox, associated users, online state, pending state.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.app.inbox.InboxFlags;
import com.dorvavia.cm.app.inbox.impl.AssociatedUserAccessor;
import com.dorvavia.cm.client.filter.state.OnlineState;
import com.dorvavia.cm.client.filter.state.PendingState;
import com.dorvavia.cm.search.index.builder.ContentDocumentBuilder;
import com.dorvavia.cm.search.index.builder.DocumentBuilder;
import com.dorvavia.cm.search.index.builder.MetaDocumentBuilder;
import com.dorvavia.cm.search.index.builder.impl.AssociatedUsersDocumentBuilder;
import com.dorvavia.cm.search.index.builder.impl.CommitTimeDocumentBuilder;
import com.dorvavia.cm.search.index.builder.impl.InboxDocumentBuilder;
import com.dorvavia.cm.search.index.builder.impl.MultiDocumentBuilder;
import com.dorvavia.cm.search.index.builder.impl.OnlineStateDocumentBuilder;
import com.dorvavia.cm.search.index.builder.impl.PendingStateDocumentBuilder;

import java.util.ArrayList;
import java.util.List;

public class SystemDocumentBuilderFactory {
    /**
     * Nothing is cached, so each call returns a separate builder graph with its own helper
     * instances.
     */
    public DocumentBuilder create() {
        List<DocumentBuilder> documentBuilders = new ArrayList<DocumentBuilder>();
        documentBuilders.add(new CommitTimeDocumentBuilder());
        documentBuilders.add(new MetaDocumentBuilder());
        documentBuilders.add(new ContentDocumentBuilder());

        // The inbox and associated-users builders each get a new helper object of their own rather
        // than a shared one.
        documentBuilders.add(new InboxDocumentBuilder(
                new InboxFlags()));

        documentBuilders.add(new AssociatedUsersDocumentBuilder(
                new AssociatedUserAccessor()));
        
        // Each state builder receives a new state object matching its kind, online or pending.
        documentBuilders.add(new OnlineStateDocumentBuilder(new OnlineState()));
        documentBuilders.add(new PendingStateDocumentBuilder(new PendingState()));

        // The list is passed in the order it was filled, so any change to the order of the add
        // calls changes what MultiDocumentBuilder receives.
        DocumentBuilder systemDocumentBuilder =
                new MultiDocumentBuilder(documentBuilders);

        return systemDocumentBuilder;
    }
}

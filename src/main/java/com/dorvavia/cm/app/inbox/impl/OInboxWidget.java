/*
 * Inbox panel that renders its filter child widgets in a collapsible tools area, followed by an
 * auto-refresh region wrapping a paged list of inbox items. On each update it collects an
 * InboxFilter from every child that is an OInboxFilterWidget and combines them in an
 * InboxFilterMulti. It then asks the system inbox for up to inboxSize matching content ids. The
 * update id from each query is stored so that needsRefresh can tell whether the inbox has changed
 * since then. initSelf creates the models, the auto-refresh widget and the system inbox handle, so
 * it must run before update or render.
 */
package com.dorvavia.cm.app.inbox.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.inbox.InboxFilter;
import com.dorvavia.cm.app.inbox.OInboxFilterWidget;
import com.dorvavia.cm.app.model.ContentSequenceModel;
import com.dorvavia.cm.app.orchid.model.impl.ContentSequenceModelBase;
import com.dorvavia.cm.app.orchid.model.impl.ResultWithOffsetImpl;
import com.dorvavia.cm.app.orchid.widget.OPagedContentSequence;
import com.dorvavia.cm.app.orchid.widget.impl.OContentSequenceModel;
import com.dorvavia.cm.app.orchid.widget.impl.list.OList;
import com.dorvavia.cm.app.orchid.widget.impl.list.OListBasic;
import com.dorvavia.cm.app.search.OActiveSearch;
import com.dorvavia.cm.app.search.impl.ItemFactoryContextAware;
import com.dorvavia.cm.app.widget.OComplexPolicyWidget;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OInboxWidget extends OComplexPolicyWidget implements Viewer,
        Editor, OActiveSearch, OptionalRefresh {
    
    private static final Logger LOG = LogUtil.getLog();
    
    /**
     * Default list size when the policy has no "size" parameter.
     */
    private static final int MAX_SIZE = 10;

    private static final String INBOX_CONTEXT_NAME = "orchid_INBOXITEM";
    
    private OContentSequenceModel contentSequenceModelWidget;
    private OAutoRefreshWidget autoRefresh;
    private InboxContentSequenceModel contentSequenceModel;
    /**
     * Update id returned by the last inbox query, compared in needsRefresh. It is 0 until the
     * first query.
     */
    private long lastInboxUpdateIdSeen;
    private SystemInbox _systemInbox;
    
    private int inboxSize;

    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);

        // Read before createContentSequenceModel, which uses it as items per page.
        inboxSize = PolicyUtil.getParameterAsInt("size", MAX_SIZE, getPolicy());
        
        contentSequenceModelWidget = createContentSequenceModel(oc);
        contentSequenceModel = new InboxContentSequenceModel(oc);
        
        autoRefresh = new OAutoRefreshWidget();
        // Taken from the policy parameter "refreshInterval", default 60000.
        autoRefresh.setRefreshInterval(PolicyUtil.getParameterAsInt("refreshInterval",
                                            60000,
                                            getPolicy()));
        
        autoRefresh.init(oc);
        // The list widget becomes a refresh child, so rendering autoRefresh renders the list.
        autoRefresh.addRefreshChild(contentSequenceModelWidget, oc);
        
        // A null inbox is tolerated: getContentIds then returns no ids, and needsRefresh returns
        // false.
        _systemInbox = getSystemInbox(oc);
    }
    
    private OContentSequenceModel createContentSequenceModel(OrchidContext oc)
            throws OrchidException {
        
        PolicyCMServer cmServer =
            DorvaviaApplication.getApplication(oc).getCMServer();
        
        OPagedContentSequence.ItemFactory itemFactory =
            new ItemFactoryContextAware(oc,
                    cmServer,
                    getContentSession(), INBOX_CONTEXT_NAME);
        
        OContentSequenceModel contentSequenceModel =
            new OInboxContentSequenceModel(new OListBasic(itemFactory), inboxSize);
        
        return contentSequenceModel;
    }

    /**
     * The header link toggles the tools div, using a selector scoped by this widget's compound id
     * so that several inboxes on a page stay independent. Child policy widgets, such as the
     * filters, render inside the tools div.
     */
    public void localRender(OrchidContext oc) throws IOException,
            OrchidException {

        Device device = oc.getDevice();
        device.print("<div id=\""+ this.getCompoundId() + "\" class=\"cm-inbox\">");
        device.print("<div class='header'><h2>");
        device.printLocalized("p.Inbox.label");
        device.print("</h2>");
        device.print("<a href=\"#\" onclick=\"javascript:$('#" + this.getCompoundId() + " .cm-inbox-tools').toggle();\">");
        device.printLocalized("p.Inbox.Filters.label");
        device.println("</a></div>");
        device.println("<div class=\"cm-inbox-body\">");

        device.print("<div class=\"cm-inbox-tools\">");
        Iterator children = getChildPolicyWidgets();
        while (children.hasNext()) {
            OWidget next = (OWidget) children.next();
            next.render(oc);
        }
        device.print("</div>");

        autoRefresh.render(oc);

        device.print("</div></div>");
    }

    /**
     * Non-filter children are skipped, and a filter widget that returns null is left out with a
     * warning.
     */
    public void updateSelf(OrchidContext oc) throws OrchidException {
        
        super.updateSelf(oc);
        
        List<InboxFilter> filters = new ArrayList<InboxFilter>();
        
        Iterator children = getChildren();
        while (children.hasNext()) {
            PolicyWidget child = (PolicyWidget) children.next();
            if (child instanceof OInboxFilterWidget) {
                OInboxFilterWidget filterWidget = (OInboxFilterWidget) child;
                InboxFilter filter = filterWidget.createFilter(oc);
                if (filter != null) {
                    filters.add(filter);
                } else {
                    LOG.log(Level.WARNING, "Got null inbox filter from " + child.getName());
                }
            }
        }

        contentSequenceModel.setFilters(filters);
        // Pushes the model with the new filters into the list widget.
        contentSequenceModelWidget.refreshResultView(oc, contentSequenceModel);

        autoRefresh.update(oc);
    }
    
    public void releaseSelf() {
        autoRefresh.release();
    }

    public boolean isAjaxTopWidget() {
        return true;
    }
    
    private SystemInbox getSystemInbox(OrchidContext oc) {
        return SystemInbox.getSystemInbox(oc.getDevice().getServletContext());
    }

    /**
     * Wraps the list so auto-refresh can ask the outer widget whether the inbox changed. Its own
     * update re-queries with the filters last set by the outer updateSelf.
     */
    private final class OInboxContentSequenceModel extends
            OContentSequenceModel implements OptionalRefresh {
        private OInboxContentSequenceModel(OList list, int itemsPerPage) {
            super(list, itemsPerPage);
        }

        public boolean needsRefresh() {
            return OInboxWidget.this.needsRefresh();
        }

        public void updateSelf(OrchidContext oc) throws OrchidException {
            super.updateSelf(oc);
            refreshResultView(oc, contentSequenceModel);
        }

        public boolean isAjaxTopWidget() {
            return true;
        }
    }

    /**
     * Query-backed model. inboxFilter stays null until setFilters is called.
     */
    private class InboxContentSequenceModel extends ContentSequenceModelBase {

        private InboxFilter inboxFilter;

        public InboxContentSequenceModel(OrchidContext oc) {
        }

        public void setFilters(List<InboxFilter> filters) {
            this.inboxFilter = new InboxFilterMulti(filters);
        }

        /**
         * Besides returning ids, this records the result's update id, which resets needsRefresh.
         */
        private ContentId[] getContentIds() {

            if (_systemInbox != null) {
                InboxResult inboxResult =
                    _systemInbox.getFilteredContentIdList(inboxFilter, inboxSize);
                
                lastInboxUpdateIdSeen = inboxResult.getUpdateId();

                List<ContentId> filteredContentIdList =
                    inboxResult.getFilteredHits();
                return filteredContentIdList.toArray(new ContentId [filteredContentIdList.size()]);
            } else {
                return new ContentId[0];
            }
        }
        
        /**
         * Returns the whole query result, at most inboxSize ids, as one slice, with each of the
         * three counts set to the number of ids.
         */
        public ContentSequenceModel.Result getSequenceSlice(int limit, int offset) {
            ContentId[] ids = getContentIds();
            if (ids != null) {
                return new ResultWithOffsetImpl(
                    ids, ids.length, ids.length, ids.length, false);
            }
            return null;
        };
    }

    /**
     * True when the system inbox exists and its update count differs from the id seen at the last
     * query. For example, last seen 5 and inbox now at 7 gives a refresh. Before any query the
     * stored id is 0, so any nonzero count triggers.
     */
    public boolean needsRefresh()
    {
        return _systemInbox != null
            && lastInboxUpdateIdSeen != _systemInbox.getNumberOfUpdates();
    }

    /**
     * Adds the auto-refresh region, so the event from the given listener re-renders the list.
     */
    public void renderResultOnEvent(StandardAjaxEventListener eventListener) {
        eventListener.addRenderWidget(autoRefresh);
    }

}

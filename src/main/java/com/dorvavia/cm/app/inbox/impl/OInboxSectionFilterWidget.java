/*
 * Builds a drop-down of the user's working sites and each site's first-level Page children, and
 * turns the current choice into an InboxFilter. A change to the select sends an Ajax post that
 * decodes the select and re-renders the inbox result widget. The "everything" choice accepts items
 * whose parents include any working site. Any other choice accepts items whose parents contain the
 * chosen content id. The filter reads the select each time accept runs, not when the filter is
 * created.
 */
package com.dorvavia.cm.app.inbox.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.inbox.InboxFilter;
import com.dorvavia.cm.app.inbox.OInboxFilterWidget;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.WorkingSitesProvider;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.ajax.trigger.JsEventTriggerType;
import com.dorvavia.orchid.ajax.trigger.OAjaxTriggerOnEvent;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.siteengine.structure.Page;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class OInboxSectionFilterWidget extends OFieldPolicyWidget implements OInboxFilterWidget, Editor, Viewer {
    private static final Logger LOG = LogUtil.getLog();
    /**
     * Option value meaning no section restriction; accept treats it the same as no selection.
     */
    private static final String EVERYTHING = "everything";

    private OSelect _sectionSelect;
    private OAjaxTrigger _sectionTrigger;

    private final AjaxHelper _ajaxHelper = new AjaxHelper();

    public OInboxSectionFilterWidget() {
    }

    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);

        _sectionSelect = new OSelect();
        _sectionSelect.setStylesheetClass("cm-sectionSelect");
        String everythingOptionLabel =
            LocaleUtil.format("cm.Inbox.section.Everything", oc.getMessageBundle());
        // Added before addOptions so it always heads the list.
        OSelect.Option everythingOption =
            _sectionSelect.new Option(everythingOptionLabel, EVERYTHING);
        everythingOption.setStylesheetClass("everythingOption");
        _sectionSelect.addOption(everythingOption);
        addOptions(oc);
        addAndInitChild(oc, _sectionSelect);

        // Start with no section restriction.
        _sectionSelect.setSelectedValue(EVERYTHING);

        // Fires an Ajax request on the select's change event and posts this widget's form.
        _sectionTrigger = new OAjaxTriggerOnEvent(_sectionSelect, JsEventTriggerType.CHANGE);
        _sectionTrigger.setFormPostSource(this);
        addAndInitChild(oc, _sectionTrigger);

        // The listener re-renders the inbox result widget and decodes the select, so the server
        // sees the newly chosen value.
        StandardAjaxEventListener onChangeListener =
            _ajaxHelper.createAjaxOnChangeListener();
        _ajaxHelper.addInboxResultWidgetAsRenderWidgetOnEvent(this, onChangeListener);
        onChangeListener.addDecodeWidget(_sectionSelect);
        getTree().registerAjaxEventListener(_sectionSelect, onChangeListener);

        showFieldset = false;
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        _sectionSelect.render(oc);
        _sectionTrigger.render(oc);
    }

    /**
     * Loads the policy for the id and labels the option with its content name. The option value is
     * the id string, which accept later parses back with ContentIdFactory. A CMException
     * propagates to addOptions.
     */
    private OSelect.Option createOption(OrchidContext oc, ContentId cid) throws CMException { 
        PolicyCMServer cmServer = getCMServer(oc);
        Policy policy = cmServer.getPolicy(cid.getContentId());
        OSelect.Option option = _sectionSelect.new Option(policy.getContent().getName(), cid.getContentId().getContentIdString());
        return option;
    }

    /**
     * Each site itself is added as a "topOption" only when there is more than one working site.
     * With one site, only its pages appear. For example, sites A and B give A, A's pages, B, B's
     * pages. A CMException ends the loop and keeps the options added so far.
     */
    private void addOptions(OrchidContext oc) {
        try {
            ContentId [] siteIds = getWorkingSites(getCMServer(oc), getUserId(oc));
            for (ContentId site : siteIds) {
                if (siteIds.length > 1) {
                    OSelect.Option option = createOption(oc, site);
                    option.setStylesheetClass("topOption");
                    _sectionSelect.addOption(option);
                }
                List<Content> children = getFirstLevelChildren(oc, site);
                for (Content child : children) {
                    OSelect.Option option = createOption(oc, child.getContentId().getContentId());
                    option.setStylesheetClass("subOption");
                    _sectionSelect.addOption(option);
                }
            }
        } catch (CMException cme) {
            LOG.warning("Error while creating options: " + cme.getMessage());
        }
    }

    private PolicyCMServer getCMServer(OrchidContext oc) {
        return DorvaviaApplication.getApplication(oc).getCMServer();
    }

    /**
     * Looks up the user-data policy by the external id built from the principal id string, and
     * returns its working sites if that policy is a WorkingSitesProvider. A null user id, any
     * other policy type, or a CMException yields an empty array. An empty array means no options,
     * and the "everything" filter accepts nothing.
     */
    private ContentId[] getWorkingSites(PolicyCMServer cmServer, UserId userId) {
        try {
            if (userId != null) {
                Policy userDataPolicy = cmServer.getPolicy(new ExternalContentId(userId.getPrincipalIdString()));
                if (userDataPolicy instanceof WorkingSitesProvider) {
                    WorkingSitesProvider workingSitesProvider = (WorkingSitesProvider) userDataPolicy;
                    return workingSitesProvider.getWorkingSites();
                }
            }
        } catch (CMException cme) {
            LOG.warning("Error while getting working sites: " + cme.getMessage());
        }
        return new ContentId[0];
    }

    /**
     * Walks the content list of cid in order, loads each referred policy and keeps only Pages. One
     * failed lookup throws and aborts the whole list.
     */
    private List<Content> getFirstLevelChildren(OrchidContext oc, ContentId cid) throws CMException {
        List<Content> list = new ArrayList<Content>();
        PolicyCMServer cmServer = getCMServer(oc);
        ContentRead content = cmServer.getContent(cid.getContentId()); 
        ContentList contentList = content.getContentList();
        int size = contentList.size();
        for (int i = 0; i < size; i++) {
            Policy subPolicy = cmServer.getPolicy(contentList.getEntry(i).getReferredContentId());
            if (subPolicy instanceof Page) {
                list.add(subPolicy.getContent());
            }
        }
        return list;
    }

    public boolean isAjaxTopWidget() {
        return true;
    }

    /**
     * The server and user id are captured once here, but the working sites are fetched again on
     * every accept call, once per inbox item.
     */
    public InboxFilter createFilter(OrchidContext oc) {

        final PolicyCMServer cmServer = getCMServer(oc);
        final UserId userId = getUserId(oc);

        return new InboxFilter() {

            public boolean accept(InboxInfo inboxInfo) {
                Set<ContentId> parents = inboxInfo.getParents();
                String selectedValue = _sectionSelect.getSelectedValue();
                // With no section chosen, an item passes if any working site is among its parents.
                if (selectedValue == null || EVERYTHING.equals(selectedValue)) {
                    for (ContentId siteId : getWorkingSites(cmServer, userId)) {
                        if (parents.contains(siteId)) {
                            return true;
                        }
                    }
                    return false;
                } 
                // Otherwise the option value is parsed back into the section's content id.
                ContentId sectionId = ContentIdFactory.createContentId(selectedValue);
                return parents.contains(sectionId);
            }
        };
    }

    /**
     * Returns null on RemoteException, which getWorkingSites treats as having no sites.
     */
    private UserId getUserId(OrchidContext oc) {
        User user = DorvaviaApplication.getUser(oc);
        try {
            return user.getUserId();
        } catch (RemoteException e) {
            LOG.warning("Couldn't get user ID from user " + user);
            return null;
        }
    }
}

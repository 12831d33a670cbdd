package com.dorvavia.siteengine.structure.impl;

import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.app.policy.impl.SelectableFieldPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentListAware;
import com.dorvavia.cm.client.Department;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.path.PathSegment;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.ModelTypeDescription;
import com.dorvavia.siteengine.field.model.IntegerSelectable;
import com.dorvavia.siteengine.structure.Page;
import com.dorvavia.siteengine.util.FriendlyUrlConverter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A page of a site: its sub pages are its content list, its layout the one selected in
 * "pageLayout" (whose slots hold the page's elements), its stylesheets and feeds the lists of
 * "css" and "feeds", its render cache time "cacheTime/cacheTime". Its URL segment is the
 * "pathsegment" field, or else its name.
 */
public class PagePolicy extends ContentPolicy implements Page, Department, PathSegment, ModelTypeDescription {
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Null instead of an exception when the name cannot be read.
     */
    @Override
    public String getName() {
        try {
            return super.getName();
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Unable to get content name", e);

            return null;
        }
    }

    public ContentList getFeeds() {
        return getList("feeds");
    }

    public ContentList getStyleSheets() {
        return getList("css");
    }

    public ContentList getSubPages() {
        try {
            return getContentList();
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Unable to get sub pages", e);

            return null;
        }
    }

    public OutputTemplate getLayoutOutputTemplate(String mode) throws CMException {
        return getSelectedPageLayout().getOutputTemplate(mode);
    }

    public Policy getSelectedPageLayout() throws CMException {
        return ((SelectableFieldPolicy) getChildPolicy("pageLayout")).getSelectedSubField();
    }

    public long getSelectedCacheTime() throws CMException {
        return ((IntegerSelectable) getChildPolicy("cacheTime/cacheTime")).getSelectedValue();
    }

    public String getPathSegmentString() throws CMException {
        Object pathSegment = getChildPolicy("pathsegment");
        String segment = pathSegment instanceof SingleValued ? ((SingleValued) pathSegment).getValue() : null;

        if (segment == null || segment.isEmpty()) {
            segment = getName();
        }

        return segment != null ? FriendlyUrlConverter.convertPermissive(segment).toLowerCase() : null;
    }

    private ContentList getList(String field) {
        try {
            return ((ContentListAware) getChildPolicy(field)).getContentList();
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Unable to get " + field, e);

            return null;
        }
    }
}

/*
 * Department policy acting as the mode configuration: its filter is built from this department by
 * ModeFilterFactoryFromDepartment, and its mode list is read, in list order, from the department's
 * content list, each entry referring to a ModeDepartmentPolicy.
 */
package com.dorvavia.siteengine.dispatcher.mode;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.cm.policy.DepartmentPolicy;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.siteengine.dispatcher.mode.filter.ModeDepartmentPolicy;
import com.dorvavia.siteengine.dispatcher.mode.filter.ModeFilterFactoryFromDepartment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TopModeDepartmentPolicy extends DepartmentPolicy implements ModeFilterProvider, ModeListProvider
{
    protected static final Logger LOG = LogUtil.getLog();

    private ModeFilterFactoryFromDepartment modeFilterFactoryFromDepartment =
        new ModeFilterFactoryFromDepartment();

    public ModeFilter getModeFilter()
    {
        // A new filter is built on each call; caching is left to wrappers such as
        // CachedModeProvider.
        return modeFilterFactoryFromDepartment.createModeFilter(getCMServer(), this);
    }

    @SuppressWarnings("unchecked")
    public List<String> getModeList() {
        try
        {
            ContentListRead contentList = getContentList();

            List<String> modes = new ArrayList<String>(contentList.size());

            for (Iterator i = contentList.getListIterator(); i.hasNext();)
            {
                // Each entry must refer to a ModeDepartmentPolicy, or the cast below throws
                // ClassCastException, which the catch does not handle.
                ContentId id = ((ContentReference) i.next()).getReferredContentId();

                ModeDepartmentPolicy modeDepartmentPolicy = (ModeDepartmentPolicy) getCMServer().getPolicy(id);

                modes.add(modeDepartmentPolicy.getMode());
            }

            return modes;
        }
        catch (CMException e)
        {
            // A CMException from the list or any single policy discards modes already collected
            // and yields an empty list.
            LOG.log(Level.WARNING,  "Failed to fetch modes", e);

            return new ArrayList<String>(0);
        }
    }
}

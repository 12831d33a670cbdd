/*
 * Builds the mode filter for a department content item by combining the filters of the items in
 * its content list with a preview filter for the department's own mode. The mode is a single value
 * kept in the child policy "mode", and the filter policies below the department read it through
 * getModeFromParent. Both filters go into one ModeFilterMulti, normal first, so the normal filters
 * get the first chance to detect a mode or rewrite a URL, and preview acts only when they return
 * null.
 */
package com.dorvavia.siteengine.dispatcher.mode.filter;

import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.DepartmentPolicy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.siteengine.dispatcher.mode.ModeFilter;
import com.dorvavia.siteengine.dispatcher.mode.ModeFilterProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class ModeDepartmentPolicy
    extends DepartmentPolicy
    implements ModeFilterProvider
{
	protected static Logger LOG = LogUtil.getLog();
	
	ModeFilterFactoryFromDepartment normalModeFilterFactory = new ModeFilterFactoryFromDepartment();
    ModeFilterFactoryPreview previewModeFilterFactory = new ModeFilterFactoryPreview();

	public ModeFilter getModeFilter()
    {
        ModeFilter normalModeFilter = getNormalModeFilter();
        
        String mode = getMode();
        ModeFilter previewModeFilter = getPreviewModeFilter(mode);
        
        ModeFilter modeFilter = createModeFilterSingleModeWithPreview(normalModeFilter, previewModeFilter, mode);
        
        return modeFilter;
    }

    private ModeFilter getPreviewModeFilter(String mode) {
        return previewModeFilterFactory.createModeFilter(mode);
    }

    private ModeFilter getNormalModeFilter() {
        return normalModeFilterFactory.createModeFilter(getCMServerNonFinal(), this);
    }
    
    /**
     * Overridable access to the CM server.
     */
    PolicyCMServer getCMServerNonFinal() {
        return getCMServer();
    }

    public SingleValued getModePolicy() throws CMException {
        return (SingleValued) getChildPolicy("mode");
    }

    /**
     * A CMException while reading the mode is rethrown unchecked, so getModeFilter fails outright
     * rather than falling back to ModeFilterNoModesAvailable.
     */
    public String getMode() {
        try {
            return getModePolicy().getValue();
        } catch (CMException e) {
            throw new RuntimeException(e);
        }
    }

    public void setMode (String mode) throws CMException {
        getModePolicy().setValue(mode);
    }
    
    public ModeFilter createModeFilterSingleModeWithPreview(ModeFilter normalModeFilter, ModeFilter previewModeFilter, String mode) {
        // List order sets precedence in ModeFilterMulti: the normal filter is asked before the
        // preview filter.
        List modeFilters = new ArrayList();
        modeFilters.add(normalModeFilter);
        modeFilters.add(previewModeFilter);

        return new ModeFilterMulti(modeFilters);
    }
}

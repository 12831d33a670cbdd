/*
 * Reads facet settings and the search slice size from this content policy's components.
 */
package com.dorvavia.cm.app.search;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.util.LocaleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class SolrSearchSettingsPolicy extends ContentPolicy {
    private final String FACET_GROUPNAME = "facets";
    private final String LABEL_PREFIX = "cm.facets.";
    
    public static final String SEARCH_SLICE_GROUPNAME = "cm.search";
    public static final String SEARCH_SLICE_NAME = "searchSliceSize";

    /**
     * Builds one FacetSetting per component name in the facets group, in the order
     * getComponentNames returns them. A component whose boolean value is true gets the shared
     * content-id transformer, and a missing or false value gets the null transformer. Each display
     * name comes from the bundle key cm.facets. followed by the field name.
     */
    public List<FacetSetting> getFacetSettings(ResourceBundle resourceBundle) throws CMException {
        FacetValueTransformer transformer = new ContentIdFacetValueTransformer(getCMServer(), resourceBundle);

        List<FacetSetting> facetSettings = new ArrayList<FacetSetting>();

        String[] facets = getComponentNames(FACET_GROUPNAME);

        for (String facet : facets) {
            Boolean doMap = getComponentAsBoolean(FACET_GROUPNAME, facet, false);

            String displayName = LocaleUtil.format(LABEL_PREFIX + facet, resourceBundle);

            FacetSetting setting = new FacetSetting(facet, displayName, doMap ? transformer : FacetValueTransformer.NULL_TRANSFORMER);

            facetSettings.add(setting);
        }

        return facetSettings;
    }
    
    /**
     * Defaults to 40 when the component is absent. A value that is not a number throws
     * NumberFormatException.
     */
    public int getSearchSliceSize() throws CMException {
    	int sliceSize = 40;
    	String sliceSizeComponent = getComponent(SEARCH_SLICE_GROUPNAME,SEARCH_SLICE_NAME);
    	if (sliceSizeComponent!=null) {
    		sliceSize = Integer.valueOf(sliceSizeComponent);
    	}
    	return sliceSize;
    }

}

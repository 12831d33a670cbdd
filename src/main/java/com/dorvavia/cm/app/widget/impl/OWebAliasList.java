/*
 * A list widget backed by a web-alias list model, with an optional renderer helper handed to its
 * list renderer during initialization.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.model.impl.WebAliasListModel;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.model.OrchidModel;
import com.dorvavia.orchid.render.ListRenderer;
import com.dorvavia.orchid.render.ListRendererHelper;
import com.dorvavia.orchid.widget.OList;

public class OWebAliasList extends OList {

	public ListRendererHelper renderHelper = null;
	@Override
    public void initSelf(OrchidContext oc)
            throws OrchidException {
		super.initSelf(oc);
		// The helper must be set before initSelf; set later, it is stored but not passed to the
		// renderer by this class.
		if(renderHelper!=null) {
			ListRenderer listRenderer = (ListRenderer) getRenderer(oc);
			listRenderer.setRendererHelper(renderHelper);
		}
	}

    @Override
    public final OrchidModel createModel() {
        return new WebAliasListModel();
    }

	public ListRendererHelper getRenderHelper() {
		return renderHelper;
	}

	public void setRenderHelper(ListRendererHelper renderHelper) {
		this.renderHelper = renderHelper;
	}
	
}

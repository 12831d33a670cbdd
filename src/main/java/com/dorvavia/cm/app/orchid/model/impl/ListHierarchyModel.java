/*
 * Lists the children of a home content id taken from a HierarchyModel. The constructor installs an
 * inner content list model whose getContentIds asks hierarchyModel for the children of the home
 * id. updateEntries defers to ListContentModel and then lowers needRefresh. The flag starts true
 * and setHomeId raises it again.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.model.HierarchyModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ListHierarchyModel extends ListContentModel {
    private static final String CLASS =
	ListHierarchyModel.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    private boolean needRefresh = true;

    // we need to have content model as an inner class in order to access
    // the home id
    class InnerContentListModel extends ContentListModelBase {
	public ContentId getParentId() {
	    try {
		// Any failure, including an unset hierarchyModel, is logged and gives null instead of
		// propagating.
		return hierarchyModel.getParentId(getHomeId());
	    } catch (Exception e) {
		logger.logp(
			    Level.WARNING,
			    CLASS,
			    "getContentIds",
			    "Could not get parent id",
			    e
			    );
		return null;
	    }
	}

	public ContentId[] getContentIds() {
	    // Without a home id the result is null, not an empty array.
	    if (getHomeId() == null) {
		return null;
	    } else {
		try {
		    ArrayList contentIds = new ArrayList();

		    // Children are copied in iterator order. An element that is not a ContentId fails the
		    // typed toArray and ends as a logged null result.
		    Iterator iter = hierarchyModel.getChildren(getHomeId());
		    while (iter.hasNext()) {
			contentIds.add(iter.next());
		    }

		    return (ContentId[]) contentIds.toArray(new ContentId[0]); 
		} catch (Exception e) {
		    logger.logp(
				Level.WARNING,
				CLASS,
				"getContentIds",
				"Could not get content ids",
				e
				);
		    return null;
		}
	    }
	}
    }
    
    private InnerContentListModel getHierarchyListModel() {
	return (InnerContentListModel) getContentModel();
    }

    public ListHierarchyModel() {
	// Installed before any setter runs, so the inner model exists before the first updateEntries.
	setContentModel(new InnerContentListModel());
    }

    private HierarchyModel hierarchyModel;

    public void setHierarchyModel(HierarchyModel hierarchyModel) {
	this.hierarchyModel = hierarchyModel;
    }

    public HierarchyModel getHierarchyModel() {
	return hierarchyModel;
    }

    private ContentId homeId;
    
    public void setHomeId(ContentId homeId) {
	this.homeId = homeId;
	
	needRefresh = true;
    }

    public ContentId getHomeId() {
	return homeId;
    }

    protected void updateEntries() {
	super.updateEntries();
	
	// Lowered only after super.updateEntries returns; if that throws, the flag stays true.
	needRefresh = false;
    }
 
    protected boolean needRefresh() {
	return needRefresh;
    }
}

/*
 * Base widget for picking content from a hierarchy shown as a tree. Callers configure it through
 * the setters before init. initSelf checks rootId and hierarchyModel, builds a ContentTreeModel
 * that marks entries selectable, hides entries rejected by the display filter or based on a
 * disallowed input template, and then restores any prior selection. Subclasses must supply the
 * OTree through setTreeWidget and route entry clicks to toggleSelect, which applies the
 * maxSelections limit. The selection getters read from the tree model, so they work only after
 * initSelf.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.app.impl.UIContext;
import com.dorvavia.cm.app.model.HierarchyModel;
import com.dorvavia.cm.app.orchid.model.impl.ContentTreeEntry;
import com.dorvavia.cm.app.orchid.model.impl.ContentTreeModel;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.app.util.impl.ContentInfoBuilder;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.util.ContentFilter;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OTree;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.user.server.UserId;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class OContentTreeSelectBase extends OWidgetBase implements ContentTreeSelectWidget {
	
	private final static Logger LOG = LogUtil.getLog();

	private int width = 250;

	/**
	 * Only stored and exposed to the package; the subclass in this package sizes its iframe with
	 * its own relative flags instead.
	 */
	private boolean withInPercent = false;

	private int height = 200;

	private boolean heightInPercent = false;

	private ContentId rootId;

	private HierarchyModel hierarchyModel;

	/**
	 * Selection to restore; passed unchanged to the tree model at the end of initSelf when not
	 * null.
	 */
	private ContentId[][] contentIdsAndParents;

	private ContentFilter selectableContentFilter;
	
	private ContentFilter displayContentFilter;
	
	/**
	 * A value above 1 makes the tree multi-selectable, and the value is also passed as the limit
	 * when a selection is toggled.
	 */
	private int maxSelections = 1;	

	private ContentTreeModel treeModel;

	/**
	 * Supplied by a subclass, rendered by localRender and cleared in releaseSelf.
	 */
	private OTree tree;
	
	/**
	 * Content whose input template matches any entry here, regardless of version, is hidden from
	 * the tree.
	 */
	private ContentListRead disallowedInputTemplates;

	public void setRootId(ContentId rootId) {
		this.rootId = rootId;
	}
	
	public void setHierarchyModel(HierarchyModel hierarchyModel) {
		this.hierarchyModel = hierarchyModel;
	}

	public void setSelectedContentIdsAndParents(ContentId[][] contentIdsAndParents) {
		this.contentIdsAndParents = contentIdsAndParents;
	}

	public void setSelectableContentFilter(ContentFilter selectableFilter) {
		this.selectableContentFilter = selectableFilter;		
	}
	
	public void setDisplayContentFilter(ContentFilter displayContentFilter) {
	    this.displayContentFilter = displayContentFilter;
    }	
	
	public void setTreeWidget(OTree tree) {
		this.tree = tree;
	}

	public void setMaxSelections(int maxSelections) {
		this.maxSelections = maxSelections;
	}
	
	public void setFrameWidth(int width) {
		this.width = width;
	}
	
	public void setFrameHeight(int height) {
		this.height = height;
	}
	
	public void setIsWidthInPercent(boolean withIsPercent) {
		this.withInPercent = withIsPercent;
	}
	
	public void setIsHeightInPercent(boolean heightIsPercent) {
		this.heightInPercent = heightIsPercent;
	}
	
	public void setDisallowedInputTemplates(ContentListRead disallowedInputTemplates) {
		this.disallowedInputTemplates = disallowedInputTemplates;
	}
	
	/**
	 * rootId, the hierarchy and maxSelections are copied into the model here, but the builder and
	 * filter below read their fields each time they run, so later changes to those fields still
	 * affect them.
	 */
	public void initSelf(OrchidContext oc) throws OrchidException {
		if (rootId == null) {
			throw new OrchidException("The required setting 'rootId' has not been initialized");
		}
		
		if (hierarchyModel == null) {
			throw new OrchidException("The required hierarchy model setting has not been initialized");
		}
		
		// The hierarchy is initialized before it is handed to the tree model.
		this.hierarchyModel.init();
		
		treeModel = new ContentTreeModel();

		treeModel.setHierarchyModel(this.hierarchyModel);

		treeModel.setRootId(rootId);
		
		treeModel.setMultiSelectable(maxSelections > 1);
		
		// An entry gets selectable=true when no selectable filter is set or the filter accepts its
		// content; otherwise the property is left unset.
		treeModel.addContentInfoBuilder(new ContentInfoBuilder() {
			public void fillContentInfo(ContentInfo contentInfo, ContentId contentId, Policy policy, PolicyCMServer cmServer, UserId userId, UIContext ui, OrchidContext orchidContext) {
				ContentRead content = policy.getContent();
				if (selectableContentFilter != null) {
					if (selectableContentFilter.accept(content)) {
						contentInfo.setProperty("selectable", "true");
					}	
				} else {
					contentInfo.setProperty("selectable", "true");
				}
			}
		});
		
		// The optional display filter is registered before the input template filter.
		if(displayContentFilter != null) {
		    treeModel.addContentFilter(displayContentFilter);
		}
		
        treeModel.addContentFilter(new ContentFilter() {
            public boolean accept(ContentRead contentRead) {
                // With a null or empty template list, every content passes.
                if (disallowedInputTemplates != null && disallowedInputTemplates.size() > 0) {
                    try {
                        ContentId inputTemplate = contentRead.getInputTemplateId();
                        for (int i=0; i<disallowedInputTemplates.size(); i++) {
                            ContentReference ref = disallowedInputTemplates.getEntry(i);
                            // Compared ignoring version, so any version of a disallowed template
                            // matches.
                            if(inputTemplate.equalsIgnoreVersion(ref.getReferredContentId())) {
                                return false;
                            }
                        }
                        return true;
                    }
                    catch (CMException aCMException) {
                        // If the template cannot be looked up, a warning is logged and the entry
                        // stays visible.
                        LOG.log(Level.WARNING, "Problem looking up inputtemplateid for content '" + contentRead + "'", aCMException);
                        return true;
                    }                  
                }
                return true;
            }
        });		
        
        treeModel.init(oc);
        
        treeModel.initTree(oc);

		// The selection is applied only after the model and tree are initialized and the model is
		// made stateful.
		treeModel.setStateful(true);
		
		if (contentIdsAndParents != null) {
			treeModel.setSelectedContentIds(contentIdsAndParents);
		}
	}
	
	public void localRender(OrchidContext oc) throws OrchidException, IOException {
		tree.render(oc);
	}

	public ContentTreeModel getTreeModel() {
		return treeModel;
	}
	
	/* package */ OTree getTreeWidget() {
		return tree;
	}

	/* package */ int getHeight() {
		return height;
	}

	/* package */ int getWidth() {
		return width;
	}

	/* package */ boolean isWithInPercent() {
		return withInPercent;
	}

	/* package */ boolean isHeightInPercent() {
		return heightInPercent;
	}
	
	/* package */ int getMaxSelections() {
		return maxSelections;
	}

	public ContentId getSelectedContentId() {
		return treeModel.getSelectedContentId();
	}

	public Iterator getSelectedContentIds() {
		return treeModel.getSelectedContentIds();
	}
	
    public ContentId[][] getSelectedContentIdsAndParents() {
        return treeModel.getSelectedContentIdsAndParents();
    }
	
    public void removeSelectedContentId(ContentId contentId) {
    	treeModel.removeSelectedContentId(contentId);
    }

	/* package */ void toggleSelect(String entryId) {
		// The cast assumes that every entry of this model is a ContentTreeEntry.
		ContentTreeEntry selectedEntry = (ContentTreeEntry) treeModel.getEntry(entryId);
		treeModel.toggleSelected(selectedEntry, maxSelections, true);
	}
	
	public void releaseSelf() {
		// The tree reference is dropped before the base release runs.
		tree = null;
		super.releaseSelf();
	}

}

/*
 * Adapts a content list model into a selectable list: updateEntries asks the content model for its
 * ids, builds a content info for each and adds one entry per id, while the selection methods map
 * content ids to and from the selected entries. The content model must be set before init,
 * updateEntries or addContentInfoBuilder can do anything useful.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.app.util.impl.ContentInfoBuilder;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.model.ListModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ListContentModel extends ListModel {

    protected ContentListModelBase contentModel;
    
    protected void updateEntries() {
        
        // With no content model set there is nothing to list and the entries are left as they are.
        if (contentModel == null) {
            return;
        }
        
        // Counts occurrences per id so that a repeated id still gets a distinct entry id: the
        // first keeps the plain id string, later ones get an underscore suffix.
        HashMap usedIds = new HashMap();
        
        ContentId[] ids = contentModel.getContentIds();
        
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                ContentInfo info = contentModel.getContentInfo(ids[i]);
                // Ids for which no content info can be built are left out of the list.
                if (info != null) {
                    String id = info.getId().getContentIdString();
                    
                    if (usedIds.containsKey(ids[i])) {
                        Integer idSuffix = (Integer) usedIds.get(ids[i]);
                        id = id + "_" + idSuffix.intValue() + 1;
                        idSuffix = new Integer(idSuffix.intValue() + 1);
                        usedIds.put(ids[i], idSuffix);
                    } else {
                        usedIds.put(ids[i], new Integer(0));                        
                    }
                    
                    ContentListEntry entry = new ContentListEntry(info, info.getName(), id);
                    addEntry(entry); 
                }
            }
        }
    }

    public void setSelectedContentId(ContentId selectedId) {
        ArrayList ids = new ArrayList();
        ids.add(selectedId);
        setSelectedContentIds(ids, true);
    }

    
    public ContentId getSelectedContentId() {
        ContentListEntry entry = (ContentListEntry) getSelectedEntry();
        if (entry != null) {
            return entry.getId();
        } else {
            return null;
        }
    }

    /**
     * With clearSelections false the given ids are added to whatever is already selected.
     */
    public void setSelectedContentIds(List selectedIds, boolean clearSelections) {
        if (clearSelections) {
            unselectAll();
        }
        
        // Multi-select matches entries by equals against every given id; single-select uses only
        // the first id, compares ignoring version and selects the first matching entry not already
        // selected.
        if (isMultiSelectable()) {
            HashMap ids = new HashMap();
            
            for (int i = 0; i < selectedIds.size(); i++) {
                ids.put(selectedIds.get(i), selectedIds.get(i));
            }
            
            List entries = getList();
            for (int i = 0; i < entries.size(); i++) {
                ContentListEntry entry = (ContentListEntry) entries.get(i);
                if (ids.containsKey(entry.getId())) {
                    if (!entry.isSelected()) {
                        select(entry);
                    }
                }
            }
        } else {
            if (selectedIds.size() > 0) {
                ContentId id = (ContentId) selectedIds.get(0);
                List entries = getList();
                for (int i = 0; i < entries.size(); i++) {
                    ContentListEntry entry = (ContentListEntry) entries.get(i);
                    if (entry.getId().equalsIgnoreVersion(id)) {
                        if (!entry.isSelected()) {
                            select(entry);
                            break;
                        }
                    }
                }
            }
        }
    }

    public Iterator getSelectedContentIds() {
        ArrayList ids = new ArrayList();
        
        Iterator entries = getSelectedEntries();
        while (entries.hasNext()) {
            ContentListEntry entry = (ContentListEntry) entries.next();
            if (entry != null) {
                ids.add(entry.getId());
            }
        }
        
        return ids.iterator();
    }
    
    /**
     * Always reports that a refresh is needed; ListDepartmentModel overrides this with a flag.
     */
    protected boolean needRefresh() {
        return true;
    }
    
    /**
     * Only initialises the content model, which is what gives it a server; nothing is done when
     * none is set.
     */
    public void init(OrchidContext oc) { 
        if (contentModel != null) {
            contentModel.init(oc);
        }
    }

    public void setContentModel(ContentListModelBase contentModel) {
        this.contentModel = contentModel;
    }
    
    public ContentListModel getContentModel() {
        return contentModel;
    }
    
    public void addContentInfoBuilder(ContentInfoBuilder contentInfoBuilder) {
        contentModel.addContentInfoBuilder(contentInfoBuilder);
    }
    
}

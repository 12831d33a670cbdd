/*
 * Declares the Orchid widget for one content-list entry. The container, the policy it shows and
 * its position are all set from outside. It exposes getters for the policy and index so the entry
 * can be read back.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.policy.Policy;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface ContentListEntryWidget extends OWidget {
	/**
	 * @see com.dorvavia.cm.app.widget.OContentList#getNumberOfEntries()
	 */
    public void setContentListEntryContainer(ContentListEntryContainer container);
    
    public void setPolicy(Policy Policy);
    
    public Policy getPolicy();
    
    /**
	 * @see com.dorvavia.cm.app.widget.OContentList#getNumberOfEntries()
     */
    public void setIndex(int index);
    
    /**
     * @see com.dorvavia.cm.app.widget.OContentList#getNumberOfEntries()
     */
    public int getIndex();
}

/*
 * Shows the selected categories as a non-sortable content list whose remove buttons also deselect
 * the category in the linked category tree input widget. Each entry gets its own button set that
 * remembers the entry's content ID. On first request it builds the remove button with a click
 * script that fires a deselect event at the widget identified by the compound ID given to the
 * constructor.
 */
package com.dorvavia.cm.app.search.categorization.dimension.tree.input;

import com.dorvavia.cm.app.orchid.widget.ContentListEntryButtons;
import com.dorvavia.cm.app.widget.ContentListEntryWidget;
import com.dorvavia.cm.app.widget.OContentListPolicyWidget;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.event.CategoryTreeSelectEvent;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.JSButton;
import com.dorvavia.orchid.util.JSUtils;

public class OCategoryTreeInputListPolicyWidget extends OContentListPolicyWidget {

    private final String _categoryTreeInputWidgetCompundId;

    public OCategoryTreeInputListPolicyWidget(String categoryTreeInputWidgetCompundId) {
        setSortable(false);
        _categoryTreeInputWidgetCompundId = categoryTreeInputWidgetCompundId;
    }

    public ContentListEntryButtons getContentListEntryButtons(ContentListEntryWidget entryWidget) {
        return new MyContentListEntryButtons(entryWidget, this, isEditable());
    }

    private class MyContentListEntryButtons extends ContentListEntryButtons {

        private JSButton _jsRemoveButton;
        private String _contentId;

        public MyContentListEntryButtons(
                ContentListEntryWidget entryWidget,
                OCategoryTreeInputListPolicyWidget contentListEntryContainer,
                boolean editable) {
            super(entryWidget, contentListEntryContainer, editable);

            // Captured once, so the button targets the content the entry showed when it was
            // created.
            _contentId = entryWidget.getPolicy().getContent().getContentId().getContentIdString();

        }


        public JSButton getJsRemoveButton(OrchidContext oc) throws OrchidException {
            // Built once per entry and cached; later calls return the same button.
            if (_jsRemoveButton == null) {
                _jsRemoveButton = super.getJsRemoveButton(oc);
                _jsRemoveButton.getJSWidgetClassName();

                CategoryTreeSelectEvent event = new CategoryTreeSelectEvent();

                event.setContentId(_contentId);
                event.setShouldBeSelected(false);

                //disjoin selection
                String eventString = JSUtils.createEventTriggerScript(_categoryTreeInputWidgetCompundId, event, _categoryTreeInputWidgetCompundId, null,
                        null, false);
                // Appending return false makes the browser's click handler cancel the click's
                // default action.
                _jsRemoveButton.setOnClick(eventString + " return false;" );

            }
            return _jsRemoveButton;

        }

    }




}

package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.orchid.model.impl.ContentDBSequenceModel;
import com.dorvavia.cm.app.orchid.widget.impl.OContentListItem;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

/**
 * Searches content based on a SearchExpression, and show the result in a list.
 * A checkbox is shown for each returned content. These values are used in an
 * application, see {@link #getSelectedContentIds()}.
 * <br>
 * The controller is supposed to take the input from a search form and call
 * {@link #listSearchExpression(OrchidContext, SearchExpression)}
 * with a new SearchExpression object.
 */
@PublicApi
public class OContentDBSearchSelect extends OWidgetBase
{
    private ContentDBSequenceModel sequenceModel;
    private OPagedContentSequence resultList;

    public OContentDBSearchSelect() {
        sequenceModel = null;
    }

    /**
     * The paged list gets its item factory before it is initialized as a child. The sequence model
     * is bound to the list only after its own init(oc) has run.
     */
    public void initSelf(OrchidContext oc) throws OrchidException {
        resultList = new OPagedContentSequence();
        resultList.setItemFactory(new Helper());
        addAndInitChild(oc, resultList);

        sequenceModel = new ContentDBSequenceModel();
        sequenceModel.init(oc);
        resultList.setSequenceModel(sequenceModel);
    }

    /**
     * Get the selected content ids.
     * @return The contentIds that the user has selected.
     */
    public ContentId[] getSelectedContentIds() {
        // Valid only after initSelf, since resultList is created there.
        return resultList.getSelectedContentIds();
    }

    /**
     * @param searchExpr The search expression to search on.
     */
    public void listSearchExpression(OrchidContext oc, SearchExpression searchExpr) {
        // The expression is set before updateList so the refresh sees the new search. The true
        // flag is passed on to the list unchanged.
        sequenceModel.setSearchExpression(searchExpr);
        resultList.updateList(oc, true);
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        resultList.render(oc);
    }

    /**
     * Builds one checkbox item without a menu for each content id. Returns null when the model has
     * no ContentInfo for that id.
     */
    class Helper implements OPagedContentSequence.ItemFactory {
        public OWidget createItem(OrchidContext oc, ContentId contentId) {
            ContentInfo contentInfo = sequenceModel.getContentInfo(contentId);

            if(contentInfo != null) {
                OContentListItem item = new OContentListItem();

                item.setContentInfo(contentInfo);
                item.setShowCheckbox(true);
                item.setShowMenu(false);

                return item;
            } else {
                return null;
            }
        }
    }
}

package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.orchid.model.impl.LuceneSearchListModel;
import com.dorvavia.cm.app.orchid.widget.impl.OContentListItem;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

/**
 * Searches an index and shows the result in a paged list of content items
 * that have checkboxes. The checked items are available through
 * getSelectedContentIds(), which the application uses to decide
 * what the user has selected.
 */
@PublicApi
public class OContentIndexSearchSelect extends OWidgetBase {
    private static final long serialVersionUID = -2704427834728363287L;

    private OPagedContentSequence contentList;
    private LuceneSearchListModel searchModel;
    private String error;

    /**
     * Items are built by Helper from the model's ContentInfo. The model gets no extra content info
     * builders here.
     */
    public void initSelf(OrchidContext oc) throws OrchidException {
        contentList = new OPagedContentSequence();
        contentList.setItemFactory(new Helper());
        addAndInitChild(oc, contentList);

        searchModel = new LuceneSearchListModel();
        searchModel.init(oc);
    }

    /**
     * Get the selected content ids.
     * @return The contentIds that the user has selected.
     */
    public ContentId[] getSelectedContentIds() {
        // Valid only after initSelf, since contentList is created there.
        return contentList.getSelectedContentIds();
    }

    /**
     * Searches the specified index with the supplied query.
     * @param index The name of the index, null for the default index.
     * @param queryString The query to use as search terms.
     */
    public void search(OrchidContext oc, String index, String queryString) {
        // A null index name falls back to "DefaultIndex".
        if (index == null) {
            index = "DefaultIndex";
        }

        searchModel.setIndexName(index);
        searchModel.setQueryString(queryString);
        // When the model reports an error, the list is left as it was, and localRender prints the
        // error in its place.
        error = searchModel.getError();
        if(error == null) {
            contentList.updateList(oc, true);
        }
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        if (error == null) {
            contentList.render(oc);
            error = null;
        } else {
            oc.getDevice().printLocalized(error);
        }
    }

    /**
     * Builds one checkbox item without a menu for each content id. Returns null when the search
     * model has no ContentInfo for that id.
     */
    class Helper implements OPagedContentSequence.ItemFactory {
        public OWidget createItem(OrchidContext oc, ContentId contentId) {
            ContentInfo contentInfo = searchModel.getContentInfo(contentId);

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

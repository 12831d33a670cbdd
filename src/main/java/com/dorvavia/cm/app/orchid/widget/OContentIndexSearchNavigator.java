package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.app.orchid.model.impl.LuceneSearchListModel;
import com.dorvavia.cm.app.orchid.widget.impl.OContentListTable;
import com.dorvavia.cm.app.util.impl.ActionInfoBuilder;
import com.dorvavia.cm.app.util.impl.LocalizationInfoBuilder;
import com.dorvavia.cm.app.util.impl.ResourceInfoBuilder;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

/**
 * Searches an index with a query and presents the result
 * as a list of content in an OContentListTable.
 */
@PublicApi
public class OContentIndexSearchNavigator extends OWidgetBase {
    private static final long serialVersionUID = -5435119336317819792L;
    private OContentListTable contentList;
    private LuceneSearchListModel searchModel;
    private String error;

    public OContentIndexSearchNavigator() {
    }

    /**
     * The model gets its three content info builders before init(oc). It is attached to the table
     * only afterwards.
     */
    public void initSelf(OrchidContext oc) throws OrchidException {
        contentList = new OContentListTable();
        addAndInitChild(oc, contentList);

        searchModel = new LuceneSearchListModel();
        searchModel.addContentInfoBuilder(new ActionInfoBuilder());
        searchModel.addContentInfoBuilder(new ResourceInfoBuilder());
        searchModel.addContentInfoBuilder(new LocalizationInfoBuilder("language"));
        searchModel.init(oc);
        contentList.setListModel(searchModel);
    }

    /** 
     * Searches the specified index with a search query.
     * 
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
        // The model's error is read right after the query is set. When there is one, the table is
        // not updated and localRender prints the error instead.
        error = searchModel.getError();
        if(error == null) {
            contentList.updateList(oc);
        }
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        if (error == null) {
            contentList.render(oc);
            error = null;
        } else {
            // The error goes through printLocalized, not raw output.
            oc.getDevice().printLocalized(error);
        }
    }
}

/*
 * Shows the results of a ContentDB search as a paged content sequence. initSelf creates the
 * sequence model, adds info builders for actions, resources and "language" localization, and links
 * it to the list widget. listSearchExpression then sets the query on the model and refreshes the
 * list, so it needs initSelf to have run first.
 */
package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.app.orchid.model.impl.ContentDBSequenceModel;
import com.dorvavia.cm.app.util.impl.ActionInfoBuilder;
import com.dorvavia.cm.app.util.impl.LocalizationInfoBuilder;
import com.dorvavia.cm.app.util.impl.ResourceInfoBuilder;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

/**
 * Navigator for a result set of a ContentDB query.
 */
@PublicApi
public class OContentDBSearchNavigator extends OWidgetBase
{
    private OPagedContentSequence resultList;
    private ContentDBSequenceModel sequenceModel = null;

    public void initSelf(OrchidContext oc) throws OrchidException
    {
        resultList = new OPagedContentSequence();
        addAndInitChild(oc, resultList);

        sequenceModel = new ContentDBSequenceModel();
        sequenceModel.init(oc);
        sequenceModel.addContentInfoBuilder(new ActionInfoBuilder());
        sequenceModel.addContentInfoBuilder(new ResourceInfoBuilder());
        sequenceModel.addContentInfoBuilder(new LocalizationInfoBuilder("language"));
        resultList.setSequenceModel(sequenceModel);
    }

    /**
     * The search expression goes on the shared model; updateList with true then redraws the list
     * from it.
     */
    public void listSearchExpression(OrchidContext oc, SearchExpression searchExpr)
    {
        sequenceModel.setSearchExpression(searchExpr);
        resultList.updateList(oc, true);
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException
    {
        resultList.render(oc);
    }
}

/*
 * Lets the user choose which search index to query. initSelf fills a select with the application's
 * index names, each used as both label and value, and preselects the first. buildSearchQuery then
 * sets the chosen name on the sequence model instead of adding any clause.
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.cm.app.model.LuceneContentSequenceModel;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.search.BooleanQuery;

/**
 * A widget that selects the name of the index to search.
 */

@PublicApi
public class OIndexSelectSearchWidget extends OWidgetBase implements
        OSearchWidget {
    private static String CLASS = OIndexSelectSearchWidget.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    private OSelect indexSelect;

    public void initSelf(OrchidContext oc) throws OrchidException {
        // Any failure is logged and swallowed. If it happens before the select exists, the field
        // stays null, and the widget then neither renders nor changes the index name.
        try {
            String[] availableIndexes = DorvaviaApplication.getIndexNames(oc);

            indexSelect = new OSelect();
            addAndInitChild(oc, indexSelect);

            indexSelect.addOptions(availableIndexes, availableIndexes);

            // With no index names, no option is preselected.
            if (availableIndexes != null && availableIndexes.length > 0) {
                indexSelect.setSelectedValue(availableIndexes[0]);
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "initSelf",
                    "Exception when initializing index selector ", e);
        }
    }

    public void buildSearchQuery(OrchidContext oc, BooleanQuery parentQuery,
            LuceneContentSequenceModel sequenceModel,
            SearchContext searchContext) {
        if (indexSelect != null) {
            sequenceModel.setIndexName(indexSelect.getValue());
        }
    }

    /**
     * Prints the localized heading and the select only when the select was created.
     */
    public void localRender(OrchidContext oc) throws IOException,
            OrchidException {
        if (indexSelect != null) {
            Device device = oc.getDevice();

            device.print("<h2 class='inline'>");
            device.printLocalized("cm.label.IndexToSearchIn");
            device.print("</h2><div>");

            indexSelect.render(oc);

            device.print("</div>");
        }
    }
}

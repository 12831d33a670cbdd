package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.orchid.model.impl.ContentListModel;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.model.OrchidModel;
import com.dorvavia.orchid.widget.OExtendedWidgetBase;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.util.LocaleUtil;

import java.util.Iterator;
import java.util.List;

/**
 * Dropdown of contents from a ContentListModel, with an optional leading none option. Each option
 * stores its ContentId as its object value.
 */
public class OContentSelect extends OExtendedWidgetBase {

    protected static String CLASS = OContentSelect.class.getName();

    /**
     * Value of the none option until setNoneContentId gives one.
     */
    private static final String NONE = "-1";

    private OSelect select;

    /* If true, use a select option with a None value. */
    private boolean noneOption;

    /* If true use versioned content ids, otherwise use live. */
    private boolean versionedSelect = false;

    /* The text to display for the none value. */
    private String noneLabel;

    /* The string to use for the None value in the select. */
    private String noneValue = NONE;

    /* The content id to use for the none option. */
    private ContentId noneContentId;

    /* Number of options added from the list model. */
    private int numberOfOptions = 0;

    public void initSelf(OrchidContext oc) throws OrchidException {
        this.select = new OSelect();

        addAndInitChild(oc, select);

        // A label set before init is kept; otherwise the localized default is used.
        if (noneLabel == null) {
            noneLabel = LocaleUtil
                    .format("cm.label.None", oc.getMessageBundle());
        }
    }

    public OSelect getSelect() {
        return select;
    }

    public void setListModel(ContentListModel model) {
        setModel(model);
    }

    public ContentListModel getListModel() {
        OrchidModel listModel = getModel();
        if (listModel instanceof ContentListModel) {
            return (ContentListModel) listModel;
        } else {
            return null;
        }
    }

    /**
     * Returns the currently selected <code>ContendId</code>. If the none
     * option is used and it is selected, the none content id is returned.
     */
    public ContentId getSelectedContentId() {
        // The none option stores noneContentId, which is null unless setNoneContentId was called.
        return (ContentId) select.getSelectedObjectValue();
    }

    /**
     * Used to set the selected content.
     * 
     * @param selectedContentId
     *            set as selected if in the list
     */
    public void setSelectedContentId(ContentId selectedContentId) {
        // Matched by option value, so the id must be in the same form as the option ids (versioned
        // or not); it must not be null.
        select.setSelectedValue(selectedContentId.getContentIdString());
    }

    /**
     * Indicates if this select is using a none content.
     * 
     * @param hasNoneOption
     *            if true, use a none option.
     */
    public void setNoneOption(boolean hasNoneOption) {
        this.noneOption = hasNoneOption;
    }

    /**
     * Sets the none option to use
     * 
     * @param noneContentId
     *            the content id to use.
     */
    public void setNoneContentId(ContentId noneContentId) {
        this.noneContentId = noneContentId;
        // The option value and object are kept in step; noneContentId must not be null.
        noneValue = noneContentId.getContentIdString();
    }

    public void setNoneLabel(String noneLabel) {
        this.noneLabel = noneLabel;
    }

    public boolean hasNoneOption() {
        return noneOption;
    }

    /**
     * Used to specify that this select should use versioned content ids. If
     * false (default) only live content ids are used.
     */
    public void setVersionedSelect(boolean versionedSelect) {
        this.versionedSelect = versionedSelect;
    }

    public boolean isVersionedSelect() {
        return versionedSelect;
    }

    public int getNumberOfOptions() {
        return numberOfOptions;
    }

    /**
     * Updates the select options.
     */
    public void updateSelect(OrchidContext oc) {
        // The model must be a ContentListModel or absent.
        ContentListModel model = (ContentListModel) getModel();
        select.clearOptions();
        // The count covers model entries only, never the none option.
        numberOfOptions = 0;
        if (noneOption) {
            // The none option always comes first.
            select.addOption(noneLabel, noneValue, noneContentId);
        }
        if (model != null) {
            List list = model.getContentList();
            if (list != null) {
                Iterator iter = list.iterator();
                while (iter.hasNext()) {

                    ContentInfo contentInfo = (ContentInfo) iter.next();
                    ContentId contentId = null;
                    if (versionedSelect) {
                        contentId = contentInfo.getId();
                    } else {
                        // When versionedSelect is false, a new ContentId is built from the info's
                        // id.
                        contentId = new ContentId(contentInfo.getId());
                    }

                    String label = contentInfo.getProperty("label");

                    // Falls back to the content name when the label property is null or empty.
                    if (label == null || label.length() == 0) {
                        label = contentInfo.getName();
                    }

                    numberOfOptions++;

                    // The label is formatted against the message bundle, so it may be a message
                    // key.
                    select.addOption(LocaleUtil.format(label, oc
                            .getMessageBundle()), contentId
                            .getContentIdString(), contentId);
                }
            }
        }

    }

}

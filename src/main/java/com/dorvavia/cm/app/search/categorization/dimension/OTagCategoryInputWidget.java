/*
 * Edits and displays the free-text tags and attributes of one category dimension, backed by a
 * TagCategoryInputPolicy. initSelf reads the policy's two sets into comma-separated text areas and
 * then builds one of two panes. In edit mode it builds an edit pane with those areas and an
 * autocomplete; otherwise it builds a view pane with read-only outputs. In edit mode, postDecode
 * calls storeSelf after each decode, which splits the areas on commas and writes tags and
 * attributes back to the policy, marking it changed. updateSelf refreshes both areas from the
 * policy, and localRender wraps the chosen pane in a fieldset, expanding it when there is
 * something to show.
 */
package com.dorvavia.cm.app.search.categorization.dimension;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.search.searchwidget.OExpandableWidgetPane;
import com.dorvavia.cm.app.search.widget.OCategorizationHelpText;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.widget.OComplexPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OInput;
import com.dorvavia.orchid.widget.OLabel;
import com.dorvavia.orchid.widget.OSimpleContainer;
import com.dorvavia.orchid.widget.OTextArea;
import com.dorvavia.orchid.widget.OTextOutput;
import com.dorvavia.orchid.widget.impl.OAutoComplete;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * A widget to edit and display a free text category dimension.
 */
@SuppressWarnings("serial")
public class OTagCategoryInputWidget extends OComplexPolicyWidget implements Editor, Viewer {

    /**
     * The label is shared by both modes; the text area is filled in both modes because view mode
     * derives its output text from it.
     */
    private OLabel valuesLabel;
    private OTextArea valuesTextArea;
    private OTextOutput valuesTextOutput;

    /**
     * Attribute counterparts of the value fields, built and filled the same way.
     */
    private OLabel attributesLabel;
    private OTextArea attributesTextArea;
    private OTextOutput attributesTextOutput;

    /**
     * Set in initSelf by casting the widget's policy, so a policy of another type fails there with
     * a ClassCastException.
     */
    private TagCategoryInputPolicy inputPolicy;

    /**
     * Converts between the policy's sets and the comma-separated text shown in the areas, in both
     * directions.
     */
    private SeparatedStringUtil separatedStringUtil;

    /**
     * Name of the dimension's content, used as the heading of both panes.
     */
    private String label;

    /**
     * Created only in edit mode and stays null in view mode.
     */
    private OAutoComplete autoComplete;

    /**
     * Raw help text from the policy, localized through the message bundle before it is shown at
     * the top of the edit pane.
     */
    private String helpText;

    /**
     * Both panes are created, but only the one matching the mode at initSelf is added as a child;
     * localRender checks the mode again and renders that same pane.
     */
    private OExpandableWidgetPane editPane;
    private OExpandableWidgetPane viewPane;

    /**
     * Builds and fills both text areas before branching on edit mode, because view mode also reads
     * their text to produce its outputs. Any CMException from reading the dimension's content is
     * rethrown as an OrchidException.
     */
    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);

        separatedStringUtil = new SeparatedStringUtil();

        inputPolicy = (TagCategoryInputPolicy) getPolicy();

        CategoryDimension categoryDimension = inputPolicy.getCategoryDimension();

        helpText = PolicyUtil.getHelp(inputPolicy);

        try {
            label = categoryDimension.getContent().getName();

            OCategorizationHelpText widgetHelpText = new OCategorizationHelpText(LocaleUtil.format(helpText, oc.getMessageBundle()));

            editPane = new OExpandableWidgetPane();
            editPane.setLabel(label);

            viewPane = new OExpandableWidgetPane();
            viewPane.setLabel(label);

            valuesLabel = new OLabel();
            valuesLabel.setText(LocaleUtil.format("cm.categorization.tag.values", oc.getMessageBundle()));
            valuesLabel.setStylesheetClass("metadata-label");

            valuesTextArea = new OTextArea();
            valuesTextArea.setColumns(40);
            valuesTextArea.setRows(3);
            valuesTextArea.setStyle("width:98%;max-width:250px;");
            valuesTextArea.setStylesheetClass("tagCategoryInput");

            attributesLabel = new OLabel();
            attributesLabel.setText(LocaleUtil.format("cm.categorization.attributes", oc.getMessageBundle()));
            attributesLabel.setStylesheetClass("metadata-label");

            attributesTextArea = new OTextArea();
            attributesTextArea.setColumns(40);
            attributesTextArea.setRows(3);
            attributesTextArea.setStyle("width:98%;max-width:250px;");
            attributesTextArea.setStylesheetClass("attributesInput");


            // Filled before the mode branch, so edit fields and view outputs both start from the
            // policy's current sets.
            updateValuesTextArea();
            updateAttributesTextArea();

            if (PolicyWidgetUtil.isEditMode(this)) {
                String dimensionId = categoryDimension.getExternalId().getExternalId();
                addAndInitChild(oc, editPane);
                editPane.setSurroundContentWithDiv("tag-edit");
                editPane.addChildToExpandablePane(oc, widgetHelpText);

                OSimpleContainer valuesContainer = new OSimpleContainer();
                valuesContainer.addAndInitChild(oc, valuesLabel);
                valuesContainer.addAndInitChild(oc, valuesTextArea);
                valuesContainer.setStylesheetClass("values-container");
                editPane.addChildToExpandablePane(oc, valuesContainer);

                OSimpleContainer attributesContainer = new OSimpleContainer();
                attributesContainer.addAndInitChild(oc, attributesLabel);
                attributesContainer.addAndInitChild(oc, attributesTextArea);
                attributesContainer.setStylesheetClass("attributes-container");
                editPane.addChildToExpandablePane(oc, attributesContainer);

                // The autocomplete is bound to the values area by its compound id and receives the
                // dimension's external id as its dimensionId parameter; the attributes area gets
                // no autocomplete.
                autoComplete = new OAutoComplete(valuesTextArea.getCompoundId(), "JSTagCategoryAutoComplete");
                autoComplete.setParameters("{ dimensionId: \"" + dimensionId + "\" }");
                editPane.addChildToExpandablePane(oc, autoComplete);
            } else {
                viewPane.setSurroundContentWithDiv("tag-view");
                addAndInitChild(oc, viewPane);

                valuesTextOutput = new OTextOutput();
                valuesTextOutput.setStylesheetClass("tag-values");
                // Example: tags {a, b} give the area text "a, b, ", which getCommaSeparatedValues
                // turns into "a, b".
                String outputText = getCommaSeparatedValues(valuesTextArea);
                // With no tags, a localized placeholder inside an empty-field span is shown
                // instead. HTML encoding is switched off only for this placeholder so the span
                // renders, while real tag text stays encoded.
                if (outputText == null || outputText.length() == 0) {
                    outputText = String.format("<span class=\"empty-field\">%s</span>",
                            LocaleUtil.format("cm.categorization.tag.values.empty", oc.getMessageBundle()));
                    valuesTextOutput.setHtmlEncode(false);
                }
                valuesTextOutput.setText(outputText);

                OSimpleContainer valuesContainer = new OSimpleContainer();
                valuesContainer.addAndInitChild(oc, valuesLabel);
                valuesContainer.addAndInitChild(oc, valuesTextOutput);
                valuesContainer.setStylesheetClass("values-container");
                viewPane.addChildToExpandablePane(oc, valuesContainer);

                attributesTextOutput = new OTextOutput();
                attributesTextOutput.setStylesheetClass("tag-attributes");
                // Same placeholder handling as for the values, using the attributes' own message
                // key.
                outputText = getCommaSeparatedValues(attributesTextArea);
                if (outputText == null || outputText.length() == 0) {
                    outputText = String.format("<span class=\"empty-field\">%s</span>",
                            LocaleUtil.format("cm.categorization.attributes.empty", oc.getMessageBundle()));
                    attributesTextOutput.setHtmlEncode(false);
                }
                attributesTextOutput.setText(outputText);

                OSimpleContainer attributesContainer = new OSimpleContainer();
                attributesContainer.addAndInitChild(oc, attributesLabel);
                attributesContainer.addAndInitChild(oc, attributesTextOutput);
                attributesContainer.setStylesheetClass("attributes-container");
                viewPane.addChildToExpandablePane(oc, attributesContainer);

            }
        } catch (CMException e) {
            throw new OrchidException(e);
        }
    }

    /**
     * Reads the tags from the policy and joins them with ", ", adding a trailing ", " when the
     * result is non-empty. Example: {news, sport} becomes "news, sport, ". An empty set leaves the
     * area empty. Runs on init and on every update, so any text already in the area is replaced by
     * the policy's values.
     */
    private void updateValuesTextArea() throws OrchidException {
        Set<String> tags;
        try {
            tags = inputPolicy.getTags();
        } catch (CMException e) {
            throw new OrchidException(e);

        }
        String value = separatedStringUtil.createSeparatedString(tags, ", ");
        // Add the ", " extension in order to be able to write more than one value
        if(value != null && value.length() > 0) {
            value = value + ", ";
        }
        valuesTextArea.setText(value);
    }

    /**
     * Same as updateValuesTextArea, but for the attributes set and its area.
     */
    private void updateAttributesTextArea() throws OrchidException {
        Set<String> attributes;
        try {
            attributes = inputPolicy.getAttributes();
        } catch (CMException e) {
            throw new OrchidException(e);

        }
        String value = separatedStringUtil.createSeparatedString(attributes, ", ");
        // Add the ", " extension in order to be able to write more than one value
        if(value != null && value.length() > 0) {
            value = value + ", ";
        }
        attributesTextArea.setText(value);
    }

    /**
     * Re-reads both areas from the policy after the superclass update.
     */
    @Override
    public void updateSelf(OrchidContext oc) throws OrchidException {
        super.updateSelf(oc);

        updateValuesTextArea();
        updateAttributesTextArea();
    }

    /**
     * In edit mode, writes the decoded text-area contents into the policy right after each decode.
     * A store failure is not thrown; it is logged and set as a localized error on the widget, so
     * localRender then draws the error fieldset.
     */
    @Override
    public void postDecode(OrchidContext oc) throws OrchidException {
        super.postDecode(oc);

        if (PolicyWidgetUtil.isEditMode(this)) {
            try {
                storeSelf();
            } catch (CMException e) {
                logger.log(Level.WARNING, "Error occurred when trying to store", e);
                handleError(oc, LocaleUtil.format("cm.msg.ErrorWhileStoring",
                        oc.getMessageBundle()));
            }
        }
    }

    @Override
    public void localRender(OrchidContext oc) throws IOException,
            OrchidException {
        Device device = oc.getDevice();

        // In the error state, the content is wrapped in an errorField fieldset with an icon and
        // the widget's error message above it.
        if (hasError()) {
            device.print("<fieldset class='errorField'>");
            String imageDir = oc.getPathHandler().getImageDirPath();
            device
                    .print("<div class='error'><img src='" + imageDir
                            + "/icons/error.png' alt='");
            device.printLocalized("cm.label.SystemMessage");
            device
                    .println("' class='messageIcon'/>" + getErrorMessage()
                            + "</div>");
        } else {
            device.print("<fieldset>");
        }
        device.print("<div class=\"freeTextCategoryDimension\">");

        // The edit pane opens only when the policy has been changed and the values area is
        // non-empty; the view pane opens whenever the values area has text.
        if (PolicyWidgetUtil.isEditMode(this)) {
            if (shouldShowInputField()) {
                editPane.setExpanded(true);
            }

            editPane.render(oc);
        } else {

            if (!StringUtil.isEmpty(valuesTextArea.getValue())) {
                viewPane.setExpanded(true);
            }

            device.println("<div class='tag-view-container'>");
            viewPane.render(oc);
            device.println("</div>");
        }

        device.println("</div>");
        device.println("</fieldset>");
    }

    /**
     * True only after setTags or setAttributes has run on the policy and the values area holds
     * text.
     */
    private boolean shouldShowInputField() {
        return inputPolicy.hasChanged() && !StringUtil.isEmpty(valuesTextArea.getValue());
    }

    /**
     * Trims the input and drops one trailing comma. Example: "a, b, " trims to "a, b," and returns
     * "a, b", while ", " returns "". Only one comma is removed, so "a,," gives "a,".
     */
    private String getCommaSeparatedValues(OInput input) {
        String tags = input.getValue().trim();
        // Trim away ending comma if there is one
        if (tags.endsWith(",")) {
            tags = tags.substring(0, tags.length() - 1);
        }

        return tags;
    }

    /**
     * Splits each area on commas, trimming entries and dropping empty ones, so "a, , b," stores
     * [a, b]. Both lists go through a LinkedHashSet, which drops duplicates and keeps first-seen
     * order, and both setters mark the policy as changed.
     */
    @Override
    public void storeSelf() throws CMException {
        super.storeSelf();

        String separatedStrings = valuesTextArea.getValue();
        List<String> valueList = separatedStringUtil.createList(separatedStrings, ",");
        inputPolicy.setTags(valueList);

        separatedStrings = attributesTextArea.getValue();
        valueList = separatedStringUtil.createList(separatedStrings, ",");
        inputPolicy.setAttributes(new LinkedHashSet<String>(valueList));
    }
}

/*
 * Builds a content database search form with filters for major, minor range, commit dates, name
 * and input template, followed by a paged result list. initSelf creates and initializes every
 * child widget, and the submit button's listener calls search. search starts from the latest
 * committed version and narrows it with each filled-in field, then hands a fresh
 * ContentDBSequenceModel to the paged result widget. That widget builds its rows through
 * createItem, since this object is passed as the list's item factory, and uses listModel for the
 * row data. preRender fills or clears the template selector for the chosen major before
 * localRender writes the HTML.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.orchid.model.impl.ContentDBSequenceModel;
import com.dorvavia.cm.app.orchid.model.impl.InputTemplateListModel;
import com.dorvavia.cm.app.orchid.widget.OPagedContentSequence;
import com.dorvavia.cm.app.orchid.widget.impl.list.OList;
import com.dorvavia.cm.app.orchid.widget.impl.list.OListBasic;
import com.dorvavia.cm.app.orchid.widget.impl.list.OListDecoratorWithCopy;
import com.dorvavia.cm.app.util.impl.ActionInfoBuilder;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.app.util.impl.DBSearchUtil;
import com.dorvavia.cm.app.util.impl.LocalizationInfoBuilder;
import com.dorvavia.cm.app.util.impl.ResourceInfoBuilder;
import com.dorvavia.cm.search.db.Major;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.search.db.Version;
import com.dorvavia.gui.orchid.widget.OCalendarSelect;
import com.dorvavia.gui.orchid.widget.ONumberInput;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;

public class OContentDBSearch extends OWidgetBase implements OPagedContentSequence.ItemFactory {
	private OMajorSelect majorSelect;
	private ONumberInput minMinor;
	private ONumberInput maxMinor;
	private OCheckbox useBefore;
	private OCalendarSelect beforeSelect;
	private OCheckbox useAfter;
	private OCalendarSelect afterSelect;
	private OContentSelect inputTemplateSelect;
	private OTextInput nameSelect;
	private OSubmitButton updateButton;
	private OPagedContentSequenceModel contentSequenceModelWidget;
	/**
	 * Shared by the template selector, which uses it as its model, and by createItem, which reads
	 * row data from it, so both see the same builders and major.
	 */
	InputTemplateListModel listModel;

	public void initSelf(OrchidContext oc) throws OrchidException {
		majorSelect = new OMajorSelect();
	    majorSelect.setConfigMajorFilter("dbSearchView");
	    addAndInitChild(oc, majorSelect);
    	// Enabling the any-major choice and selecting -1 makes -1 mean "any major"; search and
    	// preRender both test for that value.
    	majorSelect.setUseAnyMajor(true);
    	// Changing the major runs the sendForm() script, so the template options can be rebuilt
    	// for the new major in preRender.
    	majorSelect.getSelect().setOnChange("sendForm()");
    	majorSelect.setSelectedMajor(-1);
    	
    	minMinor = new ONumberInput();
    	addAndInitChild(oc, minMinor);
    	// Limits the minor input box to a width of 5 characters.
    	minMinor.getTextInput().setSize(5);
    	
    	maxMinor = new ONumberInput();
    	addAndInitChild(oc, maxMinor);
    	maxMinor.getTextInput().setSize(5);
    	
    	inputTemplateSelect = new OContentSelect();
	    addAndInitChild(oc, inputTemplateSelect);

    	listModel = new InputTemplateListModel();
    	listModel.init(oc);
    	listModel.addContentInfoBuilder(new ActionInfoBuilder());
    	listModel.addContentInfoBuilder(new ResourceInfoBuilder());
    	listModel.addContentInfoBuilder(new LocalizationInfoBuilder("language"));
    	
    	// At this point the selected major is the -1 set above.
    	listModel.setMajor(majorSelect.getSelectedMajor());
    	inputTemplateSelect.setModel(listModel);
    	inputTemplateSelect.setNoneOption(true);
    	inputTemplateSelect.setNoneLabel(LocaleUtil.format("cm.label.AnyTemplate", oc.getMessageBundle()));

    	useBefore = new OCheckbox();
        addAndInitChild(oc, useBefore);
	    
	    beforeSelect = new OCalendarSelect(oc.getCalendarInstance());
	    addAndInitChild(oc, beforeSelect);
	    beforeSelect.setShowSecond(false);

    	useAfter = new OCheckbox();
        addAndInitChild(oc, useAfter);
	    
	    afterSelect = new OCalendarSelect(oc.getCalendarInstance());
	    addAndInitChild(oc, afterSelect);
	    afterSelect.setShowSecond(false);
	    
    	nameSelect = new OTextInput();
        addAndInitChild(oc, nameSelect);
	    
	    updateButton = new OSubmitButton();
	    updateButton.setLabel(LocaleUtil.format("cm.action.Search", oc.getMessageBundle()));
	    addAndInitChild(oc, updateButton);
	    // Pressing the search button is the only path into search.
	    updateButton.addSubmitListener(new WidgetEventListener() {
	      public void processEvent(OrchidContext oc, OrchidEvent event) 
	        throws OrchidException 
	        {
	        	search(oc);
	        }
	    });
	    
	    // Passing this makes createItem the factory for each result row, and the decorator wraps
	    // the basic list.
	    OList listWidget = new OListDecoratorWithCopy(new OListBasic(this));
	
	    contentSequenceModelWidget = new OPagedContentSequenceModel(listWidget);
	    addAndInitChild(oc, contentSequenceModelWidget);
	}

	public OMajorSelect getMajorSelect() {
		return majorSelect;
	}
	
	private void search(OrchidContext oc) throws OrchidException {
		int selectedMajor = majorSelect.getSelectedMajor();
		
		SearchExpression searchExpr;
		// With -1 (any major) only the latest-committed condition applies; otherwise the chosen
		// major is combined with it through and().
		if (selectedMajor != -1) {
			searchExpr = Version.latestCommitted().and(
		                new Major(selectedMajor));
		}
		else {
			searchExpr = Version.latestCommitted();
		}
	    
	    ContentDBSequenceModel sequenceModel = new ContentDBSequenceModel();
	    	    	    
	    // A null, empty or whitespace-only minor field adds no restriction, so a blank min and max
	    // leave the minor range open.
	    if (minMinor.getValue() != null && minMinor.getValue().trim().length() > 0) {
	    	searchExpr = DBSearchUtil.restrict(searchExpr, 
	    			      DBSearchUtil.getMinimumMinorExpr(minMinor.getInt(100)));
	    }

	    if (maxMinor.getValue() != null && maxMinor.getValue().trim().length() > 0) {
	    	searchExpr = DBSearchUtil.restrict(searchExpr, 
	    			      DBSearchUtil.getMaximumMinorExpr(maxMinor.getInt(100)));
	    }

	    // The date pickers always hold a value, so the checkbox alone decides whether the before
	    // and after restrictions apply.
	    if (useBefore.isChecked())
	    {
	    	searchExpr = DBSearchUtil.restrict(searchExpr, 
	    			      DBSearchUtil.getCommittedBeforeExpr(beforeSelect.getCalendar().getTime()));
	    }
	    
	    if (useAfter.isChecked())
	    {
	    	searchExpr = DBSearchUtil.restrict(searchExpr, 
	    			      DBSearchUtil.getCommittedAfterExpr(afterSelect.getCalendar().getTime()));
	    }
	    
	    // Blank or whitespace-only names are skipped, as for the minor fields.
	    if (nameSelect.getText() != null && nameSelect.getText().trim().length() > 0) {
	    	searchExpr = DBSearchUtil.restrict(searchExpr, 
	    			      DBSearchUtil.getNameLikeExpr(nameSelect.getValue()));
	    }
		
	    // Templates belong to a major, and preRender clears the template options when the major is
	    // -1. The template restriction is therefore added only when both a major and a template
	    // are chosen.
	    if (selectedMajor != -1 && inputTemplateSelect.getSelectedContentId() != null) {
	    	searchExpr = DBSearchUtil.restrict(searchExpr, 
	    			      DBSearchUtil.getUsingInputTemplateExpr(new ContentId(inputTemplateSelect.
	    			    		  							getSelectedContentId())));
	    }
	    		
	    // The model is initialized before it receives the expression, and the result view is
	    // refreshed only after the expression is set.
	    sequenceModel.init(oc);
	    
	    sequenceModel.setSearchExpression(searchExpr);
	    contentSequenceModelWidget.refreshResultView(oc, sequenceModel);
	}

	/**
	 * Returns null when listModel has no ContentInfo for the id. Otherwise it returns a list item
	 * showing a checkbox.
	 */
	public OWidget createItem(OrchidContext oc, ContentId contentId)
	{
		ContentInfo contentInfo = listModel.getContentInfo(contentId);
		
		if (contentInfo != null)
		{
			OContentListItem item = new OContentListItem();
			item.setContentInfo(contentInfo);
			item.setShowCheckbox(true);
		
			return item;
		}
		else
			return null;
	}

	/**
	 * Runs before rendering, so the template selector reflects the major chosen in the last
	 * request.
	 */
	public void preRender(OrchidContext oc) throws OrchidException {
		int selectedMajor = majorSelect.getSelectedMajor();

		if (selectedMajor == -1) {
			// With any major there are no templates to offer, so the options are removed and the
			// select is disabled.
			inputTemplateSelect.getSelect().setEnabled(false);
			inputTemplateSelect.getSelect().clearOptions();
		}
		else {
			// The cast relies on the model still being the InputTemplateListModel installed in
			// initSelf.
			InputTemplateListModel inputTemplateListModel = (InputTemplateListModel) inputTemplateSelect.getModel();
			inputTemplateListModel.setMajor(majorSelect.getSelectedMajor());

			// updateSelect is called after the major is set, so the options are rebuilt for that
			// major.
			inputTemplateSelect.updateSelect(oc);

			inputTemplateSelect.getSelect().setEnabled(true);
		}
	}

	public void localRender(OrchidContext oc) throws IOException,
			OrchidException {
		Device device = oc.getDevice();
		
		// Pressing Enter anywhere inside the container clicks the search button's element, whose
		// id is the button's JS id plus "_button". Returning false stops the browser's default
		// handling of the key.
		String handleEnterJS =
			"if (isEnter(event)) { " +
				updateButton.getJSElementId() +
				"_button.click()" +
				"; return false;}";
		
		// The onkeypress value is placed inside single quotes, so handleEnterJS must avoid single
		// quotes.
		device.print("<div id='" + getCompoundId() + "' onkeypress='" + handleEnterJS + "'>");
	    
	    device.print(
				"<fieldset class=\"field\"><h2><label for='" +
	    		majorSelect.getCompoundId() + 
	            "'>");
	    device.printLocalized("cm.label.TypeOfContent");
	    device.println("</label></h2>");
	    majorSelect.render(oc);
	    device.println("</fieldset>");
	    
	    device.println("<fieldset class=\"field\"><div>");
	    device.println("<h2 class='inline'><label for='" + 
	    		inputTemplateSelect.getCompoundId() +
	    		"'>");
	    device.printLocalized("cm.label.UsingInputTemplate");
	    device.println("</label></h2></div>");
	    inputTemplateSelect.render(oc);
	    device.println("</fieldset>");

	    device.println("<fieldset class=\"field\"><div>");
	    device.println("<h2 class='inline'><label for='" + 
	    		nameSelect.getCompoundId() +
	    		"'>");
	    device.printLocalized("cm.label.WithName");
	    device.println("</label></h2></div>");
	    nameSelect.render(oc);
	    device.println("</fieldset>");

	    device.println("<fieldset class=\"field\"><div>");
	    // Each checkbox is rendered before its heading and calendar, so the box sits next to the
	    // label it enables.
	    useAfter.render(oc);
	    device.println("<h2 class='inline'>");
	    device.printLocalized("cm.label.CommittedAfter");
	    device.println("</h2></div>");
	    afterSelect.render(oc);
	    // Closes the committed-after fieldset and opens the committed-before one in a single
	    // write.
	    device.println("</fieldset><fieldset class=\"field\"><div>");
	    
	    useBefore.render(oc);
	    device.println("<h2 class='inline'>");
	    device.printLocalized("cm.label.CommittedBefore");
	    device.println("</h2></div>");
	    beforeSelect.render(oc);
	    device.println("</fieldset>");
	    
	    device.println("<fieldset class=\"field\">");
	    device.println("<div>");
	    device.println("<h2 class='inline'><label for='" + 
	    		minMinor.getTextInput().getCompoundId() +
	    		"'>");
	    device.printLocalized("cm.label.MinMinor");
	    device.println("</label></h2></div>");
	    minMinor.render(oc);
	    device.println("");
	    device.println("<div>");
	    device.println("<h2 class='inline'><label for='" + 
	    		maxMinor.getTextInput().getCompoundId() +
	    		"'>");
	    device.printLocalized("cm.label.MaxMinor");
	    device.println("</label></h2></div>");
	    maxMinor.render(oc);
	    device.println("</fieldset>");
	     
	    updateButton.render(oc); 
	    device.println("<br />");
	    
	    // Results are rendered inside the same div as the form, so the Enter handler also applies
	    // while the focus is in the result list.
	    contentSequenceModelWidget.render(oc);

	    device.println("</div>");	    
	}

}

/*
 * Search form for recently saved content. initSelf builds a content-type selector, a time-window
 * radio group, a saved-by radio group, a Search submit button and a paged list widget. Pressing
 * the button runs listRecent, which turns the checked options into a cutoff time and an optional
 * committer and builds a DB search expression. That expression goes to a fresh
 * ContentDBSequenceModel, which is handed to the paged list. The list uses this class as its item
 * factory, and createItem reads from listModel, so items can only be built after listRecent has
 * run at least once.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.orchid.model.impl.ContentDBSequenceModel;
import com.dorvavia.cm.app.orchid.widget.OPagedContentSequence;
import com.dorvavia.cm.app.orchid.widget.impl.list.OList;
import com.dorvavia.cm.app.orchid.widget.impl.list.OListBasic;
import com.dorvavia.cm.app.orchid.widget.impl.list.OListDecoratorWithCopy;
import com.dorvavia.cm.app.util.impl.ActionInfoBuilder;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.app.util.impl.DBSearchUtil;
import com.dorvavia.cm.app.util.impl.LocalizationInfoBuilder;
import com.dorvavia.cm.app.util.impl.ResourceInfoBuilder;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.ORadioGroup;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.user.server.UserId;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ORecentContent extends OWidgetBase implements OPagedContentSequence.ItemFactory
{
	private static final long serialVersionUID = -8524706866067032107L;

	private static String CLASS = ORecentContent.class.getName();
    
    private static Logger logger = Logger.getLogger(CLASS);
    
    /**
     * These strings are the option values of latestInterval; listRecent compares the checked value
     * against them to pick the time window.
     */
    private final String LATEST_HOUR = "latestHour";
    private final String LATEST_DAY = "latestDay";
    private final String LATEST_WEEK = "latestWeek";
    private final String LATEST_MONTH = "latestMonth";

    /**
     * Option values of committedBy; only COMMITTER_ME restricts the search to the current user.
     */
    private final String COMMITTER_ME = "committerMe";
    private final String COMMITTER_ALL = "committerAll";
    
    private OMajorSelect majorSelect;

    private ORadioGroup latestInterval;
    private ORadioGroup committedBy;

    private OSubmitButton updateButton;

    /**
     * Cutoff in epoch milliseconds, recomputed from the current time on each search rather than
     * fixed when the form is built.
     */
    private long committedAfter;
    // This is null if any committer is chosen
    private UserId committer = null;
    
    /**
     * Replaced by a new model on every search; createItem reads content info from whichever model
     * the last search created.
     */
    private ContentDBSequenceModel listModel;
    private OPagedContentSequenceModel contentSequenceModelWidget;
    
    @Override
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        majorSelect = new OMajorSelect();
        // The major filter configuration is set before the widget is added and initialized, while
        // the any-major option and the -1 selection are applied after.
        majorSelect.setConfigMajorFilter("recentView");
        addAndInitChild(oc, majorSelect);
        majorSelect.setUseAnyMajor(true);
        majorSelect.setSelectedMajor(-1);

        latestInterval = new ORadioGroup();
        addAndInitChild(oc, latestInterval);
        latestInterval.addOption(LocaleUtil.format("cm.label.LatestHour", oc.getMessageBundle()), LATEST_HOUR , oc);
        latestInterval.addOption(LocaleUtil.format("cm.label.Latest24Hours", oc.getMessageBundle()), LATEST_DAY, oc);
        latestInterval.addOption(LocaleUtil.format("cm.label.LatestWeek", oc.getMessageBundle()), LATEST_WEEK, oc);
        latestInterval.addOption(LocaleUtil.format("cm.label.LatestMonth", oc.getMessageBundle()), LATEST_MONTH, oc);
        // The form opens with the 24-hour window and all committers checked, so a search without
        // changes covers anyone's saves from the last day.
        latestInterval.setChecked(LATEST_DAY);

        committedBy = new ORadioGroup();
        addAndInitChild(oc, committedBy);
        committedBy.addOption(LocaleUtil.format("cm.label.SavedByMe", oc.getMessageBundle()),
                COMMITTER_ME , oc);
        committedBy.addOption(LocaleUtil.format("cm.label.SavedByAnyone", oc.getMessageBundle()),
                COMMITTER_ALL, oc);

        committedBy.setChecked(COMMITTER_ALL);

        updateButton = new OSubmitButton();
        updateButton.setLabel(LocaleUtil.format("cm.action.Search", oc.getMessageBundle()));
        addAndInitChild(oc, updateButton);

        // Set the listener to call listRecent on oc if updateButton is
        // pressed.
        updateButton.addSubmitListener(new WidgetEventListener()
        {
            public void processEvent(OrchidContext orchidContext, OrchidEvent e) throws OrchidException
            {
                listRecent(orchidContext);

            }
        });
        
        addAndInitContentSequenceModel(oc);
    }
    
    private void addAndInitContentSequenceModel(OrchidContext oc) throws OrchidException {

        // The basic list receives this widget and is wrapped in a copy decorator, and the paged
        // sequence widget displays that decorated list.
        OList listWidget = new OListDecoratorWithCopy(new OListBasic(this));

        contentSequenceModelWidget = new OPagedContentSequenceModel(listWidget);
        addAndInitChild(oc, contentSequenceModelWidget);
    }

    /**
     * This method will be called when updateButton is pressed. It finds
     * the Content that satisfies the criteria and puts them in the
     * contentSequenceModelWidget.
     */
    public void listRecent(OrchidContext oc) throws OrchidException
    {
        // Each window subtracts a fixed span from now: 3600000 ms is 60 x 60 x 1000, one hour;
        // 86400000 is 24 hours; 604800000 is 7 days.
        String interval = latestInterval.getCheckedValue();
        if (LATEST_HOUR.equals(interval))
        {
            committedAfter = System.currentTimeMillis() - 3600000l;
        }
        else if (LATEST_DAY.equals(interval))
        {
            committedAfter = System.currentTimeMillis() - 86400000l;
        }
        else if (LATEST_WEEK.equals(interval))
        {
            committedAfter = System.currentTimeMillis() - 604800000l;
        }
        else if (LATEST_MONTH.equals(interval))
        {
            // 2592000000 ms is 30 x 86400000, so a month here means 30 days.
            committedAfter = System.currentTimeMillis() - 2592000000l;
        }
        else
        {
            // With no recognized option checked, the method returns without searching and the
            // previous results stay shown.
            return;
        }
        // A null committer means any committer; otherwise the current user's id limits the search.
        if (COMMITTER_ME.equals(committedBy.getCheckedValue()))
        {
            try
            {
                committer = DorvaviaApplication.getUser(oc).getUserId();
            }
            catch (Exception e)
            {
                // The failure is only logged and the search still runs.
                logger.logp(Level.WARNING, CLASS, "listRecent",
                        "Could not get current user", e);
            }
        }
        else
        {
            committer = null;
        }

        SearchExpression searchExpr = DBSearchUtil.getRecentlyCommittedExpr(majorSelect.getSelectedMajor(), committedAfter, committer);
        
        // Each search gets a new model that is initialized with the context before its info
        // builders and search expression are added.
        listModel = new ContentDBSequenceModel();
        listModel.init(oc);
	        
        // The builders attach action, resource and localization data, the latter using the
        // "language" argument, to each ContentInfo that createItem later reads.
        listModel.addContentInfoBuilder(new ActionInfoBuilder());
        listModel.addContentInfoBuilder(new ResourceInfoBuilder());
        listModel.addContentInfoBuilder(new LocalizationInfoBuilder("language"));
			    
        listModel.setSearchExpression(searchExpr);
       
        // The paged widget is given the new model and redraws its results from it.
        contentSequenceModelWidget.refreshResultView(oc, listModel);
    }

    public OWidget createItem(OrchidContext oc, ContentId contentId)
    {
        // The model supplies the info for the id; when it has none, no item is built and null is
        // returned.
        ContentInfo contentInfo = listModel.getContentInfo(contentId);
        
        if (contentInfo != null) {
            OContentListItem item = new OContentListItem();
            item.setContentInfo(contentInfo);
            // Items are shown with a checkbox, presumably for the copy decorator wrapped around
            // the list.
            item.setShowCheckbox(true);
            
            return item;
        }
        else
          return null;       
    }
    
    public void localRender(OrchidContext oc) throws IOException, OrchidException
    {       
        Device device = oc.getDevice();
        // The label's for attribute points at the content-type selector's compound id, tying the
        // heading to that control.
        device.println("<fieldset class=\"field\"><h2><label for='"+majorSelect.getCompoundId()+"'>");
        device.printLocalized("cm.label.TypeOfContent");
        device.println("</label></h2>");
        majorSelect.render(oc);
        device.println("</fieldset><fieldset class=\"field\"><h2>");
        device.printLocalized("cm.label.TimeOfSave");
        
        device.println("</h2>");
        latestInterval.render(oc);
        device.println("</fieldset><fieldset class=\"field\"><h2>");
        device.printLocalized("cm.label.SavedByUser");

        device.println("</h2>");
        committedBy.render(oc);
        device.println("</fieldset>");

        // The button and the paged results are rendered after the three fieldsets, so results
        // appear below the form.
        updateButton.render(oc);
        device.println("<br />");

        contentSequenceModelWidget.render(oc);

    }
}

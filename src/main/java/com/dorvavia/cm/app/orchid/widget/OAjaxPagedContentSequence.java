/*
 * Renders a paged list of content items, fetched one slice at a time from a ContentSequenceModel
 * and filtered by READ permission, with Ajax previous/next buttons and a page drop-down. initSelf
 * builds the child widgets and registers the listeners. Each click or page change calls
 * updateList, which discards the old item widgets, fetches the slice for the current page,
 * recomputes the counts and button states, and adds one child widget per readable id; localRender
 * then writes the counters, rows and navigation. The current page is stored only as the
 * drop-down's selected value, so every page read and write goes through OPageSelect. busyIndicator
 * must be set before initSelf, because the triggers capture it there.
 */
package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.model.ContentSequenceModel;
import com.dorvavia.cm.app.orchid.model.impl.CMModel;
import com.dorvavia.cm.app.orchid.widget.impl.OContentListItem;
import com.dorvavia.cm.app.util.impl.ActionInfoBuilder;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.app.util.impl.ResourceInfoBuilder;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.AjaxEventLifecycleHookFactory;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.ajax.event.ChangeEvent;
import com.dorvavia.orchid.ajax.event.ClickEvent;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.ajax.trigger.JsEventTriggerType;
import com.dorvavia.orchid.ajax.trigger.OAjaxTriggerOnEvent;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.JSButton;
import com.dorvavia.orchid.js.JSClipboardClient;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A widget that knows how to render a list of content. The widget doesn't know
 * about filtering but takes a {@link ContentSequenceModel} instance as input
 * for filtering.
 */
@PublicApi
public class OAjaxPagedContentSequence extends OWidgetBase implements
		JSClipboardClient, JSWidget
{
	private static String CLASS = OAjaxPagedContentSequence.class.getName();
	
	private static Logger logger = Logger.getLogger(CLASS);

	/**
	 * When null, updateList does nothing, so the list stays empty.
	 */
	private ContentSequenceModel sequenceModel;
	/**
	 * Cleared by updateList and refilled by postDecode from the items that report themselves
	 * selected.
	 */
	private List selectedContentIds;
	/**
	 * If still null at the first updateList, it is replaced by a DefaultListItemFactory.
	 */
	private ItemFactory itemFactory;
	private CMModel cmModel;
	private int noOfItems = 0;
	/**
	 * Counts every id iterated on the current page, including hidden ids and ids whose item
	 * failed, so the "last" number in localRender includes them.
	 */
	private int currentResultSize = 0;
	/**
	 * Number of ids on the current page that failed the READ check; reset on each list update.
	 */
	private int hidden = 0;
	private int noOfPages = 0;
	/**
	 * Used as a divisor in getTotalNoOfPages, so a limit of zero makes updateList throw
	 * ArithmeticException.
	 */
	private int pageLimit = 20;
	private OButton nextButton;
	private OButton prevButton;
	private OPageSelect pageSelect;
	private JSButton copyButton;
	private OJavaScript initJSWidget;
	/**
	 * Read in initSelf and handed to each trigger there, so setting it after initSelf does not
	 * reach the triggers.
	 */
	private AjaxEventLifecycleHookFactory busyIndicator;
	/**
	 * Child widgets for the current page, in display order; created in initSelf, so updateList and
	 * postDecode need initSelf to have run.
	 */
	private List items;
	/**
	 * A message key by default; read once in initSelf when the copy button is created.
	 */
	private String copyButtonToolTip = "cm.label.CopyCheckedItems";
	private boolean showCopyButton = false;
	private boolean showNoOfItems = true;
	private OAjaxTrigger onClickNextTrigger;
	private OAjaxTrigger onClickPrevTrigger;
	
	public OAjaxPagedContentSequence()
	{
		selectedContentIds = new ArrayList();
	}

	public void initSelf(OrchidContext oc) throws OrchidException
	{
		items = new ArrayList();
		
		this.cmModel = new CMModel();
		this.cmModel.init(oc);
		
		pageSelect = new OPageSelect();
		addAndInitChild(oc, pageSelect);
		
		pageSelect.setPage(0);

		nextButton = new OButton();
		nextButton.setLabel(LocaleUtil.format("cm.label.Next", oc
				.getMessageBundle()));
		addAndInitChild(oc, nextButton);

		StandardAjaxEventListener onClickNextListener = new StandardAjaxEventListener()
		{
			public boolean triggeredBy(OrchidContext oc, AjaxEvent e)
			{
				return e instanceof ClickEvent;
			}

			public JSCallback processEvent(OrchidContext oc, AjaxEvent event)
					throws OrchidException
			{
				ClickEvent clickEvent = (ClickEvent) event;
				// Clamped to noOfPages rather than the last index; a page at or past the end is
				// reset to 0 by updateList.
				pageSelect.setPage(Math.min(noOfPages, pageSelect.getPage() + 1));

				updateList(oc, false);
				
				return null;
			}
		};

		// Makes the whole sequence widget re-render after the click, so the new rows, counters and
		// button states reach the page.
		onClickNextListener.addRenderWidget(this);

		onClickNextTrigger = new OAjaxTriggerOnEvent(nextButton,
				JsEventTriggerType.CLICK);

		// busyIndicator is whatever was set before initSelf, possibly null.
		onClickNextTrigger.setLifecycleHookFactory(busyIndicator);

		addAndInitChild(oc, onClickNextTrigger);

		getTree().registerAjaxEventListener(nextButton, onClickNextListener);

		prevButton = new OButton();
		prevButton.setLabel(LocaleUtil.format("cm.label.Previous", oc
				.getMessageBundle()));
		addAndInitChild(oc, prevButton);

		StandardAjaxEventListener onClickPrevListener = new StandardAjaxEventListener()
		{
			public boolean triggeredBy(OrchidContext oc, AjaxEvent e)
			{
				return e instanceof ClickEvent;
			}

			public JSCallback processEvent(OrchidContext oc, AjaxEvent event)
					throws OrchidException
			{
				ClickEvent clickEvent = (ClickEvent) event;
				// Clamped at 0, so a click on the first page reloads page 0.
				pageSelect.setPage(Math.max(0, pageSelect.getPage() - 1));

				updateList(oc, false);
				
				return null;
			}
		};

		onClickPrevListener.addRenderWidget(this);

		onClickPrevTrigger = new OAjaxTriggerOnEvent(prevButton,
				JsEventTriggerType.CLICK);

		onClickPrevTrigger.setLifecycleHookFactory(busyIndicator);

		addAndInitChild(oc, onClickPrevTrigger);

		getTree().registerAjaxEventListener(prevButton, onClickPrevListener);
		
		this.copyButton = JSWidgetUtil.createCopyButton(oc, 
				getCopyButtonTooltip());
		// Links the copy button to this widget, which acts as its clipboard client.
		this.copyButton.setFieldWidget(this);
		addAndInitChild(oc, this.copyButton);

		initJSWidget = new OJavaScript();
		initJSWidget.setIsDeferred(true);
		
		addAndInitChild(oc, initJSWidget);
	}
	
	public void postInit(OrchidContext oc) throws OrchidException
	{
		// The script is set here, after initSelf, because genInitScript works from this widget,
		// including its compound id.
		if (initJSWidget != null) {
			initJSWidget.setScript(getInitScript());
		}
	}


	public void setItemFactory(ItemFactory itemFactory)
	{
		this.itemFactory = itemFactory;
	}

	public void setSequenceModel(ContentSequenceModel sequenceModel)
	{
		this.sequenceModel = sequenceModel;
	}

	public ContentSequenceModel getSequenceModel()
	{
		return sequenceModel;
	}

	public ContentId[] getSelectedContentIds()
	{
		// Returns a new array each call; it reflects the last postDecode or is empty after an
		// updateList.
		return (ContentId[]) selectedContentIds
				.toArray(new ContentId[0]);
	}
	
	public void setPageLimit(int pageLimit)
	{
		this.pageLimit = pageLimit;
	}	
	
	public int getPageLimit()
	{
		return pageLimit;
	}

	public void postDecode(OrchidContext oc) throws OrchidException
	{
		// Rebuilt from scratch after each decode: only items implementing Selectable that are
		// selected and have a non-null id are kept.
		selectedContentIds.clear();
		
		Iterator itemIter = items.iterator();
		while (itemIter.hasNext())
		{
			OWidget item = (OWidget)itemIter.next();
			if (item instanceof Selectable &&
				((Selectable)item).isSelected())
			{
				ContentId selectedId = ((Selectable)item).getContentId();
				if (selectedId != null)
				{
					selectedContentIds.add(selectedId);
				}			
			}
		}
	}
	
	/**
	 * With reset true the list starts again from page 0; otherwise it reloads whatever page the
	 * drop-down holds.
	 */
	public void updateList(OrchidContext oc, boolean reset)
	{
		if (sequenceModel != null)
		{
			Iterator itemIter = items.iterator();
			while (itemIter.hasNext()) {
				OWidget item = (OWidget)itemIter.next();
				// Old item widgets are removed from the widget tree before the list is cleared, so
				// they are no longer kept as children.
				discardChild(item);
			}
			items.clear();		
			selectedContentIds.clear();
			
			if (reset)
			{
				pageSelect.setPage(0);
			}
			
			int page = pageSelect.getPage();
			
			// The offset is page times limit, so page 2 with a limit of 20 requests 20 ids
			// starting at 40.
			ContentSequenceModel.Result listResult = 
				sequenceModel.getSequenceSlice(pageLimit, getOffset(page, pageLimit));
			
			// A null slice disables both buttons and reports zero items; noOfPages keeps its
			// previous value.
			if (listResult == null) {
				prevButton.setEnabled(false);
				nextButton.setEnabled(false);
				noOfItems = 0;
				return;
			}
			
			Iterator sequence = listResult.getContentIds();
			noOfItems = listResult.getTotalSize();
			noOfPages = getTotalNoOfPages(noOfItems, pageLimit);
			
			// Handles a total that shrank: for example, on page 2 with only 15 items left,
			// noOfPages becomes 1, so the first page is fetched again.
			if (page >= noOfPages)
			{
				pageSelect.setPage(0);
				page = pageSelect.getPage();
				listResult = 
					sequenceModel.getSequenceSlice(pageLimit, getOffset(page, pageLimit));

				// On this second null result noOfItems keeps the total from the first fetch.
				if (listResult == null) {
					prevButton.setEnabled(false);
					nextButton.setEnabled(false);
					return;
				}

				sequence = listResult.getContentIds();
				noOfItems = listResult.getTotalSize();
				noOfPages = getTotalNoOfPages(noOfItems, pageLimit);				
			}
			
			// Rebuilds the drop-down options around the current page, using the new noOfPages.
			pageSelect.updateOptions();
			
			if (page > 0)
			{
				prevButton.setEnabled(true);
			}
			else
			{
				prevButton.setEnabled(false);			
			}
			
			// With 3 pages, Next is enabled on pages 0 and 1 and disabled on page 2.
			if (page < noOfPages - 1)
			{
				nextButton.setEnabled(true);
			}
			else
			{
				nextButton.setEnabled(false);
			}
			
			hidden = 0;
			currentResultSize = 0;
			while (sequence.hasNext())
			{
				try	{
					ContentId contentId = (ContentId)sequence.next();
					
					boolean hasPermission = 
						cmModel.getCMServer().checkPermission(
								contentId, 
								PermissionFactory.create("READ", contentId), 
								false);
					
					if (hasPermission) 
					{
						OWidget item = null;
						if (this.itemFactory == null)
						{
							// Created lazily, once; its constructor adds two info builders to
							// cmModel.
							this.itemFactory = new DefaultListItemFactory();
						} 
							
						item = this.itemFactory.createItem(oc, contentId);

						if (item != null)
						{
							addAndInitChild(oc, item);
							
							items.add(item);				
						}
					}
					else
					{
						// Unreadable ids get no widget but are counted, so localRender can report
						// how many were not shown.
						hidden++;
					}
				} catch (Exception e) {
					// A failing id is logged and skipped; the loop goes on with the next id.
					logger.logp(Level.WARNING, CLASS, "update", 
							"Could not configure ContentData", e);
				}
				
				// Incremented for every id, whatever the outcome above.
				currentResultSize++;
			}
		}
	}

	/**
	 * Rounds up: 45 items at 20 per page gives 2 full pages plus a remainder of 5, so 3 pages; 0
	 * items gives 0 pages.
	 */
	private int getTotalNoOfPages(int totalNoOfItems, int pageLimit) {
		//+1 is to add the rest of the items in last page
		int pages = totalNoOfItems / pageLimit;
		if ((totalNoOfItems % pageLimit) != 0) {
			pages++;
		}
		return pages;
	}

	private int getOffset(int page, int pageLimit) {
		return  page * pageLimit;
	}

	public String getJSWidgetClassName() throws OrchidException
	{
	    return "JSContentSequenceTable";
	}

	public String getFriendlyName() throws OrchidException
	{
	    return null;
	}

	public String[] getJSScriptDependencies()
	{
	    return null;
	}

	public String getInitScript() throws OrchidException
	{
	    return JSWidgetUtil.genInitScript(this);
	}

	public String[] getInitParams() throws OrchidException
	{
	    // The single init parameter is the compound id, the same id written on the outer div in
	    // localRender.
	    return new String[]
		{
	        JSWidgetUtil.toJSString(getCompoundId())
	    };
	}

	public void setShowCopyButton(boolean show)
	{
		showCopyButton = show;
	}
		
	
	public boolean hasJSCopy() throws OrchidException
	{
		// The copy capability follows setShowCopyButton; paste is never offered.
		return showCopyButton;
	}

	public String getCopyButtonTooltip()
	{
	    return copyButtonToolTip;
	}

	public boolean hasJSPaste() throws OrchidException
	{
		return false;
	}

	public void setCopyButtonToolTip(String copyButtonToolTip)
	{
		this.copyButtonToolTip = copyButtonToolTip;
	}
	
	public String getPasteButtonTooltip()
	{
		return null;
	}

	public JSButton getCopyButtonWidget()
	{
		return this.copyButton;
	}

	public JSButton getPasteButtonWidget()
	{
		return null;
	}

	public void localRender(OrchidContext oc) throws IOException, OrchidException
	{
		Device device = oc.getDevice();

		device.println("<div id='" + getCompoundId() + "' class='result'>");
        
		if (showCopyButton) {
			device.println("<div class='right'>");
			copyButton.render(oc);
			device.println("</div>");
		}
		    
		initJSWidget.render(oc);
		
		// first is 1-based: page 1 with a limit of 20 and 20 ids gives first 21 and last 40.
		int first = pageSelect.getPage() * pageLimit + 1; 
		int last = first + currentResultSize - 1;
		
		// noOfItems is the model's total, so "found nothing" appears only when the whole sequence
		// is empty, not when every id on the page was hidden.
		if (noOfItems > 0)
		{
			if (showNoOfItems)
			{
				device.printLocalized("cm.msg.ResultsXtoXofTotal", 
						new String[] {"" + first, "" + last, "" + noOfItems});
			}
			if (hidden > 0)
	        {
	            device.println("<br />");
	            device.printLocalized("cm.msg.NContentObjectsNotShown", 
	            		new String[] {"" +  hidden});
	        }				
		}
		else
		{
			device.printLocalized("cm.msg.FoundNothing");
		} 
		
		Iterator itemIter = items.iterator();
		int i = 0;
		String rowClass;
		while (itemIter.hasNext()) {
			// Rows alternate, starting with "even" for the first item.
			if (i % 2 == 0) {
				rowClass = "even";
			} else {
				rowClass = "odd";
			}
			
			OWidget item = (OWidget)itemIter.next();
			device.println("<div class='"  + rowClass + "'>");
			item.render(oc);
			device.println("</div>");
			i++;
		}
		
		device.println("<br />");
		
		// Navigation is written only when there is more than one page; each trigger is rendered
		// right after its button.
		if (noOfPages > 1)
		{
			prevButton.render(oc);
			onClickPrevTrigger.render(oc);

			nextButton.render(oc);
			onClickNextTrigger.render(oc);
			
			device.print("<div>");
			device.printLocalized("cm.msg.GoDirectlyToPage");
			
			pageSelect.render(oc);

			device.print("</div>");
			
		}

		device.println("</div>");
	}
	
	/**
	 * Holds the current page as the selected value of a select: the values are 0-based page
	 * indexes and the labels are 1-based.
	 */
	private class OPageSelect extends OWidgetBase
	{
		private OSelect select;
		private OAjaxTrigger triggerOnChange;

		public void initSelf(OrchidContext oc) throws OrchidException
		{
			select = new OSelect();
			addAndInitChild(oc, select);

			StandardAjaxEventListener onChangeListener = new StandardAjaxEventListener()
			{
				public boolean triggeredBy(OrchidContext oc, AjaxEvent e)
				{
					return e instanceof ChangeEvent;
				}

				public JSCallback processEvent(OrchidContext oc, AjaxEvent event)
						throws OrchidException
				{
					updateList(oc, false);
					return null;
				}
			};

			// The select is decoded before updateList runs, so getPage sees the newly chosen page;
			// the whole sequence is then re-rendered.
			onChangeListener.addDecodeWidget(this);
			onChangeListener.addRenderWidget(OAjaxPagedContentSequence.this);

			triggerOnChange = new OAjaxTriggerOnEvent(select,
					JsEventTriggerType.CHANGE);

			triggerOnChange.setFormPostSource(this);

			triggerOnChange.setLifecycleHookFactory(busyIndicator);

			addAndInitChild(oc, triggerOnChange);

			getTree().registerAjaxEventListener(select, onChangeListener);
		}

		public void updateOptions()
		{
			updateOptions(getPage());
		}

		public void updateOptions(int newPage)
		{
			// Shows a window around the page: with page 10 and 12 pages, the values run 2 to 11
			// (labels 3 to 12), that is up to 8 pages before and 7 after.
			int actualMin = Math.max(0, newPage - 8);
			int actualMax = Math.min(noOfPages, newPage + 8);
			
			select.clearOptions();
			
			for (int i = actualMin	; i < actualMax; i++)
			{
				select.addOption("" + (i+1), "" + i);
			}
			
			// Reapplies the page as the selected value after the options are rebuilt.
			setPage(newPage);
		}

		public void setPage(int page)
		{
			select.setSelectedValue("" + page);
		}

		public int getPage()
		{
			try
			{
				// A missing or non-numeric selection falls back to page 0.
				return Integer.parseInt(select.getSelectedValue());
			}
			catch (Exception e)
			{
			}

			return 0;
		}

		public boolean isAjaxTopWidget()
		{
			return true;
		}
	}
			
	public boolean isShowNoOfItems() 
	{
		return showNoOfItems;
	}

	public void setShowNoOfItems(boolean showNoOfItems) 
	{
		this.showNoOfItems = showNoOfItems;
	}

	/**
	 * Default item factory that builds an OContentListItem from the content info held by the
	 * enclosing cmModel.
	 */
	private class DefaultListItemFactory implements ItemFactory
	{

		public DefaultListItemFactory()
		{
			OAjaxPagedContentSequence.this.cmModel
					.addContentInfoBuilder(new ActionInfoBuilder());
			OAjaxPagedContentSequence.this.cmModel
					.addContentInfoBuilder(new ResourceInfoBuilder());
		}

		public OWidget createItem(OrchidContext oc, ContentId contentId)
		{
			ContentInfo contentInfo = OAjaxPagedContentSequence.this.cmModel
					.getContentInfo(contentId);
			// With no content info a null item is returned, and updateList then adds no row for
			// that id.
			if (contentInfo != null)
			{
				OContentListItem item = new OContentListItem();
				item.setContentInfo(contentInfo);
				return item;
			}

			return null;
		}
	}

	/**
	 * Called once per readable id on the current page; returning null skips the id.
	 */
	public interface ItemFactory
	{
		OWidget createItem(OrchidContext oc, ContentId contentId);
	}

	public boolean isAjaxTopWidget()
	{
		return true;
	}

	public void setBusyIndicator(AjaxEventLifecycleHookFactory busyIndicator)
	{
		this.busyIndicator = busyIndicator;
	}	
	
	public void setPage(int page)
	{
		// Only changes the drop-down's selected value; the rows change at the next updateList call
		// with reset false.
		pageSelect.setPage(page);
	}
}

/*
 * Shows one entry of an editable content list as a row: a position number, an action menu, an
 * optional selection checkbox, an optional copy button, move arrows, action buttons and the
 * wrapped policy widget. initSelf builds the fixed child widgets. setTocEntryItemWidget must then
 * supply the content reference, because preRender, localRender, getTocEntryId and getContentId
 * read it. preRender adds Edit and View buttons when the reference has metadata and the caller has
 * the matching permission, and it computes the clip data for the copy button and checkbox. Button
 * clicks and menu choices become CMEvent flow events on the context.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.app.impl.state.ActionNames;
import com.dorvavia.cm.app.orchid.event.CMEvent;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.orchid.util.impl.UIContextUtil;
import com.dorvavia.cm.app.orchid.widget.Selectable;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.app.util.impl.ContentInfoBuilder;
import com.dorvavia.cm.app.util.impl.DefaultContentInfoBuilder;
import com.dorvavia.cm.app.util.impl.ResourceInfoBuilder;
import com.dorvavia.cm.app.widget.OPolicyWidget;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.SubmitEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.js.JSButton;
import com.dorvavia.orchid.js.JSClipEncoder;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.orchid.widget.OImage;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OSubmitImage;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OEditTocEntryHolder extends OListItemHolder implements Selectable
{
    protected final static String CLASS = OEditTocEntryHolder.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Null until setTocEntryItemWidget runs; getExtraActions checks for null, but most other
     * methods dereference it directly.
     */
    private ContentReference contentRef;
    private ContentId parentId;
    private String contentListName;
    private OSubmitImage upImageButton;
    private OSubmitImage topImageButton;
    private OSubmitImage downImageButton;
    private OSubmitImage bottomImageButton;
    /**
     * Fixed at construction, unlike the copy-button and checkbox flags, which setters can change
     * later.
     */
    private boolean showMoveButtons;
    private boolean showActionButtons;

    private boolean _showCopyButton;
	private JSButton _copyButton;
	private boolean _showCheckbox;
	private OCheckbox _checkbox;

    /**
     * showActionMenu goes to the superclass, and localRender reads it back from there.
     */
    public OEditTocEntryHolder(boolean showMoveButtons, boolean showActionButtons,boolean showActionMenu)
    {	super(showActionMenu);
        this.showMoveButtons = showMoveButtons;
        this.showActionButtons = showActionButtons;
    }

    /**
     * Creates all children even when they will be hidden, so later code can use the checkbox and
     * copy button without null checks once this has run.
     */
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        super.initSelf(oc);

        OImage upImage = new OImage();
        upImage.setAltText(LocaleUtil.format(ActionNames.getBundleKey("moveUp"), oc.getMessageBundle()));
        upImage.setSrc(oc.getPathHandler().getImageDirPath() + "/icons/arrow_up.png");
        this.upImageButton = new OSubmitImage();
        this.upImageButton.addImage(oc, upImage);
        // The listener holds its own button, so it ignores submits that come from the other
        // arrows.
        this.upImageButton.addSubmitListener(new ActionEventListener(this.upImageButton, "moveUp"));
        addAndInitChild(oc, this.upImageButton);

        OImage topImage = new OImage();
        topImage.setAltText(LocaleUtil.format(ActionNames.getBundleKey("moveTop"), oc.getMessageBundle()));
        topImage.setSrc(oc.getPathHandler().getImageDirPath() + "/icons/arrow_top.png");
        this.topImageButton = new OSubmitImage();
        this.topImageButton.addImage(oc, topImage);
        this.topImageButton.addSubmitListener(new ActionEventListener(this.topImageButton, "moveTop"));
        addAndInitChild(oc, this.topImageButton);

        OImage downImage = new OImage();
        downImage.setAltText(LocaleUtil.format(ActionNames.getBundleKey("moveDown"), oc.getMessageBundle()));
        downImage.setSrc(oc.getPathHandler().getImageDirPath() + "/icons/arrow_down.png");
        this.downImageButton = new OSubmitImage();
        this.downImageButton.addImage(oc, downImage);
        this.downImageButton.addSubmitListener(new ActionEventListener(this.downImageButton, "moveDown"));
        addAndInitChild(oc, this.downImageButton);

        OImage bottomImage = new OImage();
        bottomImage.setAltText(LocaleUtil.format(ActionNames.getBundleKey("moveBottom"), oc.getMessageBundle()));
        bottomImage.setSrc(oc.getPathHandler().getImageDirPath() + "/icons/arrow_bottom.png");
        this.bottomImageButton = new OSubmitImage();
        this.bottomImageButton.addImage(oc, bottomImage);
        this.bottomImageButton.addSubmitListener(new ActionEventListener(this.bottomImageButton, "moveBottom"));
        addAndInitChild(oc, this.bottomImageButton);
 
        _checkbox = new OCheckbox();
        addAndInitChild(oc, _checkbox);

        // The click handler is attached later, in preRender, once the clip data is known.
        _copyButton = JSWidgetUtil.createCopyButton(oc, "cm.label.CopyContentReference");
        addAndInitChild(oc, _copyButton);
    }

    public void showCheckbox(boolean showCheckbox) {
    	_showCheckbox = showCheckbox;
	}
    
    public void showCopyButton(boolean showCopyButton) {
    	_showCopyButton = showCopyButton;
	}
    
    @Override
    public String getActionContext()
    {
        return "editHolder";
    }
    
    @Override
    public WidgetEventListener createActionEventListener(OSubmitButton button, String action)
    {
        return new ActionEventListener(button, action);
    }

    /**
     * The reference is stored before the superclass is called, and only its referred content id is
     * passed up.
     */
    public void setTocEntryItemWidget(OPolicyWidget policyItemWidget, ContentId parentId, String contentListName, ContentReference contentRef, OrchidContext oc)
        throws OrchidException
    {
        this.contentRef = contentRef;
        this.parentId = parentId;
        this.contentListName = contentListName;
        setListItemWidget(policyItemWidget, contentRef.getReferredContentId(), oc);
    }

    public String[] getExtraActions(OrchidContext oc)
    {
        // Offer inserting new reference metadata only when the entry has none
        // and the referred content exists.
        try
        {
            // No reference yet means no widget has been set, so no extra actions are offered.
            if (this.contentRef == null)
                return null;

            ContentId referenceMetaDataId = this.contentRef.getReferenceMetaDataId();
            PolicyCMServer cmServer = DorvaviaApplication.getApplication(oc).getCMServer();
            
            if ( ( referenceMetaDataId != null ) || ( 
                 !PolicyCMServerVersionUtil.contentExists(cmServer, this.contentRef.getReferredContentId() ) ) )
                return null;

            return new String[] { "insertNewRefMetaData" };
            
        }
        catch (Exception e)
        {
            logger.logp(Level.WARNING, CLASS, "getExtraActions", 
                "Could not determine extra actions for " + this.contentRef, e);
            
            return null;
        }
    }

    /**
     * Returns null when the entry has no reference metadata.
     */
    public ContentId getTocEntryId()
    {
        return this.contentRef.getReferenceMetaDataId();
    }

    public void preRender(OrchidContext oc) throws OrchidException
    {
        // Every failure is logged and swallowed, so rendering goes ahead with whatever was
        // prepared before the error.
        try
        {
            super.preRender(oc);

            ResourceBundle messageBundle = oc.getMessageBundle();
            PolicyCMServer cmServer = DorvaviaApplication.getApplication(oc).getCMServer();
    
            // Add Edit and View buttons for REFMETAs (TOCENTRYs)
            ContentId rmdId = this.contentRef.getReferenceMetaDataId();
            
            // Edit and View act on the reference metadata, not on the referred content, so they
            // appear only when metadata exists.
            if ( rmdId != null  )
            {
            	if ( cmServer.checkPermission(rmdId, PermissionFactory.create("WRITE", rmdId), true) )
                {
                    OSubmitButton button = new OSubmitButton();
                    String label = LocaleUtil.format("cm.action.EditTocEntry", messageBundle);
                    button.setLabel(label);
    
                    WidgetEventListener listener = new WidgetEventListener() {
                        public void processEvent(OrchidContext oc, OrchidEvent e)
                        {
                            CMEvent event = new CMEvent(OEditTocEntryHolder.this);
    
                            EventData ed =
                                EventDataUtil.createContentEventData("edit",
                                    OEditTocEntryHolder.this.getTocEntryId());
    
                            event.setData(ed);
    
                            oc.addFlowEvent(event);
                        }
                    };
    
                    button.addSubmitListener(listener);
                    addAndInitChild(oc, button);
                    // Inserting at index 0 puts the button first. View is added after Edit, so the
                    // list becomes [View, Edit, ...existing].
                    this.buttons.add(0, button);
					// The same listener is registered on the action menu under the same label, so
					// the menu entry and the button fire the same event.
					this.actionMenu.addSubmitListener(label, listener);

                }
                
            	if ( cmServer.checkPermission(rmdId, PermissionFactory.create("READ", rmdId), true) )
                {
                    OSubmitButton button = new OSubmitButton();
                    String label = LocaleUtil.format("cm.action.ViewTocEntry", messageBundle);
                    button.setLabel(label);
    
                    WidgetEventListener listener = new WidgetEventListener() {
                        public void processEvent(OrchidContext oc, OrchidEvent e)
                        {
                            CMEvent event = new CMEvent(OEditTocEntryHolder.this);
    
                            EventData ed =
                                EventDataUtil.createContentEventData("view",
                                		OEditTocEntryHolder.this.getTocEntryId());
    
                            event.setData(ed);
    
                            oc.addFlowEvent(event);
                        }
                    };
    
                    button.addSubmitListener(listener);
                    addAndInitChild(oc, button);
                    this.buttons.add(0, button);
					this.actionMenu.addSubmitListener(label, listener);

                }
                
            }

            // The referred content's policy supplies the menu title and feeds the clip data below.
            ContentId id = this.contentRef.getReferredContentId().getContentId();
            Policy policy = cmServer.getPolicy(id);
			this.actionMenu.setMenuTitle(policy.getContent().getName());

			if (_showCopyButton || _showCheckbox)
	    	{
			    ContentInfoBuilder ciBuilder = new DefaultContentInfoBuilder();

			    ContentInfo ci = new ContentInfo();

				// The same ContentInfo is filled twice, first by the default builder and then by
				// the resource builder. Only its resource data is encoded.
				ciBuilder.fillContentInfo(ci, 
		                id, policy, cmServer, cmServer.getCurrentCaller().getUserId(), UIContextUtil.getUIContext(this), oc);
				
		        ciBuilder = new ResourceInfoBuilder();
		        
		        ciBuilder.fillContentInfo(ci, 
		                id, policy, cmServer, cmServer.getCurrentCaller().getUserId(), UIContextUtil.getUIContext(this), oc);
				
		        String clip = JSClipEncoder.getDefaultEncoder().encodeClip(ci.getResourceData());
	    	
		        if (_showCopyButton) {
			        // The encoded clip is embedded in a quoted JavaScript string literal.
			        _copyButton.setOnClick("JSClipboard.copyEncodedClip(\"" + clip + "\")");
		        }

		        if (_showCheckbox) {
					// The checkbox's value is the clip itself, so a selected row carries its
					// encoded content data.
					_checkbox.setInitialValue(clip);
		        }
	    	}
        }
        catch (Exception e)
        {
            logger.logp(Level.WARNING, CLASS, "preRender", "Could not prepare rendering", e);
        }
    }
    
    public void localRender(OrchidContext oc) throws OrchidException, IOException
    {
        Device device = oc.getDevice();

		// An index of -1 means the row is unnumbered. Otherwise it is shown 1-based, so index 0
		// prints "1.".
		if (this.getIndex() > -1)
		{
			device.println("<div class='number'>");
			device.println("" + (this.getIndex() + 1) + ".");
			device.println("</div>");
		}

		if (showActionMenu)
		{
			device.println("<div class='actionMenu'>");
			this.actionMenu.render(oc);
			device.println("</div>");
		}

    	if (_showCheckbox) {
    		device.println("<div class='check'>");
    		_checkbox.render(oc);
    		device.println("</div>");
    	}
        
		// This condition must match the one that closes the div below, or the markup is left
		// unbalanced.
		if (_showCopyButton || showMoveButtons || showActionButtons)
		{
			device.println("<div class='tools'>");
		}
        
        if (_showCopyButton) {
        	_copyButton.render(oc);
        	device.print("\n");
        }

        if (showMoveButtons)
        {
            // The first row hides up/top and the last hides down/bottom. A single-row list shows
            // no arrows at all.
            if (!this.isFirst())
            {
                this.upImageButton.render(oc);
                this.topImageButton.render(oc);
            }
            
            if (!this.isLast())
            {
                this.downImageButton.render(oc);
                this.bottomImageButton.render(oc);
            }
        }

        if (this.showActionButtons)
        {
            // The raw iterator's elements are cast to OSubmitButton, including the buttons
            // preRender inserted at the front.
            Iterator buttonsIter = getButtonsIterator();

            while (buttonsIter.hasNext())
            {
                OSubmitButton button = (OSubmitButton) buttonsIter.next();
                button.render(oc);
            }
        }

		if (_showCopyButton || showMoveButtons || showActionButtons)
		{
			device.println("</div>");
		}
        
        // The content div is skipped entirely when no item widget has been set.
        if (this.policyItemWidget != null)
        {
        	device.println("<div class='content'>");
            this.policyItemWidget.render(oc);
            device.println("</div>");
        }        
    }
    
    /**
     * Turns a submit on one specific widget into a CMEvent named by the action.
     */
    private class ActionEventListener implements WidgetEventListener
    {
        OWidget widget;
        String actionName;
        
        public ActionEventListener(OWidget widget, String actionName)
        {
            this.widget = widget;
            this.actionName = actionName;
        }

        public void processEvent(OrchidContext oc, OrchidEvent e)
        {
            // Both checks are needed, because the same listener type may receive events from other
            // widgets.
            if (e instanceof SubmitEvent && e.getWidget() == this.widget)
            {
                CMEvent event = new CMEvent(OEditTocEntryHolder.this);

                EventData ed =
                    EventDataUtil.createContentEventData(this.actionName,
                    		OEditTocEntryHolder.this.contentRef.getReferredContentId(), true);

                event.setData(ed);

                oc.addFlowEvent(event);
            }
        }
    }


	/**
	 * Returns false before initSelf, while no checkbox exists yet.
	 */
	@Override
	public boolean isSelected()
	{	if (_checkbox != null) {
			return _checkbox.isChecked();
		}
		return false;
	}


	@Override
	public ContentId getContentId()
	{	return contentRef.getReferredContentId();
	}


	/**
	 * Ignored before initSelf.
	 */
	@Override
	public void setSelected(boolean selected)
	{	if (_checkbox != null) {
			_checkbox.setChecked(selected);
		}		
	}


	/**
	 * Only toggles whether the checkbox is shown, the same as showCheckbox.
	 */
	@Override
	public void setSelectable(boolean selectable) 
	{	this._showCheckbox=selectable;		
	}

}

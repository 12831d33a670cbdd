/*
 * Builds the image buttons shown beside one entry of a content list, and the listeners that act on
 * that entry when a button is submitted. Each getter builds its button on the first call, using
 * the given OrchidContext for localized alt text and the icon path, and then caches it in a field.
 * Whether a button gets a listener is therefore decided only once, from the container, editMode
 * and, for some buttons, a WRITE permission check. A button built without a listener reports
 * itself disabled. In edit mode listeners change the container directly; outside it they commit
 * new content versions or queue flow events for the application to act on.
 */
package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.app.impl.state.ActionNames;
import com.dorvavia.cm.app.orchid.event.Actions;
import com.dorvavia.cm.app.orchid.event.CMEvent;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.util.impl.GuiLocalizationUtil;
import com.dorvavia.cm.app.widget.ContentListEntryContainer;
import com.dorvavia.cm.app.widget.ContentListEntryWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.i18n.LocalizationUtil;
import com.dorvavia.cm.i18n.LocalizationVariant;
import com.dorvavia.cm.policy.ContentListWrapper;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.js.JSButton;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.util.MessageUtil;
import com.dorvavia.orchid.widget.OImage;
import com.dorvavia.orchid.widget.OSubmitImage;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

/**
 * Helper for instantiating the buttons used by content list entries.
 */
@PublicApi
public class ContentListEntryButtons
{   
    /**
     * Each button stays null until its getter first builds it; after that the getter returns the
     * same instance, even if permissions have changed since.
     */
    protected OSubmitImage moveUpButton;
    protected OSubmitImage moveDownButton;
    protected OSubmitImage moveTopButton;
    protected OSubmitImage moveBottomButton;
    protected OSubmitImage removeButton;
    private JSButton jsRemoveButton;
	protected OSubmitImage insertRefMetadataButton;
	protected OSubmitImage addLanguageInstanceButton;
    
    /**
     * The container may be null; the move, remove, reference-metadata and language buttons are
     * then built without listeners and so stay disabled.
     */
    protected ContentListEntryWidget entryWidget;
    protected ContentListEntryContainer contentListEntryContainer;

    /**
     * When true, listeners edit the container in place. When false, move buttons get no listener,
     * and remove and metadata actions go through flow events or new content versions.
     */
    protected boolean editMode;
    
    public ContentListEntryButtons(ContentListEntryWidget entryWidget, ContentListEntryContainer contentListEntryContainer,
        boolean editMode)
    {
        this.entryWidget = entryWidget;
        this.contentListEntryContainer = contentListEntryContainer;
        this.editMode = editMode;
    }
    
    public OSubmitImage getMoveUpButton(OrchidContext oc)
        throws OrchidException
    {
        // The move listener is attached only in edit mode with a container; otherwise the button
        // is still created, but disabled.
        if (moveUpButton == null) {
            String altText = LocaleUtil.format(ActionNames.getBundleKey("moveUp"), oc.getMessageBundle());
            
            String imageSrc = oc.getPathHandler().getImageDirPath()
                + "/icons/arrow_up.png";

            WidgetEventListener eventListener = null;
            
            if (contentListEntryContainer != null && editMode)
            {
                eventListener = new MoveUpEventListener(entryWidget, contentListEntryContainer);
            }
            
            moveUpButton = getImageButton(altText, imageSrc, eventListener, oc);

        }
        
        return moveUpButton;
    }

    public OSubmitImage getMoveDownButton(OrchidContext oc)
        throws OrchidException
    {
        if (moveDownButton == null)
        {
            String altText = LocaleUtil.format(ActionNames.getBundleKey("moveDown"), oc.getMessageBundle());
            
            String imageSrc = oc.getPathHandler().getImageDirPath()
                + "/icons/arrow_down.png";

            WidgetEventListener eventListener = null;
            
            // Same rule as move up: edit mode and a container are both required for a listener.
            if (contentListEntryContainer != null && editMode)
            {
                eventListener = new MoveDownEventListener(entryWidget, contentListEntryContainer);
            }
            
            moveDownButton = getImageButton(altText, imageSrc, eventListener, oc);

        }
        
        return moveDownButton;
    }

    public OSubmitImage getMoveTopButton(OrchidContext oc)
        throws OrchidException
    {
        if (moveTopButton == null)
        {
            String altText = LocaleUtil.format(ActionNames.getBundleKey("moveTop"), oc.getMessageBundle());
            
            String imageSrc = oc.getPathHandler().getImageDirPath()
                + "/icons/arrow_top.png";

            WidgetEventListener eventListener = null;
            
            // Same rule as the other move buttons.
            if (contentListEntryContainer != null && editMode)
            {
                eventListener = new MoveTopEventListener(entryWidget,
                    contentListEntryContainer);
            }
            
            moveTopButton = getImageButton(altText, imageSrc, eventListener, oc);

        }
        
        return moveTopButton;
    }

    public OSubmitImage getMoveBottomButton(OrchidContext oc)
        throws OrchidException
    {
        if (moveBottomButton == null)
        {
            String altText = LocaleUtil.format(ActionNames.getBundleKey("moveBottom"), oc.getMessageBundle());
            
            String imageSrc = oc.getPathHandler().getImageDirPath()
                + "/icons/arrow_bottom.png";

            WidgetEventListener eventListener = null;
            
            // Same rule as the other move buttons.
            if (contentListEntryContainer != null && editMode)
            {
                eventListener = new MoveBottomEventListener(entryWidget,
                    contentListEntryContainer);
            }
            
            moveBottomButton = getImageButton(altText, imageSrc, eventListener, oc);
        }
        
        return moveBottomButton;
    }

    public OSubmitImage getRemoveButton(OrchidContext oc)
        throws OrchidException
    {
       
        if (removeButton == null)
        {
            
            String altText = LocaleUtil.format(ActionNames.getBundleKey("remove"), oc.getMessageBundle());
            
            String imageSrc = oc.getPathHandler().getImageDirPath()
                + "/icons/delete.png";
            
            WidgetEventListener eventListener = null;

            // Fetched before the container check but used only for the permission check inside it.
            PolicyCMServer cmServer = DorvaviaApplication.getApplication(oc).getCMServer();
            
            if (contentListEntryContainer != null)
            {
                ContentId contentId = contentListEntryContainer.getPolicy()
                        .getContentId();
                
                try 
                {
                    
                    // Edit mode short-circuits the check. Otherwise the user needs WRITE on the
                    // content that owns the list. A denied check leaves the button disabled; a
                    // server error is wrapped as an OrchidException.
                    if(editMode || cmServer.checkPermission(contentId, PermissionFactory.create("WRITE", contentId), true)) 
                    {
                        eventListener = new RemoveEventListener(entryWidget, contentListEntryContainer);
                    }
                    
                } 
                catch (CMException cme)
                {
                    throw new OrchidException(
                            "Couldn't initialise remove button", cme);
                }
            }
            
            removeButton = getImageButton(altText, imageSrc, eventListener, oc);

        }
        
        return removeButton;
    }

    public JSButton getJsRemoveButton(OrchidContext oc)
        throws OrchidException
    {
        if (jsRemoveButton == null)
        {
            // Created by JSWidgetUtil and cached like the image buttons; it gets no listener from
            // this class.
            jsRemoveButton = JSWidgetUtil.createRemoveButton(oc);
        }
        
        return jsRemoveButton;
    }
    
    public OSubmitImage getInsertRefMetadataButton(OrchidContext oc)
    throws OrchidException
    {
        if (insertRefMetadataButton == null)
        {
            String altText = LocaleUtil.format(ActionNames.getBundleKey("insertNewRefMetaData"), oc.getMessageBundle());
            
            String imageSrc = oc.getPathHandler().getImageDirPath()
            + "/icons/tocentry.png";
            
            WidgetEventListener eventListener = null;
            
            PolicyCMServer cmServer = DorvaviaApplication.getApplication(oc).getCMServer();

            // Only wrapped content lists carry reference metadata, so any other list gets a button
            // without a listener.
            if (contentListEntryContainer != null && contentListEntryContainer.getContentList() instanceof ContentListWrapper)
            {
                try 
                {
                    ContentId contentId = contentListEntryContainer.getPolicy().getContentId();
                    ContentList contentList = contentListEntryContainer.getContentList();
                    int index = entryWidget.getIndex();
                    
                    ContentReference contentRef = null;
                    // The entry's index may lie past the list's end; for example, index 4 in a
                    // four-entry list leaves contentRef null and the button disabled.
                    if (index < contentList.size()) {
                        contentRef = contentList.getEntry(index);
                    } 

                    // A listener is offered only for an entry that points to a content and has no
                    // reference metadata yet. The permission rule is the same as for the remove
                    // button.
                    if(contentRef != null && contentRef.getReferenceMetaDataId() == null && contentRef.getReferredContentId() != null) 
                    {
                        if (editMode || cmServer.checkPermission(contentId, PermissionFactory.create("WRITE", contentId), true)) 
                        {
                            eventListener = new InsertRefMetadataListener(entryWidget, contentListEntryContainer);
                        }
                    }
                    
                } 
                catch (CMException cme)
                {
                    throw new OrchidException(
                            "Couldn't initialise insert reference metadata button", cme);
                }
            }
            
            insertRefMetadataButton = getImageButton(altText, imageSrc, eventListener, oc);
        }
        
        return insertRefMetadataButton;
    }

	public OSubmitImage getAddLanguageInstanceButton(OrchidContext oc)
	throws OrchidException {
		if (addLanguageInstanceButton == null) {
			// Unlike the other buttons, the key is passed to LocaleUtil as it stands, not through
			// ActionNames.getBundleKey.
			String altText = LocaleUtil.format("addLanguage",
					oc.getMessageBundle());
			String imageSrc = oc.getPathHandler().getImageDirPath()
					+ "/icons/addLanguage.png";
			WidgetEventListener eventListener = null;
			PolicyCMServer cmServer = DorvaviaApplication.getApplication(oc)
					.getCMServer();
			// Permission is checked on the entry's own content, not on the list owner, and edit
			// mode does not bypass the check.
			if (contentListEntryContainer != null && entryWidget.getPolicy() != null) {
				ContentId contentId = entryWidget.getPolicy().getContentId();
				try {
					if (cmServer.checkPermission(contentId, PermissionFactory
							.create("WRITE", contentId), true)) {
						eventListener = new AddLanguageInstanceEventListener(
								entryWidget, contentListEntryContainer);
					}
				} catch (CMException cme) {
					throw new OrchidException("Couldn't initialise button for adding language",
							cme);
				}
			}
			addLanguageInstanceButton = getImageButton(altText, imageSrc, eventListener, oc);
		}
		return addLanguageInstanceButton;
	}
    
    /**
     * Static, so callers can build any image button this way; the alt text also serves as the
     * title.
     */
    public static OSubmitImage getImageButton(String altText,
            String imageSrc, WidgetEventListener eventListener, OrchidContext oc)
        throws OrchidException
    {
        OImage image = new OImage();
        image.setAltText(altText);
        image.setSrc(imageSrc);
        // Captured by the anonymous subclass below, so the enabled state reflects the listener
        // passed at creation.
        boolean hasAtLeastOneListener = eventListener != null;

        OSubmitImage imageButton = new OSubmitImage(){
            
            private static final long serialVersionUID = 8149757729238846433L;

            @Override
            public boolean isEnabled()
            {
                // Enabled only if the base class allows it and either a listener was passed here
                // or the button reports at least one registered listener of any type.
                return super.isEnabled() && (hasAtLeastOneListener || !getEventListeners(Object.class).isEmpty());
            }
        }; 
        
        imageButton.setImage(oc, image);
        imageButton.setTitle(altText);

        if (eventListener != null) {
            imageButton.addSubmitListener(eventListener);
        }
        
        return imageButton;
    }

    public class MoveUpEventListener implements WidgetEventListener
    {
        ContentListEntryWidget entryWidget;
        ContentListEntryContainer entryContainer;
        
        public MoveUpEventListener(ContentListEntryWidget entryWidget,
            ContentListEntryContainer entryContainer)
        {
            this.entryWidget = entryWidget;
            this.entryContainer = entryContainer;
        }

        public void processEvent(OrchidContext oc, OrchidEvent oe)
        {
            // Moves the entry one step toward the top; for example, index 3 goes to 2, while the
            // first entry stays put.
            int currentPos = entryWidget.getIndex();

            if (currentPos > 0)
            {
                entryContainer.moveEntry(currentPos, currentPos - 1);
            }
        }
    }
    
    public class MoveDownEventListener implements WidgetEventListener
    {
        ContentListEntryWidget entryWidget;
        ContentListEntryContainer entryContainer;
        
        public MoveDownEventListener(ContentListEntryWidget entryWidget,
            ContentListEntryContainer entryContainer)
        {
            this.entryWidget = entryWidget;
            this.entryContainer = entryContainer;
        }

        public void processEvent(OrchidContext oc, OrchidEvent oe)
        {
            int currentPos = entryWidget.getIndex();

            // With 5 entries, index 2 moves to 3; index 4 is already last, so it is left alone.
            if (currentPos < entryContainer.getNumberOfEntries() - 1)
            {
                entryContainer.moveEntry(currentPos, currentPos + 1);
            }
        }
    }

    public class MoveTopEventListener implements WidgetEventListener
    {
        ContentListEntryWidget entryWidget;
        ContentListEntryContainer entryContainer;
        
        public MoveTopEventListener(ContentListEntryWidget entryWidget,
            ContentListEntryContainer entryContainer)
        {
            this.entryWidget = entryWidget;
            this.entryContainer = entryContainer;
        }

        public void processEvent(OrchidContext oc, OrchidEvent oe)
        {
            int currentPos = entryWidget.getIndex();

            // Any entry after the first jumps to position 0; for example, from 3 to 0.
            if (currentPos > 0)
            {
                entryContainer.moveEntry(currentPos, 0);
            }
        }
    }

    public class MoveBottomEventListener implements WidgetEventListener
    {
        ContentListEntryWidget entryWidget;
        ContentListEntryContainer entryContainer;
        
        public MoveBottomEventListener(ContentListEntryWidget entryWidget,
            ContentListEntryContainer entryContainer)
        {
            this.entryWidget = entryWidget;
            this.entryContainer = entryContainer;
        }

        public void processEvent(OrchidContext oc, OrchidEvent oe)
        {
            int currentPos = entryWidget.getIndex();

            // The target is the last index; for example, from 1 to 4 in a five-entry list. The
            // last entry itself is not moved.
            if (currentPos < entryContainer.getNumberOfEntries() - 1)
            {
                entryContainer.moveEntry(currentPos,
                    entryContainer.getNumberOfEntries() - 1);
            }
        }
    }

    public class RemoveEventListener implements WidgetEventListener
    {
        ContentListEntryWidget entryWidget;
        ContentListEntryContainer entryContainer;
        
        public RemoveEventListener(ContentListEntryWidget entryWidget,
            ContentListEntryContainer entryContainer)
        {
            this.entryWidget = entryWidget;
            this.entryContainer = entryContainer;
        }
        
        public void processEvent(OrchidContext oc, OrchidEvent oe)
            throws OrchidException
        {
            // The index is read when the event fires, so it reflects any earlier moves.
            int currentPos = entryWidget.getIndex();

            // In edit mode the entry is removed from the container directly. Otherwise the removal
            // is described in an event carrying the list owner's content id, the position, the
            // policy name and the list's storage group, and queued as a flow event.
            if (editMode) {
                entryContainer.removeEntry(currentPos);
            } else {
                try {
                    CMEvent event = new CMEvent(entryWidget);
                    EventData ed = EventDataUtil.createContentEventData("unsert", entryContainer.getPolicy().getContentId());
                    ed.setValue("unsertPosition", ""+currentPos);
                    ed.setValue("unsertContentListPolicyName", entryContainer.getPolicy().getPolicyName());
                    // Reading the storage group can throw a CMException, which is wrapped as an
                    // OrchidException.
                    ed.setValue("unsertContentListName", entryContainer.getContentList().getContentListStorageGroup());
                    ed.setValue("unsertContentListPolicyName", entryContainer.getPolicy().getPolicyName());

                    event.setData(ed);
                    oc.addFlowEvent(event);
                } catch (CMException cme) {
                    throw new OrchidException("Couldn't get storage group of content list", cme);
                }
            }
        }
    }
    
    public class InsertRefMetadataListener implements WidgetEventListener
    {
    	
        ContentListEntryWidget entryWidget;
        ContentListEntryContainer entryContainer;
        
        public InsertRefMetadataListener(ContentListEntryWidget entryWidget,
            ContentListEntryContainer entryContainer)
        {
            this.entryWidget = entryWidget;
            this.entryContainer = entryContainer;
        }
        
        public void processEvent(OrchidContext oc, OrchidEvent oe)
        throws OrchidException
        {
        
            try 
            {
                PolicyCMServer cmServer = DorvaviaApplication.getApplication(oc).getCMServer();
                
                Policy policy = entryContainer.getPolicy();
                ContentList list = entryContainer.getContentList();
                // Lists that are not wrapped have no reference metadata, so the event is ignored.
                if (!(list instanceof ContentListWrapper)) 
                {
                    return;
                }

                int index = entryWidget.getIndex();

                // Edit mode creates the metadata through the in-memory wrapped list, then writes
                // the updated reference back to the container at the same index.
                if (editMode) 
                {
                    ContentListWrapper wrappedList = (ContentListWrapper)list;

                    ContentReference contentRef = wrappedList.getEntry(index);
                    
                    ContentId newRefMetaDataId = wrappedList.createNewReferenceMetaData(contentRef.getReferredContentId());
                
                    contentRef.setReferenceMetaDataId(newRefMetaDataId);
                    entryContainer.setEntry(contentRef, index);
                    
                } 
                else 
                {
                    try {
                        // Outside edit mode the change goes into a new version of the list owner's
                        // content. The list is looked up again in that version by the original
                        // list's storage group.
                        policy = cmServer.createContentVersion(policy.getContentId());
                        
                        Content content = null;
                        if (policy instanceof Content) 
                        {
                            content = (Content)policy;
                        } 
                        else 
                        {
                            content = policy.getContent();
                        }
                        
                        ContentList aList = content.getContentList(list.getContentListStorageGroup());
                        // If the list found in the new version is not wrapped, the new version is
                        // aborted without changes.
                        if (aList instanceof ContentListWrapper) 
                        {
                            ContentListWrapper wrappedList = (ContentListWrapper)aList;

                            wrappedList.insertNewReferenceMetaData(index);
                            // After the commit, a refresh event for the list owner is queued so
                            // the list can be redrawn.
                            cmServer.commitContent(policy);

                            CMEvent event = new CMEvent(entryWidget);
                            EventData ed = EventDataUtil.createContentEventData("refresh", entryContainer.getPolicy().getContentId());
                            event.setData(ed);
                            oc.addFlowEvent(event);

                        } 
                        else 
                        {
                            cmServer.abortContent(policy);
                        }
                    } 
                    catch(CMException cme) 
                    {
                        // A server error aborts the version held in policy, then is rethrown and
                        // wrapped by the outer catch.
                        cmServer.abortContent(policy);
                        throw cme;
                    }             
                    
                }
            }
            catch (CMException cme) 
            {
                throw new OrchidException("Couldn't insert reference metadata in content list", cme);
            }
        
        }
    }
    
    
    
    
    public class AddLanguageInstanceEventListener implements
    WidgetEventListener {
		ContentListEntryWidget entryWidget;

		ContentListEntryContainer entryContainer;

		public AddLanguageInstanceEventListener(
				ContentListEntryWidget entryWidget,
				ContentListEntryContainer entryContainer) {
			this.entryWidget = entryWidget;
			this.entryContainer = entryContainer;
		}

		public void processEvent(OrchidContext oc, OrchidEvent oe)
				throws OrchidException {
			try {
				Policy policy = entryWidget.getPolicy();
				PolicyCMServer cmServer = DorvaviaApplication.getApplication(oc).getCMServer();
				// Creates a new version of the entry's content, then a localized instance of it
				// for the current user's language. Both casts assume the server returns Content
				// objects.
				Content mainContent = (Content) cmServer.createContentVersion(policy.getContentId());
				LocalizationVariant currentLanguageVariant = GuiLocalizationUtil
						.getCurrentUserLanguageAsVariant(cmServer);
				Content instance = (Content) LocalizationUtil
						.createLocalizedInstance(mainContent,
								currentLanguageVariant, cmServer);
				// The main content is committed before the instance; a CMException from either is
				// wrapped as an OrchidException.
				mainContent.commit();
				instance.commit();
				// The refresh event for the list owner is queued before the edit event that opens
				// the new instance.
				if (entryContainer != null) {
					CMEvent event = new CMEvent(entryWidget);
					EventData ed = Actions.getRefreshEventData(entryContainer
							.getPolicy().getContentId());
					event.setData(ed);
					oc.addFlowEvent(event);
				}

				CMEvent event = new CMEvent(entryWidget);
				EventData ed = EventDataUtil.createContentEventData(
						"edit", instance.getContentId());
				event.setData(ed);
				oc.addFlowEvent(event);

				// The info message names the added language by its variant name, localized to the
				// user's locale.
				String messageString = LocaleUtil.format(
						"cm.msg.localization.AddedLanguageX",
						new String[]{currentLanguageVariant.getVariantName()}, oc
								.getLocale(), oc.getMessageBundle());
				MessageUtil.addInfoMessage(oc, messageString);

			} catch (CMException cme) {
				throw new OrchidException(
						"Couldn't create instance for language variant", cme);
			}
		}
	}

}

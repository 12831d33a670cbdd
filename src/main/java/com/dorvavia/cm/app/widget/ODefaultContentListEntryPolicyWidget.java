/*
 * Renders one entry of a content list as an HTML table: its position, the referenced content's
 * icon, lock state and link (with a created/modified tooltip), a popup menu and per-content action
 * buttons, plus move, remove, copy and checkbox tools. The container must be set before initSelf,
 * which builds child widgets from the container's ContentListEntryButtons. The container supplies
 * the index used by the move buttons and the rendered number. On each request, preRender drops
 * content that no longer exists and switches to a newer committed version. It also refreshes the
 * lock display, the action buttons, the popup menu and the remove and add-language buttons.
 * localRender writes the markup from that state, or a "missing" row when showContentInfo is false.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentInfo;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.impl.state.Capabilities;
import com.dorvavia.cm.app.orchid.event.ActionButtons;
import com.dorvavia.cm.app.orchid.event.Actions;
import com.dorvavia.cm.app.orchid.event.CMEvent;
import com.dorvavia.cm.app.orchid.widget.ContentListEntryButtons;
import com.dorvavia.cm.app.orchid.widget.OContentIcon;
import com.dorvavia.cm.app.orchid.widget.OContentIdLink;
import com.dorvavia.cm.app.orchid.widget.OLockInfo;
import com.dorvavia.cm.app.orchid.widget.OPopupMenu;
import com.dorvavia.cm.app.util.UIUtil;
import com.dorvavia.cm.app.util.UntitledListEntryToContentIdTitle;
import com.dorvavia.cm.app.util.impl.GuiLocalizationUtil;
import com.dorvavia.cm.app.widget.impl.DateFormatFactory;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.OperationNotAllowedException;
import com.dorvavia.cm.i18n.LocalizationUtil;
import com.dorvavia.cm.i18n.LocalizationVariant;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.js.JSButton;
import com.dorvavia.orchid.js.JSClipEncoder;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.orchid.widget.OFrameEventImage;
import com.dorvavia.orchid.widget.OSubmitImage;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserId;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;

@PublicApi
public class ODefaultContentListEntryPolicyWidget extends OAbstractPolicyWidget implements Editor, Viewer, ContentListEntryWidget, JSWidget {
    /**
     * One shared stateless helper that turns a content name, possibly null, plus the unversioned
     * id into the link label.
     */
    private static final UntitledListEntryToContentIdTitle TITLE_UTIL = new UntitledListEntryToContentIdTitle();

	/**
	 * Owning list widget; it supplies buttons, display flags, entry count and the list's policy,
	 * and must be set before initSelf runs.
	 */
	protected ContentListEntryContainer entryContainer;
	
	protected JSButton copyContentButton;
	
	protected OContentIcon contentIcon;
	protected OLockInfo contentLockInfo;
	protected OContentIdLink contentLink;
	
	/**
	 * Raw list of OWidget children rebuilt by updateContentActions; they are rendered in insertion
	 * order: switch, edit, preview, properties.
	 */
	protected ArrayList contentToolButtons = new ArrayList();
	protected OPopupMenu contentPopup;
	protected OCheckbox checkbox;
	protected OSubmitImage addLanguageButton;
	protected OSubmitImage removeButton;
	protected JSButton jsRemoveButton;
	
	protected OSubmitImage moveUpButton;
	protected OSubmitImage moveDownButton;
	protected OSubmitImage moveTopButton;
	protected OSubmitImage moveBottomButton;
	
	/**
	 * Filled only in initSelf from getPolicy(); preRender may replace contentPolicy without
	 * updating this field.
	 */
	protected VersionedContentId contentId;
	protected Policy contentPolicy;
	
	/**
	 * Becomes true only in updateContentLinkAndMenu, which runs only when contentPolicy was set in
	 * initSelf. So whenever it is true, contentIcon, contentLockInfo, contentLink and contentPopup
	 * exist. preRender resets it when the content has vanished.
	 */
	protected boolean showContentInfo = false;
	/**
	 * Computed in updateEntryActions and read by renderContentTools, so it reflects the state at
	 * the last update.
	 */
	protected boolean showAddLanguageButton = false;

	/**
	 * Lazily created by getDateFormat and cached for the life of this widget.
	 */
	private ThreadLocalDateFormat dateFormatter;

	/**
	 * The index of this entry in the content list
	 */
	protected int index = -1;


	public void setContentListEntryContainer(
			ContentListEntryContainer entryContainer) {
		this.entryContainer = entryContainer;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
	
	@Override
	public void initSelf(OrchidContext oc) throws OrchidException {

		// Server taken from the application, not from the content session; getDateFormat uses the
		// session's server instead.
		PolicyCMServer cmServer = getCMServer(oc);
		
		ContentListEntryButtons contentListEntryButtons = entryContainer.getContentListEntryButtons(this);
		
		// ADD LANGUAGE BUTTON
		addLanguageButton = contentListEntryButtons.getAddLanguageInstanceButton(oc);
		addAndInitChild(oc, addLanguageButton);
		
		// REMOVE BUTTON
		removeButton = contentListEntryButtons.getRemoveButton(oc);
		addAndInitChild(oc, removeButton);

		
		// Either condition alone disables the remove button; neither re-enables it.
		// updateEntryActions later sets a separate enabled flag from the lock state.
		if (entryContainer.getContentList().isReadOnly()) {
			// Deny remove button click if the content list is in read-only mode
			removeButton.setRenderEnabled(false);
		}

		// canWrite rethrows CMException as CMRuntimeException, so a permission lookup failure
		// aborts initSelf instead of going to handleError.
		if (!canWrite(cmServer, entryContainer.getPolicy().getContentId())) {
			// disable the button if the user do not have permission to edit the content
			removeButton.setRenderEnabled(false);
		}
		
		// JSREMOVE BUTTON
		jsRemoveButton = contentListEntryButtons.getJsRemoveButton(oc);
		// The JS remove button gets this widget as its field, tying its client-side action to this
		// entry.
		jsRemoveButton.setFieldWidget(this);
		addAndInitChild(oc, jsRemoveButton);

		// CHECKBOX
		if (entryContainer.showCheckbox()) {
			checkbox = new OCheckbox();
			addAndInitChild(oc, checkbox);
		}

		// MOVE UP - DOWN - TOP - BOTTOM
		if (entryContainer.showMoveButtons()) {
			moveUpButton = contentListEntryButtons.getMoveUpButton(oc);
			moveDownButton = contentListEntryButtons.getMoveDownButton(oc);
			moveTopButton = contentListEntryButtons.getMoveTopButton(oc);
			moveBottomButton = contentListEntryButtons.getMoveBottomButton(oc);

			// Children are added in the order up, top, down, bottom; renderCommonTools renders
			// them as top, up, down, bottom.
			addAndInitChild(oc, moveUpButton);
			addAndInitChild(oc, moveTopButton);
			addAndInitChild(oc, moveDownButton);
			addAndInitChild(oc, moveBottomButton);
		}

		// CONTENT LINK AND CONTENT POLICY
		if(getPolicy() != null) {
			this.contentPolicy = getPolicy();
			this.contentId = this.contentPolicy.getContentId();
		}
		if (contentPolicy != null) {
			
			// CONTENT LOCK INFO
			contentLockInfo = new OLockInfo();
			addAndInitChild(oc, contentLockInfo);
			
			// CONTENT ICON
			contentIcon = new OContentIcon();
			contentIcon.initContent(this.contentPolicy, cmServer);
			addAndInitChild(oc, contentIcon);

			// CONTENT LINK
			contentLink = new OContentIdLink();
			addAndInitChild(oc, contentLink);

			// POPUP MENU
			contentPopup = new OPopupMenu();
			addAndInitChild(oc, contentPopup);
			
			// A failure while building the link and menu is reported through handleError, and
			// initialisation continues with the copy button.
			try {
				updateContentLinkAndMenu(oc);
			} catch (CMException cme) {
				handleError(cme, oc);
			}
		}
		
		// COPY BUTTON
		if (entryContainer.showCopyButton()) {
			if(this.contentPolicy != null) {
				this.copyContentButton = JSWidgetUtil.createCopyButton(oc, "cm.label.CopyContentReference");

				addAndInitChild(oc, this.copyContentButton);				
				
				// Set a default style if no other is selected
				String copyButtonStylesheetClass = this.copyContentButton.getStylesheetClass();
				// Ensures the class list contains the marker: null gives "enabledAfterMove", and
				// "btn" gives "btn enabledAfterMove". A class already containing the text, even as
				// a substring, is left unchanged.
				if(copyButtonStylesheetClass == null) {
					copyButtonStylesheetClass = "enabledAfterMove";
				} else if(copyButtonStylesheetClass.indexOf("enabledAfterMove") == -1) {
					copyButtonStylesheetClass += " enabledAfterMove";
				}
				this.copyContentButton.setStylesheetClass(copyButtonStylesheetClass);
				
				try {
					// Builds the clip now so the copy button's onClick and the checkbox value
					// exist before the first render; preRender rebuilds them only when a newer
					// version is found.
					updateContentClips(oc);
				} catch (CMException cme) {
					handleError(cme, oc);
				}
			
			}
		}
	}

	/**
	 * Asks the server for WRITE permission on the content that owns the list, the id of the
	 * container's policy, with the final flag false. A CMException escapes unchecked.
	 */
	private boolean canWrite(PolicyCMServer server, VersionedContentId checkedContentId) {
		VersionedContentId contentid = entryContainer.getPolicy().getContentId();
		try {
			return server.checkPermission(contentid, PermissionFactory.create("WRITE", contentid), false);
		} catch (CMException e) {
			throw new CMRuntimeException(e);
		}
		
	}

	/**
	 * Sets the flag that makes localRender draw the entry, then refreshes the link label, the date
	 * tooltip and, if enabled, the popup title. The popup title falls back to the localized
	 * "cm.major.Content" text when the content has no name.
	 */
	protected void updateContentLinkAndMenu(OrchidContext oc) throws CMException {
        this.showContentInfo = true;
        
        // CONTENT LINK
        updateLink(this.contentPolicy, this.contentLink, oc);

		// FIELD TITLE
		this.contentLink.setTitle(getDateString(
			"cm.label.Created", "cm.label.Modified",
			getCreationDate(contentPolicy),
			getCommittedDate(contentPolicy), oc));

		// POPUP MENU
		if (entryContainer.showPopupMenu()) {
	        String contentName = contentPolicy.getContent().getName();
	        if(contentName == null) {
	        	contentName = LocaleUtil.format("cm.major.Content", oc.getMessageBundle());
	        }
	        contentPopup.setMenuTitle(contentName);
		}
	}

    /**
     * The link targets the unversioned id, so it does not pin the entry to the version held by the
     * policy.
     */
    protected void updateLink(Policy policy,
                              OContentIdLink contentLink,
                              OrchidContext oc)
            throws CMException {
        if (policy != null) {
            ContentId unversionedContentId = policy.getContentId().getContentId();

            String contentName = null;
            // A caller without permission to read the name still gets a link; the exception is
            // logged at FINE and createTitle receives null.
            try {
                contentName = policy.getContent().getName();
            } catch (OperationNotAllowedException pde) {
                logger.log(Level.FINE, "Not allowed to get content name,", pde);
            }

            contentName = TITLE_UTIL.createTitle(contentName,
                    unversionedContentId);

            contentLink.setContentId(unversionedContentId);
            contentLink.setLabel(contentName);
        }
    }


	protected void updateContentClips(OrchidContext oc) throws CMException {
		if (this.contentPolicy != null) {
			// The resource data of the current policy is encoded once and shared by the copy
			// button and the checkbox.
			String encodedResource = JSClipEncoder.getDefaultEncoder().encodeClip(UIUtil.getResourceData(oc, this.contentPolicy));
			
			if(this.copyContentButton != null) {
				// The encoded clip is wrapped in double quotes inside the script;
				// updateContentActions later turns those into single quotes for the popup menu
				// item.
				this.copyContentButton.setOnClick("JSClipboard.copyEncodedClip(\"" + encodedResource + "\")");
			}
			if(this.checkbox != null) {
				// The checkbox carries the same encoded clip as its initial value, so a selected
				// entry exposes its resource data.
				this.checkbox.setInitialValue(encodedResource);
			}
		}
		else if(this.copyContentButton != null) {
			// Get rid of the copy button when there is no content selected
			discardChild(this.copyContentButton);
			// Nulling the field makes the later null checks in updateContentActions and
			// renderContentTools skip the copy button.
			this.copyContentButton = null;
		}		
	}

	/**
	 * Returns the creation date of the content currently contained in the
	 * reference.
	 * 
	 * If the content manager does not know the creation date of the content
	 * <code>null</code> is returned.
	 * 
	 * @param policy the policy of the referenced content
	 * @return the creation date, or <code>null</code>
	 */
	protected Date getCreationDate(Policy policy) {
		Date result = null;
		long createTime = policy.getContent().getContentCreationTime();

		// The content reports -1 when the creation time is unknown, so that gives null; any other
		// non-negative value, including 0, becomes a Date.
		if (createTime > -1) {
			result = new Date(createTime);
		}
		
		return result;
	}
	
	/**
	 * Returns the committed date of the content currently contained in the
	 * reference.
	 * 
	 * @param policy the policy of the referenced content
	 * @return the commit date of the content's version
	 */
	protected Date getCommittedDate(Policy policy) {
		VersionInfo versionInfo = policy.getContent().getVersionInfo();

		return versionInfo.getVersionCommitDate();
	}
	
	/**
	 * Returns a text description of the date of creation and the date of commit 
	 * of the content currently contained in this reference.
	 * 
	 * @param createdPhraseKey message key of the creation label
	 * @param commitedPhraseKey message key of the commit label
	 * @param createdDate the creation date, may be <code>null</code>
	 * @param committedDate the commit date, may be <code>null</code>
	 * @param oc the orchid context
	 * @return the localized description
	 */
	protected String getDateString(String createdPhraseKey, String commitedPhraseKey, Date createdDate, Date committedDate, OrchidContext oc) {
		// A missing date prints "-". With no creation date, the result is the created phrase, ":
		// -. ", then the modified phrase, ": " and the formatted commit date.
		ThreadLocalDateFormat sdf = getDateFormat(oc);
		String createdDateStr = createdDate != null ? sdf.format(createdDate) : "-";
		String committedDateStr = committedDate != null ? sdf.format(committedDate) : "-";
		String createdPhraseStr = LocaleUtil.format(createdPhraseKey, oc.getMessageBundle());
		String commitedPhraseStr = LocaleUtil.format(commitedPhraseKey, oc.getMessageBundle());
		return createdPhraseStr + ": " + createdDateStr + ". " + commitedPhraseStr + ": " + committedDateStr;
	}
	
	private ThreadLocalDateFormat getDateFormat(OrchidContext oc) {
		// Built once per widget from the content session's server and the context's system date
		// format; later calls reuse it even if the context differs.
		if (dateFormatter == null) {
			PolicyCMServer cmServer = getContentSession().getPolicyCMServer();
			DateFormatFactory dateFormatFactory = new DateFormatFactory(cmServer);
			
			dateFormatter = dateFormatFactory.getSystemDateFormat(oc);
		}
		
		return dateFormatter;
	}

	
	protected void updateEntryActions(PolicyCMServer cmServer) throws CMException {
		if (removeButton != null) {
			// The lock checked here belongs to the content that owns the list, not to this entry's
			// content. The list counts as locked only if a lock has a locker, has not expired and
			// is held by someone other than the current caller.
			LockInfo lockInfo = entryContainer.getPolicy().getContent().getLockInfo(); 
			boolean entryLocked = lockInfo != null && lockInfo.getLocker() != null && !lockInfo.hasExpired() && !lockInfo.isLockedBy(cmServer.getCurrentCaller());

			removeButton.setEnabled(!entryLocked);
		}
		
		if (addLanguageButton != null && contentPolicy != null) {
			Content mainContent = contentPolicy.getContent();
			LocalizationVariant variant = GuiLocalizationUtil.getCurrentUserLanguageAsVariant(cmServer);

			// All four conditions must hold. The content must be editable and must be a main
			// content. The current user must have a language variant, and no localized instance
			// may exist for that variant yet. Otherwise the button stays hidden.
			showAddLanguageButton = Capabilities.isEditable(contentPolicy) && 
					LocalizationUtil.isMainContent(mainContent) &&
					variant != null &&
					!LocalizationUtil.hasLocalizedInstance(mainContent, variant);
			
			if (showAddLanguageButton) {
				// The context comes from WidgetUtil because this method receives only the server;
				// the variant name fills the single placeholder of the localized title.
				OrchidContext oc = WidgetUtil.getOrchidContext();
				String buttonTitle =
					LocaleUtil.format("cm.label.localization.language.addLanguageX", new String[] {variant.getVariantName()}, oc.getLocale(), oc.getMessageBundle());
				addLanguageButton.getImage().setAltText(buttonTitle);
				addLanguageButton.getImage().setTitle(buttonTitle);
			}
		}
	}
	
	/**
	 * Runs on every preRender and updateSelf. It first discards the previous tool buttons and
	 * clears the popup menu, so repeated calls do not pile up children or menu items. The buttons
	 * and menu items are then re-added in the same order.
	 */
	protected void updateContentActions(OrchidContext oc, PolicyCMServer cmServer) throws OrchidException, CMException {

		// CLEAR THE CONTENT'S TOOL BUTTONS
		for (int i = 0; i < this.contentToolButtons.size(); i++) {
			discardChild((OWidget) this.contentToolButtons.get(i));
		}
		this.contentToolButtons.clear();

		if(this.contentPopup != null) {
			//Clear the popup menu
			this.contentPopup.clearMenuItems();
		}
		
		if(this.contentPolicy != null) {
			ContentId unversionedContentId = this.contentPolicy.getContentId().getContentId();
			UserId currentUserId = getContentSession().getUserId();
			
            // SWITCH BUTTON
			OFrameEventImage switchButton = ActionButtons.getSwitchButton(
					unversionedContentId, currentUserId, false, cmServer, oc);
			
            // A button is kept only if Actions.isValid accepts its event data for the current
            // user; rejected buttons are never added as children.
            if (Actions.isValid(oc, switchButton.getEventData(), currentUserId, cmServer)) {
                this.contentToolButtons.add(switchButton);
                addAndInitChild(oc, switchButton);

        		if(this.contentPopup != null) {
        			this.contentPopup.addMenuItem(switchButton.getTitle(), switchButton.getEventData());
        		}
            }
			
            // EDIT BUTTON
			OFrameEventImage editButton = ActionButtons.getEditButton(
					unversionedContentId, currentUserId, false, cmServer, oc);

            if (Actions.isValid(oc, editButton.getEventData(), currentUserId, cmServer)) {
                this.contentToolButtons.add(editButton);
                addAndInitChild(oc, editButton);
                
        		if(this.contentPopup != null) {
        			this.contentPopup.addMenuItem(editButton.getTitle(), editButton.getEventData());
        		}
            }
			
            // PREVIEW BUTTON
			if (PolicyUtil.getParameterAsBoolean("ContentList_preview", true, getPolicy())) {
				OSubmitImage previewButton = ActionButtons.getPreviewButton(unversionedContentId, currentUserId, cmServer, oc);
				
				if (previewButton.isEnabled()) {
					this.contentToolButtons.add(previewButton);
					addAndInitChild(oc, previewButton);

					if(this.contentPopup != null) {
						// The popup item gets the preview's onClick script rather than event data,
						// with every double quote replaced by a single quote.
						String onClick = previewButton.getOnClick();
						onClick = onClick.replaceAll("\"", "'");
						this.contentPopup.addMenuItem(previewButton.getTitle(), onClick);
					}
				}
			}
			
            // PROPERTIES BUTTON
            OFrameEventImage propertiesButton = ActionButtons.getPropertiesButton(
                    unversionedContentId, currentUserId, false, cmServer, oc);

            if (Actions.isValid(oc, propertiesButton.getEventData(), currentUserId, cmServer)) {
                this.contentToolButtons.add(propertiesButton);
                addAndInitChild(oc, propertiesButton);

        		if(this.contentPopup != null) {
        			this.contentPopup.addMenuItem(propertiesButton.getTitle(), propertiesButton.getEventData());
        		}
            }
			
			// COPY BUTTON
			if(entryContainer.showCopyButton() && this.copyContentButton != null) {
				// Add the copy button to menu
				if(this.contentPopup != null) {
					String onClick = this.copyContentButton.getOnClick();
					onClick = onClick.replaceAll("\"", "'");
					this.contentPopup.addMenuItem(this.copyContentButton.getTooltip(), onClick);
				}
			}
		}
	}

	@Override
	public void preRender(OrchidContext oc) throws OrchidException {
		// move buttons
		if (entryContainer.showMoveButtons()) {
			// Index 0 disables top and up, and the last index disables down and bottom. For three
			// entries, index 2 equals 3 - 1, so down and bottom are disabled. A single entry
			// disables all four.
			if (this.index == 0) {
				this.moveTopButton.setEnabled(false);
				this.moveUpButton.setEnabled(false);
			} else {
				this.moveTopButton.setEnabled(true);
				this.moveUpButton.setEnabled(true);
			}

			if (this.index == entryContainer.getNumberOfEntries() - 1) {
				this.moveDownButton.setEnabled(false);
				this.moveBottomButton.setEnabled(false);
			} else {
				this.moveDownButton.setEnabled(true);
				this.moveBottomButton.setEnabled(true);
			}
		}
		
		PolicyCMServer cmServer = getCMServer(oc);
		boolean newerContentVersionAvailable = false;

		try {
		if (this.contentPolicy != null) {
			// The content counts as gone only if neither the held version nor the latest committed
			// version exists; then the entry renders as missing.
			if(!cmServer.contentExists(this.contentPolicy.getContentId()) && 
					!cmServer.contentExists(this.contentPolicy.getContentId().getLatestCommittedVersionId())) {
				
				// The content doesn't exist anymore
				this.contentPolicy = null;
				// Let the display be void
				this.showContentInfo = false;
			}
		}
		
		// UPDATE TO LATEST COMMITTED VERSION
		if (this.contentPolicy != null) {
			ContentInfo contentInfo = cmServer.getContentInfo(this.contentPolicy.getContentId());
			// Any mismatch between the held version and the latest committed one marks the entry
			// as changed, which later triggers the clip refresh below.
			if (this.contentPolicy.getContentId().getVersion() != contentInfo.getLatestCommittedVersion()) {
				// Version doesn't match the one from the last check
				newerContentVersionAvailable = true;
				
				VersionedContentId newVersionedContentId = new VersionedContentId(this.contentPolicy.getContentId(), contentInfo.getLatestCommittedVersion());
				// A symbolic id is never replaced with a concrete version, but the link and menu
				// are still refreshed.
				if(!newVersionedContentId.isSymbolicId()) {
					// If the version is not symbolic, then there must have been a newer version committed
					// Fetch the newer version this instant 
					this.contentPolicy = cmServer.getPolicy(newVersionedContentId);
				}
				// Else - never change the symbolic version for this content list entry
				
				updateContentLinkAndMenu(oc);
			}
		}
		} catch (CMException cme) {
			handleError(cme, oc);
		}
		
		// UPDATE LOCK STATUS
		LockInfo contentLock = this.contentPolicy != null ? this.contentPolicy.getContent().getLockInfo() : null;
		if (this.contentLockInfo != null) {
			this.contentLockInfo.setLockInfo(contentLock);
		}
		
		// UPDATE CONTENT ACTIONS
		try {
			updateContentActions(oc, cmServer);
		} catch (CMException cme) {
			handleError(cme, oc);
		}

		// UPDATE ENTRY ACTIONS
		try {
			updateEntryActions(cmServer);
		} catch (CMException cme) {
			handleError(cme, oc);
		}

		// UPDATE CONTENT CLIPS
		try {
			// Clips are rebuilt only when one of their consumers is shown and the version changed;
			// otherwise the values from initSelf stay.
			if(entryContainer.showCopyButton() || entryContainer.showCheckbox()) {
				if(newerContentVersionAvailable) {
					updateContentClips(oc);
				}
			}
		} catch (CMException cme) {
			handleError(cme, oc);
		}
	}

	private PolicyCMServer getCMServer(OrchidContext oc) {
		PolicyCMServer cmServer = DorvaviaApplication.getApplication(oc).getCMServer();
		return cmServer;
	}

	@Override
	public void localRender(OrchidContext oc) throws OrchidException,
			java.io.IOException {
		Device d = oc.getDevice();
		
		// The missing layout is also used when the content vanished in preRender, because that
		// clears this flag.
		if(!this.showContentInfo) {
			// CONTENT NOT AVAILABLE
			renderMissing(oc, d);
			return;
		}
        
		// CONTENT AVAILABLE
		// ----------------- 

		// -- Start entry --
		d.println("<table class='entry' id='" + getCompoundId() + "' >");
		
		// -- Index --
		d.print("<tr><td class='index'");
		d.println(">");
		// Displayed numbers are one-based: index 0 prints "1.".
		d.println((this.index + 1) + ".");
		d.print("</td><td class='info'></td>");

		if (this.showContentInfo) {
			// -- Content (icon,link,popupmenu) --
			d.println("<td class='content'>");
			this.contentIcon.render(oc);
			// The lock widget is drawn only when a lock is present and it reports locked.
			if (this.contentLockInfo.getLockInfo() != null && this.contentLockInfo.isLocked()) {
				this.contentLockInfo.render(oc);
			}
            d.print("&nbsp;");
            this.contentLink.render(oc);
            d.println("</td>");

	    	// -- Content tools
	    	renderContentTools(d, oc);
		}

		if (this.showContentInfo &&
			(entryContainer.showMoveButtons() || entryContainer.showActionButtons() || entryContainer.showCheckbox())) {
			
			// -- Common Tools --
			renderCommonTools(d, oc);
		}
		
        // -- End entry --
        d.println("</tr></table>");
	}
	
	/**
	 * Even a missing entry renders its remove button so the broken reference can be taken out of
	 * the list.
	 */
	protected void renderMissing(OrchidContext oc, Device d) throws IOException, OrchidException {
        d.println("<div class=\'customContainer customEntry\'>");
        d.println("<div class=\'listEntryHeader clearfix\'>");
        d.println("<div class='listEntryContentInfo'>");
        d.println((this.index + 1) + ".");
        d.print("<i>");
        d.printLocalized("cm.label.Missing");
        d.print("</i>");
        d.println("</div>");
        d.println("<div class='tools'>");
        this.removeButton.render(oc);
        d.println("</div>");
        d.println("</div>");
        d.println("</div>");
	}
	
	protected void renderContentTools(Device d, OrchidContext oc) throws OrchidException, IOException {
   		d.println("<td class='tools'>");
   		
    	// contentPopup is assumed non-null; it is only called when showContentInfo is true, which
    	// implies initSelf created it.
    	this.contentPopup.render(oc);
    	
    	for (int i = 0; i < this.contentToolButtons.size(); i++) {
    		((OWidget) this.contentToolButtons.get(i)).render(oc);
    	}
    	// The copy button is skipped if it was discarded or the content is gone, even when the
    	// container enables copying.
    	if(entryContainer.showCopyButton() && this.copyContentButton != null && this.contentPolicy != null) {
    		this.copyContentButton.render(oc);
    	}
        
    	if (addLanguageButton != null) {
    		if (showAddLanguageButton) {
    			addLanguageButton.render(oc);
    		}
    	}
    		
    	d.println("</td>");
	}
				
	protected void renderCommonTools(Device d, OrchidContext oc) throws OrchidException, IOException {
		d.print("<td ");
		
		d.println(" class='common'>");
		// One divider always precedes the common tools; a second one separates the move buttons
		// from the remove button only when both groups are shown.
		d.println("<img class='divider' src='images/v_line.png'/>");
        if (entryContainer.showMoveButtons()) {
            this.moveTopButton.render(oc);
            this.moveUpButton.render(oc);
            this.moveDownButton.render(oc);
            this.moveBottomButton.render(oc);
        }
		
        if (entryContainer.showActionButtons()) {
        	if(entryContainer.showMoveButtons()) {
        		d.println("<img class='divider' src='images/v_line.png'/>");
        	}
            renderRemoveButton(oc);
        }
		if(entryContainer.showCheckbox() && this.checkbox != null) {
			this.checkbox.render(oc);
		}
		
        d.println("</td>");
	}
	
	protected void renderRemoveButton(OrchidContext oc) throws OrchidException, IOException  {
		int mode;
		// The mode comes from the container's content session when the container is itself a
		// policy widget, otherwise from this widget's session.
		if (entryContainer instanceof PolicyWidget) {
			mode = ((PolicyWidget) entryContainer).getContentSession().getMode();
		} else {
			mode = this.getContentSession().getMode();
		}
		
		// A read-only list renders no remove button at all, in either mode.
		if (entryContainer.getContentList().isReadOnly()) {
			return;
		}
		
		// mode 1 is the view mode
		if (mode == 1) {
			if (entryContainer.showActionButtonsInViewMode()) {
				this.removeButton.render(oc);
			}
		} else {
			this.jsRemoveButton.render(oc);
		}
	}

	/**
	 * Turns a popup menu selection into a CMEvent whose source is the enclosing entry widget and
	 * queues it as a flow event with the stored event data.
	 */
	protected class PopupMenuListener implements WidgetEventListener {
		EventData eventData;
		
		public PopupMenuListener(EventData eventData) {
			super();
			this.eventData = eventData;
		}
		
	    public void processEvent(OrchidContext oc, OrchidEvent oe)
		throws OrchidException {
			CMEvent event = new CMEvent(ODefaultContentListEntryPolicyWidget.this);
			event.setData(eventData);
			oc.addFlowEvent(event);
	    }
	}
	
	public void updateSelf(OrchidContext oc) throws OrchidException
    {
        // The superclass update runs first; the tool buttons, clips, link and entry actions are
        // then rebuilt from the possibly changed policy.
        super.updateSelf(oc);

        try {
            PolicyCMServer cmServer = getCMServer(oc);
            updateContentActions(oc, cmServer);
            updateContentClips(oc);

            if (this.contentPolicy != null) {
            	updateContentLinkAndMenu(oc);
            }

            updateEntryActions(cmServer);
        } catch (CMException e) {
            // Unlike preRender, which reports CMExceptions through handleError, this wraps them
            // and propagates them as an OrchidException.
            throw new OrchidException(e);
        }
    }
	
	public String getJSWidgetClassName() throws OrchidException {
		return "ODefaultContentListEntryPolicyWidget";
	}

	
	public String getFriendlyName() throws OrchidException {
		return null;
	}

	
	public String[] getJSScriptDependencies() {
		return null;
	}

	/**
	 * The init script is generated from this widget's class name and init parameters.
	 */
	public String getInitScript() throws OrchidException
    {
        return JSWidgetUtil.genInitScript( this);
    }

	public String[] getInitParams() throws OrchidException
    {
        // The only parameter is the compound id, which matches the id attribute of the table
        // written in localRender.
        return new String[] {
            JSWidgetUtil.toJSString(this.getCompoundId())};
    }
}

/*
 * Renders one entry of a content list as an HTML table and handles entries whose policy is
 * reference metadata pointing at other content. In that case the metadata item takes the first row
 * and the referred content the second; a plain entry gets a single content row. initSelf resolves
 * the metadata policy (rmdPolicy) and the content policy, then creates the icons, lock info,
 * links, popups, copy buttons and checkbox as child widgets. preRender moves the metadata to its
 * latest committed version, rebuilds its action buttons and refreshes the entry actions.
 * localRender then writes the table, and the render methods dereference widgets that only initSelf
 * creates, so initSelf must run before preRender and preRender before localRender. The flags
 * showRMDInfo and showContentInfo are set by the update methods, cleared in preRender when the
 * metadata is gone, and decide which rows are written.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentInfo;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.impl.state.Capabilities;
import com.dorvavia.cm.app.orchid.event.ActionButtons;
import com.dorvavia.cm.app.orchid.event.Actions;
import com.dorvavia.cm.app.orchid.widget.ContentListEntryButtons;
import com.dorvavia.cm.app.orchid.widget.OContentIcon;
import com.dorvavia.cm.app.orchid.widget.OContentIdLink;
import com.dorvavia.cm.app.orchid.widget.OContentListEntryStatisticsData;
import com.dorvavia.cm.app.orchid.widget.OLockInfo;
import com.dorvavia.cm.app.orchid.widget.OPopupMenu;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.app.util.UIUtil;
import com.dorvavia.cm.app.util.impl.GuiLocalizationUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ReferenceMetaData;
import com.dorvavia.cm.i18n.LocalizationUtil;
import com.dorvavia.cm.i18n.LocalizationVariant;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.ReferenceMetaDataPolicy;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEventListener;
import com.dorvavia.orchid.js.JSButton;
import com.dorvavia.orchid.js.JSClipEncoder;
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
import java.util.List;
import java.util.logging.Level;

@PublicApi
public class OStandardContentListEntryPolicyWidget extends
        ODefaultContentListEntryPolicyWidget {
    /**
     * Copy button for the metadata item, created only when the container shows copy buttons and
     * the entry is metadata; updateRMDClips sets its onClick, and updateRMDActions reuses that
     * onClick as a popup menu item.
     */
    protected JSButton copyRMDButton;

    protected OContentIcon rmdIcon;

    protected OLockInfo rmdLockInfo;

    protected OContentIdLink rmdLink;

    /**
     * Tool buttons built for the metadata item by updateRMDActions; on every preRender they are
     * discarded as children and rebuilt, and renderRMDTools renders them in list order.
     */
    protected ArrayList rmdToolButtons = new ArrayList();

    protected OPopupMenu rmdPopup;

    protected OSubmitImage insertRefMetadataButton;

    /**
     * Versioned id of the metadata as resolved in initSelf; updateRMDActions uses only its
     * unversioned part.
     */
    protected VersionedContentId rmdId;

    /**
     * Null when the entry policy is not reference metadata, and set to null again in preRender
     * once the metadata no longer exists.
     */
    protected Policy rmdPolicy;

    /**
     * Read in initSelf from the content policy's "showStatistics" parameter, defaulting to false.
     */
    protected boolean showStatistics = false;

    protected OContentListEntryStatisticsData statistics;

    /**
     * Set true only when updateRMDLinkAndMenu completes, and cleared in preRender when the
     * metadata has been removed; it decides whether the first table row is written.
     */
    protected boolean showRMDInfo = false;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        // One server instance is used for all lookups, permission checks and icon initialisation
        // below.
        PolicyCMServer cmServer = getCMServer(oc);

        ContentListEntryButtons buttons = entryContainer
                .getContentListEntryButtons(this);

        addLanguageButton = buttons.getAddLanguageInstanceButton(oc);
        addAndInitChild(oc, addLanguageButton);

        removeButton = buttons.getRemoveButton(oc);
        addAndInitChild(oc, removeButton);
        
        // The remove button is hidden when the list is read-only or when the caller lacks write
        // permission; either condition alone is enough.
        if (entryContainer.getContentList().isReadOnly()) {
            removeButton.setRenderEnabled(false);
        }
        
        if (!canWrite(cmServer, entryContainer.getPolicy().getContentId())) {
        	removeButton.setRenderEnabled(false);
        }

        jsRemoveButton = buttons.getJsRemoveButton(oc);
        jsRemoveButton.setFieldWidget(this);
        addAndInitChild(oc, jsRemoveButton);

        // The checkbox exists only when the container asks for it, so later code checks it for
        // null.
        if (entryContainer.showCheckbox()) {
            checkbox = new OCheckbox();
            addAndInitChild(oc, checkbox);
        }

        // The four move buttons are created together or not at all; renderCommonTools renders all
        // four whenever showMoveButtons is true.
        if (entryContainer.showMoveButtons()) {
            moveUpButton = buttons.getMoveUpButton(oc);
            moveDownButton = buttons.getMoveDownButton(oc);

            moveTopButton = buttons.getMoveTopButton(oc);
            moveBottomButton = buttons.getMoveBottomButton(oc);

            addAndInitChild(oc, moveUpButton);
            addAndInitChild(oc, moveTopButton);
            addAndInitChild(oc, moveDownButton);
            addAndInitChild(oc, moveBottomButton);
        }

        // An entry counts as metadata when its policy is a ReferenceMetaDataPolicy or its content
        // is ReferenceMetaData; then the displayed content is the referred one, otherwise the
        // entry policy itself is the content.
        if (this.getPolicy() != null) {
            if (this.getPolicy() instanceof ReferenceMetaDataPolicy
                    || this.getPolicy().getContent() instanceof ReferenceMetaData) {
                rmdPolicy = this.getPolicy();
                rmdId = rmdPolicy.getContentId();

                ContentId theContentId = null;

                try {
                    if (rmdPolicy instanceof ReferenceMetaDataPolicy) {
                        theContentId = ((ReferenceMetaDataPolicy) rmdPolicy)
                                .getReferredContentId();
                    } else if (rmdPolicy.getContent() instanceof ReferenceMetaData) {
                        theContentId = ((ReferenceMetaData) rmdPolicy
                                .getContent()).getReferredContentId();
                    }

                    // If the referred id is null or the content no longer exists, contentPolicy
                    // stays null and only the metadata row can be shown.
                    if (theContentId != null) {
                        if (PolicyCMServerVersionUtil.contentExists(cmServer,
                                theContentId)) {
                            contentPolicy = PolicyCMServerVersionUtil
                                    .getPolicy(cmServer, theContentId);
                            contentId = contentPolicy.getContentId();
                        }
                    }
                } catch (CMException cme) {
                    // After an error the content policy may remain unset, which later steps treat
                    // as an entry without content.
                    handleError(cme, oc);
                }
            } else {
                contentPolicy = this.getPolicy();
                contentId = contentPolicy.getContentId();
            }
        }

        // Widgets for the metadata row; the icon is initialised with the policy before it is added
        // as a child.
        if (rmdPolicy != null) {
            rmdLockInfo = new OLockInfo();
            addAndInitChild(oc, rmdLockInfo);

            rmdIcon = new OContentIcon();
            rmdIcon.initContent(rmdPolicy, cmServer);
            
            addAndInitChild(oc, rmdIcon);

            rmdLink = new OContentIdLink();
            addAndInitChild(oc, rmdLink);

            rmdPopup = new OPopupMenu();
            addAndInitChild(oc, rmdPopup);

            try {
                updateRMDLinkAndMenu(oc);
            } catch (CMException cme) {
                handleError(cme, oc);
            }
        }

        // Widgets for the content row; showContentInfo only becomes true if
        // updateContentLinkAndMenu does not throw.
        if (contentPolicy != null) {
            contentLockInfo = new OLockInfo();
            addAndInitChild(oc, contentLockInfo);

            contentIcon = new OContentIcon();
            contentIcon.initContent(contentPolicy, cmServer);
            addAndInitChild(oc, contentIcon);

            contentLink = new OContentIdLink();
            addAndInitChild(oc, contentLink);

            contentPopup = new OPopupMenu();
            addAndInitChild(oc, contentPopup);

            try {
                updateContentLinkAndMenu(oc);

                // since content exists at this point the rest now can be shown
                showContentInfo = true;
            } catch (CMException cme) {
                handleError(cme, oc);
            }

            // The parameter is read from the content policy, not from the metadata or the
            // container.
            showStatistics = PolicyUtil.getParameterAsBoolean("showStatistics",
                    false, contentPolicy);

            // The statistics widget needs the content id, server and list set after it is added;
            // localRender renders it only when showStatistics and showContentInfo both hold.
            if (showStatistics) {
                statistics = new OContentListEntryStatisticsData();
                addAndInitChild(oc, statistics);
                statistics.setContentId(contentId);
                statistics.setPolicyCMServer(cmServer);
                statistics.setContentList(entryContainer.getContentList());
            }
        }

        // Offering to insert reference metadata only makes sense for a plain content entry that is
        // not already wrapped in metadata.
        if (rmdPolicy == null && contentPolicy != null) {
            insertRefMetadataButton = buttons.getInsertRefMetadataButton(oc);

            addAndInitChild(oc, insertRefMetadataButton);
        }

        if (entryContainer.showCopyButton()) {
            if (rmdPolicy != null) {
                copyRMDButton = JSWidgetUtil.createCopyButton(oc,
                        "cm.label.CopyContentReference");

                this.addAndInitChild(oc, copyRMDButton);

                // Add the class for enabling/disabling the copy button after move.
                String stylesheetClass = copyRMDButton.getStylesheetClass();
                // Example: a null class becomes "enabledAfterMove", "btn" becomes "btn
                // enabledAfterMove", and a class already containing the substring is left as it
                // is.
                if (stylesheetClass == null) {
                    stylesheetClass = "enabledAfterMove";
                } else if (stylesheetClass.indexOf("enabledAfterMove") == -1) {
                    stylesheetClass = stylesheetClass + " enabledAfterMove";
                }

                copyRMDButton.setStylesheetClass(stylesheetClass);

                try {
                    // This sets the button's onClick, which updateRMDActions later reads back
                    // during preRender, so it has to run here in initSelf.
                    updateRMDClips(oc);
                } catch (CMException cme) {
                    handleError(cme, oc);
                }
            }

            if (contentPolicy != null) {
                copyContentButton = JSWidgetUtil.createCopyButton(oc,
                        "cm.label.CopyContentReference");

                this.addAndInitChild(oc, copyContentButton);

                // Add the class for enabling/disabling the copy button after move.
                String stylesheetClass = copyContentButton.getStylesheetClass();
                // Same class merge as for the metadata copy button above.
                if (stylesheetClass == null) {
                    stylesheetClass = "enabledAfterMove";
                } else if (stylesheetClass.indexOf("enabledAfterMove") == -1) {
                    stylesheetClass = stylesheetClass + " enabledAfterMove";
                }

                copyContentButton.setStylesheetClass(stylesheetClass);
                try {
                    updateContentClips(oc);
                } catch (CMException cme) {
                    handleError(cme, oc);
                }
            }
        }
    }
    
    /**
     * Checks WRITE permission on the content id of the container's policy for the server's caller,
     * using that id rather than the parameter; any CMException counts as no permission.
     */
    private boolean canWrite(PolicyCMServer server, VersionedContentId contentId) {
    	VersionedContentId contentid = entryContainer.getPolicy().getContentId();

    	try {
            return server.checkPermission(contentid,
                    PermissionFactory.create("WRITE", contentid), false);
        } catch (CMException  e) {
            return false;
        }  
    }

    /**
     * The link title combines the inserted and modified labels with the metadata's creation and
     * committed dates; showRMDInfo is reached only if nothing above throws.
     */
    protected void updateRMDLinkAndMenu(OrchidContext oc) throws CMException {
        updateLink(rmdPolicy, rmdLink, oc);
        rmdLink.setTitle(getDateString("cm.label.Inserted",
                "cm.label.Modified", getCreationDate(rmdPolicy),
                getCommittedDate(rmdPolicy),oc
                ));

        if (entryContainer.showPopupMenu()) {
            String name = rmdPolicy.getContent().getName();

            // A metadata item without a name gets the localized generic label as its popup title.
            if (name == null) {
                name = LocaleUtil.format(
                        "cm.major.ReferenceMetadata", oc
                                .getMessageBundle());
            }

            rmdPopup.setMenuTitle(name);
        }

        showRMDInfo = true;
    }

    /**
     * Encodes the metadata's resource data into a clip and embeds it in a JavaScript copy call;
     * the checkbox also takes this clip, so a metadata entry's checkbox carries the metadata, not
     * the referred content.
     */
    protected void updateRMDClips(OrchidContext oc) throws CMException {

        if (rmdPolicy != null) {
            String clip = JSClipEncoder.getDefaultEncoder().encodeClip(
                    UIUtil.getResourceData(oc, rmdPolicy));

            if (copyRMDButton != null) {
                copyRMDButton.setOnClick("JSClipboard.copyEncodedClip(\""
                        + clip + "\")");
            }

            if (checkbox != null) {
                checkbox.setInitialValue(clip);
            }
        }
    }

    /**
     * Does the same for the content policy, but writes the checkbox value only for plain entries
     * so that it does not overwrite the metadata clip.
     */
    @Override
    protected void updateContentClips(OrchidContext oc) throws CMException {
        if (contentPolicy != null) {
            String clip = JSClipEncoder.getDefaultEncoder().encodeClip(
                    UIUtil.getResourceData(oc, contentPolicy));

            if (copyContentButton != null) {
                copyContentButton.setOnClick("JSClipboard.copyEncodedClip(\""
                        + clip + "\")");
            }

            if (rmdPolicy == null && checkbox != null) {
                checkbox.setInitialValue(clip);
            }
        }
    }

    /**
     * Enables or disables the remove and insert-metadata buttons from the lock on the container's
     * policy content, then decides whether the add-language button is shown.
     */
    @Override
    protected void updateEntryActions(PolicyCMServer cmServer)
            throws CMException {
        if (removeButton != null || insertRefMetadataButton != null) {
            LockInfo lockInfo = entryContainer.getPolicy().getContent()
                    .getLockInfo();

            // Locked means a lock with a locker that has not expired and is held by someone other
            // than the current caller; a lock held by the caller leaves both buttons enabled.
            boolean locked = lockInfo != null && lockInfo.getLocker() != null
                    && !lockInfo.hasExpired()
                    && !lockInfo.isLockedBy(cmServer.getCurrentCaller());

            if (removeButton != null) {
                removeButton.setEnabled(!locked);
            }
            if (insertRefMetadataButton != null) {
                insertRefMetadataButton.setEnabled(!locked);
            }
        }

        if (addLanguageButton != null) {
            Content mainContent = getPolicy().getContent();
            LocalizationVariant currentLanguageVariant = GuiLocalizationUtil
                    .getCurrentUserLanguageAsVariant(cmServer);

            try {
                // Shown only if the policy is editable, is the main content, the user has a
                // language variant, and no localized instance for that variant exists yet.
                showAddLanguageButton = Capabilities.isEditable(getPolicy())
                        && LocalizationUtil.isMainContent(mainContent)
                        && currentLanguageVariant != null
                        && !LocalizationUtil.hasLocalizedInstance(mainContent,
                                currentLanguageVariant);
            } catch (ContentOperationFailedException cofe) {
                // On this failure showAddLanguageButton keeps its previous value and only a
                // warning is logged.
                logger.log(Level.WARNING,
                        "Content operation failed, content might have been removed.");
            }

            if (showAddLanguageButton) {
                OrchidContext oc = WidgetUtil.getOrchidContext();

                // The label fills its placeholder with the variant name of the user's current
                // language.
                String addLangText = LocaleUtil.format(
                        "cm.label.localization.language.addLanguageX",
                        new String[] { currentLanguageVariant.getVariantName() },
                        oc.getLocale(), oc.getMessageBundle());

                addLanguageButton.getImage().setAltText(addLangText);
                addLanguageButton.getImage().setTitle(addLangText);
            }
        }
    }

    /**
     * Rebuilds the metadata's tool buttons and popup items in this order: switch, unlock, edit,
     * properties, then copy; each action is added only if it is valid or enabled for the current
     * user.
     */
    protected void updateRMDActions(OrchidContext oc, PolicyCMServer cmServer)
            throws OrchidException, CMException {
        if (rmdPolicy != null) {
            ContentId unversionedRMDId = rmdId.getContentId();
            UserId userId = getContentSession().getUserId();

            // Clear buttons and popup menu items
            for (int i = 0; i < rmdToolButtons.size(); i++) {
                discardChild((OWidget) rmdToolButtons.get(i));
            }
            rmdToolButtons.clear();

            if (rmdPopup != null) {
                rmdPopup.clearMenuItems();
            }

            OFrameEventImage switchButton = ActionButtons.getSwitchButton(
                    unversionedRMDId, userId, false, cmServer, oc);

            // Frame-event actions are kept only when Actions.isValid accepts their event data for
            // this user; the popup gets a matching item with the same event data.
            if (Actions.isValid(oc, switchButton.getEventData(), userId,
                    cmServer)) {
                rmdToolButtons.add(switchButton);

                addAndInitChild(oc, switchButton);
                if (rmdPopup != null) {
                    rmdPopup.addMenuItem(switchButton.getTitle(),
                            switchButton.getEventData());
                }
            }

            OSubmitImage unlockButton = ActionButtons.getUnlockButton(
                    unversionedRMDId, userId, cmServer, oc);

            // The unlock button is a submit image, so the popup gets a submit listener instead of
            // an event item, using only the first OrchidEventListener registered on it.
            if (unlockButton.isEnabled()) {
                rmdToolButtons.add(unlockButton);

                addAndInitChild(oc, unlockButton);

                List eventListeners = unlockButton
                        .getEventListeners(OrchidEventListener.class);

                if (eventListeners.size() > 0) {
                    rmdPopup
                            .addSubmitListener(
                                    unlockButton.getTitle(),
                                    (OrchidEventListener) eventListeners.get(0));
                }
            }

            OFrameEventImage editButton = ActionButtons.getEditButton(
                    unversionedRMDId, userId, false, cmServer, oc);

            if (Actions.isValid(oc, editButton.getEventData(), userId, cmServer)) {
                rmdToolButtons.add(editButton);

                addAndInitChild(oc, editButton);
                if (rmdPopup != null) {
                    rmdPopup.addMenuItem(editButton.getTitle(), editButton
                            .getEventData());
                }
            }

            OFrameEventImage propertiesButton = ActionButtons
                    .getPropertiesButton(unversionedRMDId, userId, false,
                            cmServer, oc);

            if (Actions.isValid(oc, propertiesButton.getEventData(), userId,
                    cmServer)) {
                rmdToolButtons.add(propertiesButton);

                addAndInitChild(oc, propertiesButton);
                if (rmdPopup != null) {
                    rmdPopup.addMenuItem(propertiesButton.getTitle(),
                            propertiesButton.getEventData());
                }
            }

            // The copy item reuses the copy button's onClick with double quotes turned into single
            // ones, e.g. copyEncodedClip("x") becomes copyEncodedClip('x'); it relies on initSelf
            // having created copyRMDButton.
            if (entryContainer.showCopyButton() && rmdPopup != null) {
                String copySnippet = copyRMDButton.getOnClick();
                copySnippet = copySnippet.replaceAll("\"", "'");
                rmdPopup.addMenuItem(copyRMDButton.getTooltip(), copySnippet);
            }
        }
    }

    @Override
    public void preRender(OrchidContext oc) throws OrchidException {
        // The parent's preRender runs first, before the metadata is checked and refreshed.
        super.preRender(oc);

        PolicyCMServer cmServer = getCMServer(oc);

        // Switch to the latest committed version of the reference metadata
        boolean newerRMDVersionAvailable = false;

        try {
            if (rmdPolicy != null) {
                // Deleted metadata clears both flags, so localRender falls back to renderMissing.
                if (!cmServer.contentExists(rmdPolicy.getContentId())) {
                    rmdPolicy = null;
                    // and don't show the rest either
                    showContentInfo = false;
                    showRMDInfo = false;
                }
            }

            if (rmdPolicy != null) {
                ContentInfo rmdInfo = cmServer.getContentInfo(rmdPolicy
                        .getContentId());

                // Example: an entry holding version 3 whose latest committed version is 5 loads
                // version 5, refreshes its link, title and popup title, and flags that the clips
                // must be encoded again.
                if (rmdPolicy.getContentId().getVersion() != rmdInfo
                        .getLatestCommittedVersion()) {
                    newerRMDVersionAvailable = true;
                    VersionedContentId rmdId = new VersionedContentId(rmdPolicy
                            .getContentId(), rmdInfo
                            .getLatestCommittedVersion());

                    rmdPolicy = cmServer.getPolicy(rmdId);

                    updateRMDLinkAndMenu(oc);
                }
            }
        } catch (CMException cme) {
            handleError(cme, oc);
        }

        // Lock of the possibly refreshed metadata, or null when it has gone.
        LockInfo rmdLock = (rmdPolicy != null ? rmdPolicy.getContent()
                .getLockInfo() : null);

        if (rmdLockInfo != null) {
            rmdLockInfo.setLockInfo(rmdLock);
        }

        // ----------- rmd actions
        try {
            // Metadata actions are rebuilt on every preRender so that their validity follows the
            // current lock and permission state.
            updateRMDActions(oc, cmServer);
        } catch (CMException cme) {
            handleError(cme, oc);
        }

        try {
            updateEntryActions(cmServer);
        } catch (CMException cme) {
            handleError(cme, oc);
        }

        try {
            // Clips are encoded again only after a version change, and only when a copy button or
            // checkbox would show them.
            if ((entryContainer.showCopyButton() || entryContainer
                    .showCheckbox())) {
                if (newerRMDVersionAvailable)
                    updateRMDClips(oc);
            }
        } catch (CMException cme) {
            handleError(cme, oc);
        }
    }

    /**
     * With metadata, the index and info cells span two rows: row one holds the metadata cell, its
     * tools and the common tools, and row two the content cell and its tools. A plain entry is one
     * row of content, content tools and common tools.
     */
    @Override
    public void localRender(OrchidContext oc) throws OrchidException,
            IOException {
        Device device = oc.getDevice();

        if (!showRMDInfo && !showContentInfo) {
            renderMissing(oc, device);
        } else {
            device.println("<table class='entry' id='" + getCompoundId() + "'>");

            // FIRST ROW
            // INFO COLUMN
            device.print("<tr><td class='index'");

            if (showRMDInfo) {
                device.print(" rowspan='2'");
            }

            device.println(">");

            // The index is shown 1-based, so index 0 prints "1.".
            device.println((index + 1) + ".");

            device.print("</td><td ");

            if (showRMDInfo) {
                device.print("rowspan='2' ");
            }

            device.println("class='info'>");

            device.println("</td>");
            // CONTENT NAME AND ICON
            if (showRMDInfo) {
                device.println("<td class='content'>");

                rmdIcon.render(oc);

                // The lock icon appears only when lock info exists and reports a lock.
                if (rmdLockInfo.getLockInfo() != null && rmdLockInfo.isLocked()) {
                    rmdLockInfo.render(oc);
                }

                device.print("&nbsp;");

                rmdLink.render(oc);

                device.println("</td>");

                // THE ENTRY TOOL BUTTONS
                renderRMDTools(device, oc);
            }

            // COMMON TOOL ICONS OF THE ENTRY (SPANNING)

            if (showRMDInfo
                    && (entryContainer.showMoveButtons()
                            || entryContainer.showActionButtons() || entryContainer
                            .showCheckbox())) {
                renderCommonTools(device, oc);
                device.println("</tr>");
            }

            // SECOND ROW
            if (showContentInfo) {
                // A new row opens only when the metadata row came first; otherwise the content
                // cells continue the single row opened above.
                if (showRMDInfo) {
                    device.println("<tr>");
                }

                device.println("<td class='content'>");

                contentIcon.render(oc);

                if (contentLockInfo.getLockInfo() != null
                        && contentLockInfo.isLocked()) {
                    contentLockInfo.render(oc);
                }

                device.print("&nbsp;");

                contentLink.render(oc);

                device.println("</td>");

                renderContentTools(device, oc);
            }

            // In the single-row layout the common tools come after the content tools.
            if (!showRMDInfo
                    && showContentInfo
                    && (entryContainer.showMoveButtons()
                            || entryContainer.showActionButtons() || entryContainer
                            .showCheckbox())) {
                renderCommonTools(device, oc);
            }

            // Statistics go in an extra row: two empty cells, the statistics cell, then two empty
            // cells.
            if (showStatistics && showContentInfo) {
                device.println("</tr>");
                device.println("<tr>");
                device.println("<td colspan='2'></td>");
                device.println("<td>");

                statistics.render(oc);

                device.println("</td><td colspan='2'></td>");
            }

            device.println("</tr></table>");
        }
    }

    /**
     * The cell holds the popup, then the tool buttons in list order, then the copy button when
     * copy buttons are shown.
     */
    protected void renderRMDTools(Device device, OrchidContext oc)
            throws OrchidException, IOException {
        device.println("<td class='tools'>");

        rmdPopup.render(oc);

        for (int i = 0; i < rmdToolButtons.size(); i++) {
            ((OWidget) rmdToolButtons.get(i)).render(oc);
        }

        if (entryContainer.showCopyButton()) {
            copyRMDButton.render(oc);
        }

        device.println("</td>");
    }

    @Override
    protected void renderCommonTools(Device device, OrchidContext oc)
            throws OrchidException, IOException {
        device.print("<td ");

        // With a metadata row, this cell spans both rows so the common tools sit beside both the
        // metadata and the content.
        if (showRMDInfo) {
            device.print("rowspan='2'");
        }

        device.println(" class='common'>");

        // A leading divider, then one between the move and action buttons when both are shown, and
        // one after the insert-metadata button when it exists.
        device.println("<img class='divider' src='images/v_line.png'/>");

        if (entryContainer.showMoveButtons()) {
            moveTopButton.render(oc);
            moveUpButton.render(oc);
            moveDownButton.render(oc);
            moveBottomButton.render(oc);
        }

        if (entryContainer.showActionButtons()) {
            if (entryContainer.showMoveButtons()) {
                device.println("<img class='divider' src='images/v_line.png'/>");
            }

            if (insertRefMetadataButton != null) {
                insertRefMetadataButton.render(oc);
                device
                        .println("<img class='divider' src='images/v_line.png'/>");
            }

            renderRemoveButton(oc);
        }

        if (entryContainer.showCheckbox() && checkbox != null) {
            checkbox.render(oc);
        }

        device.println("</td>");
    }

    /**
     * The CM server comes from the application bound to the given context.
     */
    private PolicyCMServer getCMServer(OrchidContext oc) {
        PolicyCMServer cmServer = DorvaviaApplication.getApplication(oc)
                .getCMServer();
        return cmServer;
    }

}

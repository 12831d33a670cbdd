/*
 * Builds an editor panel that shows how one content item relates to its "language" localization:
 * either the main content with its existing and missing language instances, or one localized
 * instance with its main content and sibling instances. Callers set the content id and server and
 * mark an update as needed; updateSelf then rebuilds the child widgets and records which case
 * applies. localRender prints HTML tables from that state. The add-language button's listener
 * reads the variant chosen in the missing-languages select, which updateSelf filled, and creates
 * that localized instance.
 */
package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.orchid.event.CMEvent;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.orchid.model.impl.CMModel;
import com.dorvavia.cm.app.orchid.widget.impl.DefaultListItemFactory;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.i18n.LocalizationEngine;
import com.dorvavia.cm.i18n.LocalizationType;
import com.dorvavia.cm.i18n.LocalizationUtil;
import com.dorvavia.cm.i18n.LocalizationVariant;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.util.MessageUtil;
import com.dorvavia.orchid.widget.OImage;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OSubmitImage;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shows information about content localization. This can be
 * a main content or one of the language variants.
 */
public class OLocalizationInfo extends OWidgetBase {
    private static String CLASS = OLocalizationInfo.class.getName();

    private Logger logger = Logger.getLogger(CLASS);

    /**
     * Gates updateSelf. It is reset to false only at the end of a rebuild that threw nothing, so a
     * failed rebuild is retried on the next update.
     */
    private boolean updateNeeded = false;

    private ContentId contentId;
    private PolicyCMServer cmServer;
    private CMModel cmModel;
    /**
     * Set together with isLocalizationContent on each rebuild that finds a main instance id. The
     * two flags choose which table localRender prints, and if both are true both tables are
     * printed.
     */
    private boolean isMainContent;
    private boolean isLocalizationContent;
    private OWidget mainViewer;
    private LocalizationVariant localizationVariant;

    private OImage mainIcon;
    private OImage localizationVariantIcon;
    private OSubmitImage addLanguageButton;
    private OSelect missingLanguagesSelect;
    /**
     * Maps each LocalizationVariant that has an existing instance to its viewer widget. It is a
     * HashMap, so the rows in localRender come out in no defined order.
     */
    private Map localizationVariantViewers;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        // Used only by DefaultListItemFactory when a policy has no "orchid_LOCALIZATIONENTRY"
        // viewer.
        cmModel = new CMModel();
        cmModel.init(oc);

        localizationVariantViewers = new HashMap();
        missingLanguagesSelect = new OSelect();
        addAndInitChild(oc, missingLanguagesSelect);
        // The click handler sets a page-level flag to false and returns false, which cancels the
        // browser's default handling of the click.
        missingLanguagesSelect.setOnClick(
        		"document.clickedInPopup=false; return false;");
    }

    public void setContentId(ContentId contentId) {
        this.contentId = contentId;
    }

    public void setUpdateNeeded(boolean updateNeeded) {
        this.updateNeeded  = updateNeeded;
    }

    public void setCMServer(PolicyCMServer cmServer) {
        this.cmServer = cmServer;
    }

    @Override
    public void updateSelf(OrchidContext oc) throws OrchidException {
        try {
            // Returning early leaves the children and flags from the previous rebuild in place, so
            // the last rendered state is shown again.
            if (!updateNeeded || cmServer == null || contentId == null) {
                return;
            }

            // Remove old child items
            for (Iterator widgetIter = localizationVariantViewers.values().iterator(); widgetIter.hasNext();) {
                   OWidget widget = (OWidget) widgetIter.next();
                   discardChild(widget);
            }
            localizationVariantViewers.clear();
            missingLanguagesSelect.clearOptions();

            ContentRead content = cmServer.getContent(contentId);
            // When the content has no main instance id, the block below is skipped and nothing new
            // is added, yet updateNeeded still becomes false.
            ContentId mainContentId = LocalizationEngine.getMainInstanceId(content);
            if (mainContentId != null) {
                ContentRead mainContent = cmServer.getContent(mainContentId);

                // Only the "language" localization type is examined; its variants fill both the
                // viewer list and the missing-languages select.
                LocalizationType localizationType =
                    LocalizationEngine.getLocalizationType("language");

                isMainContent = LocalizationUtil.isMainContent(content);
                isLocalizationContent = LocalizationUtil.isLocalizedInstance(content, localizationType, cmServer);


                if (isMainContent) {
                    mainIcon = LocalizationWidgets.getMainIcon(oc, content);
                    addAndInitChild(oc, mainIcon);
                    // The button is built only for main content, and its listener is bound to the
                    // main content's id.
                    configureAddLanguageButton(oc, mainContent.getContentId());
                }

                if (isLocalizationContent) {
                    Policy mainPolicy = cmServer.getPolicy(mainContent.getContentId());
                    // A null result means the main policy has no viewer of this name, so a default
                    // list item is used instead.
                    mainViewer = (OWidget) PolicyWidgetUtil.getViewer("orchid_LOCALIZATIONENTRY", mainPolicy, null);
                    if (mainViewer==null) {
                    	// Fall back to a default list item
                    	mainViewer = new DefaultListItemFactory(cmModel).createItem(oc, mainContent.getContentId());
                    }
                    addAndInitChild(oc, mainViewer);

                    localizationVariant =
                        LocalizationUtil.getLocalizationVariantFromInstance(
                            content, cmServer);
                    localizationVariantIcon = LocalizationWidgets.getVariantIcon(oc, cmServer, content);
                    addAndInitChild(oc, localizationVariantIcon);
                }

                // The loop runs once over every variant of the language type and places each one
                // in exactly one of two groups: a viewer in localizationVariantViewers, or an
                // option in the missing-languages select.
                if (isMainContent || isLocalizationContent) {
                    Iterator iter = LocalizationUtil.findLocalizationVariants(localizationType, cmServer);
                    while (iter.hasNext()) {
                        LocalizationVariant variant = (LocalizationVariant) iter.next();
                        // For a localized instance, its own variant is skipped, so the list holds
                        // only the other instances.
                        if (isLocalizationContent &&
                            variant.getVariantId().equals(localizationVariant.getVariantId()))
                        {
                            continue;
                        }

                        // A null id means the main content records no instance for this variant,
                        // so the variant goes to the missing-languages list.
                        ContentId id = LocalizationEngine.getLocalizedInstanceId(mainContent, variant);

                        // If the recorded version of the instance does not exist, the latest
                        // version of the same content is tried. For example, an id whose recorded
                        // version was removed still resolves if a newer version exists.
                        if (id!=null && !cmServer.contentExists(id)) {
                        	// Try latest version.
                        	id = id.getLatestVersionId();
                        }

                        // The second existence check applies to the id that may have been
                        // replaced, so a variant counts as present only if some version of its
                        // instance exists.
                        if (id!=null && cmServer.contentExists(id)) {
                            Policy localizationPolicy = cmServer.getPolicy(id);
            		        OWidget variantViewer = (OWidget) PolicyWidgetUtil.getViewer("orchid_LOCALIZATIONENTRY", localizationPolicy, null);
            		        if (variantViewer == null) {
            		        	// Fall back to a default list item
                		        variantViewer = new DefaultListItemFactory(cmModel).createItem(oc, id);
            		        }
                            addAndInitChild(oc, variantViewer);
                            localizationVariantViewers.put(variant, variantViewer);
                        } else {
                            // The option shows the variant name, uses the variant id as its value
                            // and carries the variant object, which the add-language listener
                            // reads back with getSelectedObjectValue.
                            missingLanguagesSelect.addOption(
                                variant.getVariantName(),
                                variant.getVariantId(),
                                variant);
                        }
                    }
                }
            }

            updateNeeded = false;
        } catch (Exception ex) {
            // Any exception is logged and swallowed, so rendering continues with whatever state
            // was built before the failure.
            logger.logp(Level.WARNING, CLASS, "processEvent",
                        "Exception when initializing", ex);
        }
    }

    @Override
    public void localRender(OrchidContext oc)
        throws IOException, OrchidException
    {
        Device device = oc.getDevice();
        Iterator iter;

        // The localized-instance table has a heading with the variant icon, then a row for the
        // main content viewer, then one row per other existing instance.
        if (isLocalizationContent) {
            device.print("<table classname='content'>");

            device.print("<tr><th >");
            device.printLocalized("cm.label.localization.localizedContent");
            device.print("<br />");
            device.printLocalized("cm.label.localization.showingLanguageVariant");

            device.print("</th>");
            if (localizationVariantIcon != null) {
                device.print("<th>");
                localizationVariantIcon.render(oc);
                device.print("</th>");
            }
            device.print("</tr>");

            device.print("<tr class='even'><td>");
            device.printLocalized("cm.label.localization.main");
            device.print("</td><td></td></tr>");

            device.print("<tr><td colspan='2'>");
            // mainViewer is only assigned in the localized-instance branch, so its null check
            // covers a rebuild that failed before the viewer was created.
            if (mainViewer != null) {
            	device.println("<table class='entry'><tr><td class='content'>");
                mainViewer.render(oc);
            	device.println("</td></tr></table>");
            }
            device.print("</td></tr>");

            device.print("<tr class='even'><td>");
            device.printLocalized("cm.label.localization.type-language.otherInstances");
            device.print("</td><td></td></tr>");

            iter = localizationVariantViewers.keySet().iterator();
            while (iter.hasNext()) {
                LocalizationVariant variant = (LocalizationVariant) iter.next();
                OWidget viewer = (OWidget) localizationVariantViewers.get(variant);
                device.print("<tr><td colspan='2'>");
                if (viewer != null) {
                	device.println("<table class='entry'><tr><td class='content'>");
                    viewer.render(oc);
                	device.println("</td></tr></table>");
                }
                device.print("</td></tr>");
            }

            device.print("</table>");
        }
        // The main-content table lists the existing instances, then either the missing-languages
        // select with the add button or a label saying translation is complete.
        if (isMainContent) {
            device.print("<table classname='content'>");
            device.print("<tr><th>");
            device.printLocalized("cm.label.localization.localizedContent");
            device.print("<br />");
            device.printLocalized("cm.label.localization.showingMain");
            device.print("</th>");
            if (mainIcon!=null) {
                device.print("<th>");
            	mainIcon.render(oc);
                device.print("</th>");
            }
            device.print("</tr>");

            device.print("<tr>");

            device.print("</tr><tr class='even'><td>");
            device.printLocalized("cm.label.localization.type-language.existingInstances");
            device.print("</td><td></td></tr>");

            iter = localizationVariantViewers.keySet().iterator();
            while (iter.hasNext()) {
                LocalizationVariant variant = (LocalizationVariant) iter.next();
                OWidget viewer = (OWidget) localizationVariantViewers.get(variant);
                device.print("<tr><td colspan='2'>");
                if (viewer != null) {
                	device.println("<table class='entry'><tr><td class='content'>");
                    viewer.render(oc);
                	device.println("</td></tr></table>");
                }
                device.print("</td></tr>");

            }

            // The select has options only for variants with no existing instance. When it is
            // empty, every language variant already has an instance.
            if (missingLanguagesSelect.getNumberOfOptions() > 0) {
                device.print("</tr><tr class='even'><td>");
                device.printLocalized("cm.label.localization.type-language.missingInstances");
                device.print("</td><td></td></tr>");

                device.print("<tr><td>");
                missingLanguagesSelect.render(oc);
                device.print("</td><td>");
                addLanguageButton.render(oc);
                device.print("</td></tr>");
                device.print("</table>");
            } else {
                    device.print("</tr><tr class='even'><td>");
                    device.printLocalized("cm.label.localization.type-language.translationComplete");
                    device.print("</td><td></td></tr>");
                    device.print("</table>");
            }
        }
    }

    /**
     * Creates the add new language button.
     */
    private void configureAddLanguageButton(
        OrchidContext oc,
        VersionedContentId mainContentId)
        throws OrchidException
    {
        String altText = LocaleUtil.format("addLanguage", oc.getMessageBundle());
        String imageSrc = oc.getPathHandler().getImageDirPath() + "/icons/addLanguage.png";
        WidgetEventListener eventListener = null;

        // This local server, taken from the application, shadows the field set by setCMServer; it
        // is used for the permission check.
        PolicyCMServer cmServer =
            DorvaviaApplication.getApplication(oc).getCMServer();
        try {
            // The listener is created only if the check grants WRITE on the main content;
            // otherwise the button is rendered disabled below.
            if (cmServer.checkPermission(
                mainContentId,
                PermissionFactory.create("WRITE", mainContentId),
                true))
            {
                eventListener =
                    new AddLanguageInstanceEventListener(
                        mainContentId);
            }
        } catch (CMException cme) {
            // A permission-check failure aborts building the button, and the exception reaches
            // updateSelf, which logs it.
            throw new OrchidException("Couldn't initialise button for adding language", cme);
        }

        // A rebuild calls this again, so the previous button is discarded first; otherwise buttons
        // would pile up as children.
        if (addLanguageButton != null) {
            discardChild(addLanguageButton);
            addLanguageButton = null;
        }

        OImage image = new OImage();
        image.setAltText(altText);
        image.setSrc(imageSrc);

        addLanguageButton = new OSubmitImage();
        addAndInitChild(oc, addLanguageButton);
        addLanguageButton.setImage(oc, image);
        addLanguageButton.setTitle(altText);

        if (eventListener != null) {
            addLanguageButton.addSubmitListener(eventListener);
        } else {
            addLanguageButton.setEnabled(false);
        }
    }

    /**
     * Event listener for add language button.
     */
    public class AddLanguageInstanceEventListener
        implements WidgetEventListener
    {
        /**
         * The listener is bound to the main content's id, so it acts on that id even if the widget
         * is later rebuilt for other content.
         */
        private VersionedContentId mainContentId;

        public AddLanguageInstanceEventListener(VersionedContentId mainContentId) {
            this.mainContentId = mainContentId;
        }

        @Override
        public void processEvent(OrchidContext oc, OrchidEvent oe)
                throws OrchidException {
            try {
                PolicyCMServer cmServer =
                    DorvaviaApplication.getApplication(oc).getCMServer();

                // A new version of the main content is opened and later committed together with
                // the new instance, main first. Without a selected variant, or when creating the
                // instance or committing main fails, it is aborted instead.
                Content mainContent = (Content) cmServer.createContentVersion(mainContentId);
                // The variant is the one chosen in the select when the form was submitted; it is
                // null if nothing was selected.
                LocalizationVariant selectedVariant =
                    (LocalizationVariant) missingLanguagesSelect.getSelectedObjectValue();
                if (selectedVariant!=null) {
	                Content instance;
	                try {
	                    instance =
	                        (Content) LocalizationUtil.createLocalizedInstance(
	                            mainContent,
	                            selectedVariant,
	                            cmServer);
	                    mainContent.commit();
	                } catch (CMException cme) {
	                    // The new main version is aborted before the exception is rethrown, so it
	                    // is not left open; the outer catch wraps the exception in an
	                    // OrchidException.
	                    cmServer.abortContent((Policy) mainContent);
	                    throw cme;
	                }
	                instance.commit();
	
	                // The flow event carries "edit" data with the new instance's id, sent from
	                // this widget as the event source.
	                CMEvent event = new CMEvent(OLocalizationInfo.this);
	                EventData ed = EventDataUtil.createContentEventData("edit",instance.getContentId());
	                event.setData(ed);
	
	                oc.addFlowEvent(event);
	                // The message names the added language, for example "French" when that variant
	                // was chosen.
	                String messageString = LocaleUtil.format(
	                		"cm.msg.localization.AddedLanguageX",
	                		new String[] {
	                			selectedVariant.getVariantName()
	                		},
	                		oc.getLocale(), oc.getMessageBundle());
	                MessageUtil.addInfoMessage(oc, messageString);
                } else {
                    cmServer.abortContent((Policy) mainContent);
                }
            } catch (CMException cme) {
                throw new OrchidException("Couldn't create instance for language variant", cme);
            }
        }
    }
}

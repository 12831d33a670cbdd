/*
 * Lists the localized instances of the policy's content for one localization type and lets the
 * user create new ones or disconnect existing ones. initSelf fills a select with every variant of
 * that type, then updateLocalizationInstances adds one child widget per existing instance and
 * removes that variant's option, so the select offers only variants without an instance. The
 * create button calls createInstanceAndAddWidget, which commits a new instance and does the same
 * bookkeeping. The nested instance widget's delete button disconnects its instance and calls
 * removeInstanceWidget, which restores the option. The items map, keyed by variant id, is the
 * shared state that localRender walks to draw the rows.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.impl.state.CapabilityNames;
import com.dorvavia.cm.app.orchid.model.impl.CMModel;
import com.dorvavia.cm.app.orchid.render.impl.ContentInfoRendererHelper;
import com.dorvavia.cm.app.orchid.widget.OContentIcon;
import com.dorvavia.cm.app.orchid.widget.OLockInfo;
import com.dorvavia.cm.app.orchid.widget.impl.OContentInfoIcon;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.util.impl.ActionInfoBuilder;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.app.util.impl.LocalizationInfoBuilder;
import com.dorvavia.cm.app.util.impl.ResourceInfoBuilder;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.i18n.LocalizationEngine;
import com.dorvavia.cm.i18n.LocalizationType;
import com.dorvavia.cm.i18n.LocalizationUtil;
import com.dorvavia.cm.i18n.LocalizationVariant;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.js.JSButton;
import com.dorvavia.orchid.js.JSClipEncoder;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.orchid.widget.OImage;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OSubmitImage;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OLocalizationCreatorMapPolicyWidget extends
        OComplexFieldPolicyWidget implements Viewer, Editor {
    /**
     * Used both as the logger name and as the source class passed to logp.
     */
    private static String CLASS = OLocalizationCreatorMapPolicyWidget.class
            .getName();
    private static Logger logger = Logger.getLogger(CLASS);

    private PolicyCMServer cmServer;
    private CMModel cmModel;

    /**
     * Read from the policy parameter "localizationType", defaulting to "language"; it picks which
     * variants are offered and which instances are listed.
     */
    private String localizationTypeString;
    
    private OSubmitButton createButton;
    private OSelect variantSelect;
    /**
     * Variant id mapped to the child widget that shows that variant's instance; every add and
     * remove of a row goes through this map so rendering and the select stay in step.
     */
    private Map items;
    private LocalizationType localizationType;

    /**
     * The order matters: the select must exist before variants are loaded into it, cmServer must
     * be set before variants are looked up, and the select must be filled before
     * updateLocalizationInstances removes options from it. Any exception is logged and not
     * rethrown, so initialization can stop partway.
     */
    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        try {
            cmModel = new CMModel();
            cmModel.init(oc);
            
            localizationTypeString = PolicyUtil.getParameter("localizationType",
                    "language", getPolicy());
            items = new HashMap();

            variantSelect = new OSelect();
            addAndInitChild(oc, variantSelect);

            createButton = new OSubmitButton();
            createButton.setLabel(LocaleUtil.format(
                    "cm.label.CreateVariant",
                    oc.getMessageBundle()));
            addAndInitChild(oc, createButton);
            
            cmServer = getContentSession().getPolicyCMServer();
            
            localizationType = LocalizationEngine.getLocalizationType(localizationTypeString);
            // Every variant of the type becomes an option, with the variant name as label, the
            // variant id as value and the variant itself as the object value read back on submit.
            Iterator variantIter = LocalizationUtil.findLocalizationVariants(localizationType, cmServer);
            while (variantIter.hasNext()) {
                LocalizationVariant variant = (LocalizationVariant) variantIter.next();
                variantSelect.addOption(variant.getVariantName(), variant.getVariantId(), variant);
            }
            
            // On submit the selected option's object value is cast to LocalizationVariant and an
            // instance is created for it; any failure is only logged.
            createButton.addSubmitListener(new WidgetEventListener() {
                public void processEvent(OrchidContext orchidContext,
                        OrchidEvent e) {
                    try {
                        LocalizationVariant localizationVariant = (LocalizationVariant) variantSelect.getSelectedObjectValue();
                        createInstanceAndAddWidget(orchidContext, localizationVariant);
                    } catch (Exception ex) {
                        logger.logp(Level.WARNING, CLASS,
                                "processEvent",
                                "Exception when creating new localizationvariant instance",
                                ex);
                    }
                }
                       
            });
            updateLocalizationInstances(oc);
        } catch (Exception ex) {
            logger.logp(Level.WARNING, CLASS, "processEvent",
                    "Exception when initializing", ex);
        }
    }

    /**
     * Rebuilds the items map from the main content's current instance map, adding and initializing
     * one child per instance and dropping that variant from the select.
     */
    public void updateLocalizationInstances(OrchidContext oc) throws OrchidException, CMException {
        items.clear();
        Map contentIdMap = getVariantInstanceMap();
        Iterator iter = contentIdMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            ContentId id = (ContentId)contentIdMap.get(key);
            // Resolves the stored id to an existing version or the latest one; a null result skips
            // the entry, so that variant gets no row and stays selectable.
            id =  PolicyCMServerVersionUtil.getExistingContentIdOrLatestId(cmServer, id);
            if (id != null) {
                ContentRead content = cmServer.getContent(id);
                LocalizationVariant variant = LocalizationUtil.getLocalizationVariantFromInstance(content, cmServer);
                
                Policy idPolicy = cmServer.getPolicy(id);
                OWidget item = createVariantInstanceWidget(idPolicy, variant);
                        
                addAndInitChild(oc, item);
                items.put(key, item);
                variantSelect.removeOptionByValue(key);
            }
        }
    }

    /**
     * Only main content has localized instances to list; for any other content an empty immutable
     * map is returned, so no rows are built from it.
     */
    private Map getVariantInstanceMap() throws CMException {
        if (LocalizationUtil.isMainContent(getPolicy().getContent())) {
            return LocalizationEngine.getLocalizedInstanceIds(getPolicy().getContent(), localizationType);
        }
        else {
            return Collections.EMPTY_MAP;
        }
    }
    
    /**
     * The instance map is fetched again here, so a variant that already has an instance is not
     * created a second time. The new instance is committed before its widget is built, so the row
     * shows committed content. Failures are logged with the variant id.
     */
    public void createInstanceAndAddWidget(OrchidContext oc, LocalizationVariant variant) {
        try {
            String key = variant.getVariantId();
            Content mainContent = getPolicy().getContent();
            Map contentIdMap = getVariantInstanceMap();
            if (!contentIdMap.keySet().contains(key)) {
                Policy variantPolicy = LocalizationUtil.createLocalizedInstance(mainContent, variant, cmServer);
                cmServer.commitContent(variantPolicy);
                OWidget item = createVariantInstanceWidget(variantPolicy, variant);
                
                addAndInitChild(oc, item);
                items.put(key, item);
                variantSelect.removeOptionByValue(key);
           }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "createAndAdd", "Exception creating localization variant " + variant.getVariantId(), e);
        }
        
    }

    /**
     * Returns null for a null policy or when setup throws. The widget is not initialized here;
     * callers pass it to addAndInitChild, and setPolicy and setContentSession must come before
     * that.
     */
    public OWidget createVariantInstanceWidget(Policy idPolicy,
            LocalizationVariant variant) {
        try {
            if (idPolicy == null) {
                return null;
            }
            
            OLocalizationVariantInstancePolicyWidget widget = new OLocalizationVariantInstancePolicyWidget();
            widget.setPolicy(idPolicy);
            widget.setContentSession(getContentSession());
            
            return widget;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not create item for "
                    + idPolicy.getContentId(), e);
            
            return null;
        }
    }
    
    /**
     * The option is re-added only when a widget was actually removed, so a second call for the
     * same key does not duplicate the option.
     */
    public void removeInstanceWidget(String key, LocalizationVariant variant) {
        OWidget item = (OWidget) items.remove(key);
        if (item != null) {
            discardChild(item);
            variantSelect.addOption(variant.getVariantName(), variant.getVariantId(), variant);
        }
        
    }


    /**
     * With no options left, as when every variant already has an instance, both controls are
     * disabled whatever the mode; otherwise they follow the edit mode.
     */
    public void updateSelf(OrchidContext oc) throws OrchidException {
        if (variantSelect.getNumberOfOptions() < 1) {
            createButton.setEnabled(false);
            variantSelect.setEnabled(false);
        }
        else {
            // mode 2 is the edit mode of the content session
            boolean editMode = getContentSession().getMode() == 2;
            createButton.setEnabled(editMode);
            variantSelect.setEnabled(editMode);
        }
    }
   
    /**
     * Draws the select and button, then a container div carrying the compound id holding one row
     * per item, or the localized empty-list message when there are none.
     */
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();
        
        variantSelect.render(oc);
        createButton.render(oc);
        
        device.println("<div id='" + getCompoundId() + "' class='map'>");

        Set keySet = items.keySet();
        Iterator iter = keySet.iterator();
        if (!iter.hasNext()) {
            device.printLocalized("cm.msg.ListEmpty");
        } else {
            String rowClass;
            // i counts rendered rows from 1, so the first row is odd and the second even; it only
            // advances for non-null items, so with entries A, null and C, A is odd and C is even.
            int i = 1;
            while (iter.hasNext()) {
                if (i % 2 == 0)
                    rowClass = "even";
                else
                    rowClass = "odd";
                Object key = iter.next();
                OWidget item = (OWidget) items.get(key);
                if (item != null) {
                    device.println("<div class='" + rowClass + "' >");
                    item.render(oc);
                    device.println("</div>");
                    i++;
                }
            }
        }
        device.println("</div>");
    }
    
    /**
     * Draws one localized instance as a row with its viewer and, in edit mode, a delete button. As
     * an inner class it uses the outer cmServer, logger and removeInstanceWidget.
     */
    public class OLocalizationVariantInstancePolicyWidget extends
    OAbstractPolicyWidget implements Viewer, Editor {
        private OContentIcon icon;
        private OWidget itemWidget;

        private OSubmitImage deleteButton;

        public OLocalizationVariantInstancePolicyWidget() {
        }

        public void initSelf(OrchidContext oc) {
            try {
                Policy policy = getPolicy();

                icon = new OContentIcon();
                Content content = policy.getContent();
                icon.initContent(content, cmServer);
                addAndInitChild(oc, icon);

                // Looks up a configured viewer for the instance; when none is found a default
                // widget is built from the instance's content id.
                itemWidget = (OWidget) PolicyWidgetUtil.getViewer(
                        "orchid_LOCALIZATIONENTRY", policy, null);

                if (itemWidget == null) {
                    itemWidget = new ODefaultVariantInstanceWidget();
                    ((ODefaultVariantInstanceWidget) itemWidget)
                            .setContentId(policy.getContentId().getContentId());
                }

                addAndInitChild(oc, itemWidget);

                // The delete button is created only in mode 2; in any other mode it stays null,
                // and updateSelf and localRender skip it.
                if (getContentSession().getMode() == 2) {
                    deleteButton = new OSubmitImage();
                    addAndInitChild(oc, deleteButton);
                    deleteButton
                            .addSubmitListener(new WidgetEventListener() {
                                // The variant is read from the instance before a new version is
                                // created. That version is disconnected from the main content and
                                // committed, and only then is the row removed and the variant
                                // offered again.
                                public void processEvent(OrchidContext oc,
                                        OrchidEvent e) throws OrchidException {
                                    try
                                    {
                                        Content mainContent = OLocalizationCreatorMapPolicyWidget.this.getPolicy().getContent();
                                        Content localizedInstance = getPolicy().getContent();
                                        LocalizationVariant variant = LocalizationUtil.getLocalizationVariantFromInstance(localizedInstance, cmServer);
                                        localizedInstance = (Content) cmServer.createContentVersion(localizedInstance.getContentId());
                                        LocalizationEngine.disconnectLocalizedInstance(mainContent, localizedInstance, variant);
                                        
                                        cmServer.commitContent((Policy) localizedInstance);
                                        removeInstanceWidget(variant.getVariantId(), variant);
                                    } catch (Exception ex) {
                                        logger.logp(Level.WARNING, CLASS,
                                                "processEvent",
                                                "Exception when testing",
                                                ex);
                                    }
                                   
                                }
                     
                            });

                    // The image path is the context's image directory followed by
                    // "/icons/delete.png".
                    OImage deleteImage = new OImage();
                    String imageSrc = oc.getPathHandler()
                            .getImageDirPath()
                            + "/icons/delete.png";
                    deleteImage.setSrc(imageSrc);
                    deleteButton.setImage(oc, deleteImage);
                }
            } catch (Exception e) {
                // A failure here is only logged, so itemWidget may be left unset.
                logger.log(Level.WARNING, "Could  not initialize", e);
            }
        }

        /**
         * The delete button is enabled only when the current caller has the EDITABLE capability on
         * this instance; this is checked again on every update.
         */
        public void updateSelf(OrchidContext oc) {
            Policy policy = getPolicy();

            if (deleteButton != null) {
                deleteButton
                        .setEnabled(CapabilityNames.hasCapability(
                                CapabilityNames.EDITABLE,
                                policy.getContentId(),
                                policy,
                                cmServer,
                                cmServer.getCurrentCaller()
                                        .getUserId(),
                                cmServer.getCurrentCaller(),
                                null));
            }
        }

        /**
         * A one-row table with the viewer in the content cell and the delete button, when present,
         * in the tools cell.
         */
        public void localRender(OrchidContext oc) throws OrchidException,
                IOException {
            Device device = oc.getDevice();

            device.println("<table class='entry'>");

            device.println("<tr><td class='l10n-content' >");
            
            itemWidget.render(oc);
            
            device.println("</td><td class='tools'>");
            
            if (deleteButton != null) {
                deleteButton.render(oc);
            }
            
            device.println("</td></tr></table>");
        }
    }
    
    /**
     * The fallback row for instances without a configured viewer. It shows a checkbox, an info
     * icon, lock info and a copy button, plus a popup menu and label built from the ContentInfo
     * that its own CMModel loads for contentId.
     */
    private class ODefaultVariantInstanceWidget extends OWidgetBase {

        private ContentId contentId;

        private ContentInfoRendererHelper cdHelper = new ContentInfoRendererHelper();

        // model
        private ContentInfo contentInfo;

        // components
        private OCheckbox checkbox = new OCheckbox();
        private OLockInfo lockInfo = new OLockInfo();
        private OContentInfoIcon contentIcon = new OContentInfoIcon();

        private JSButton copyButton;

        /**
         * Replaced by a freshly initialized model in initSelf, so the builders are attached to
         * that instance.
         */
        private CMModel cmModel = new CMModel();

        private boolean showMenu = true;

        private boolean showLabel = true;

        public ODefaultVariantInstanceWidget() {
        }

        /**
         * The children are added in a fixed order, and the model gets action, resource and
         * localization builders so that getContentInfo supplies actions, resource data and
         * localization details.
         */
        public void initSelf(OrchidContext oc) throws OrchidException {
                        
            addAndInitChild(oc, checkbox);
            addAndInitChild(oc, contentIcon);
            addAndInitChild(oc, lockInfo);
            
            lockInfo.setStylesheetClass("right");
       
            copyButton = JSWidgetUtil.createCopyButton(oc,
                    "cm.label.CopyContentReference");
            addAndInitChild(oc, copyButton);

            cmModel = new CMModel();
            cmModel.init(oc);

            cmModel.addContentInfoBuilder(new ActionInfoBuilder());
            cmModel.addContentInfoBuilder(new ResourceInfoBuilder());
            // The localization builder always uses "language", whatever type the outer widget was
            // configured with.
            cmModel.addContentInfoBuilder(new LocalizationInfoBuilder("language"));
        }

        public void setContentId(ContentId contentId) {
            this.contentId = contentId;
        }

        public ContentId getContentId() {
            return contentId;
        }

        public OLockInfo getLockInfo() {
            return lockInfo;
        }

        /**
         * ContentInfo is fetched again on every update; when it is null the children keep whatever
         * they showed before. The resource data is encoded once, and the same string drives both
         * the copy button's click handler and the checkbox's initial value.
         */
        public void updateSelf(OrchidContext oc) {
            contentInfo = cmModel.getContentInfo(contentId);

            if (contentInfo != null) {
                contentIcon.setContentInfo(contentInfo);
            }

            if (contentInfo != null) {
                lockInfo.setLockInfo(contentInfo.getLockInfo());
            }

            if (contentInfo != null) {
                Map resourceData = contentInfo.getResourceData();

                if (resourceData != null) {
                    String encodedClip = JSClipEncoder.getDefaultEncoder()
                            .encodeClip(resourceData);

                    copyButton
                            .setOnClick("JSClipboard.copyEncodedClip(\""
                                    + encodedClip + "\")");

                    checkbox.setInitialValue(encodedClip);
                }
            }
        }

        public void localRender(OrchidContext oc) throws IOException,
                OrchidException {
            Device device = oc.getDevice();

            device.print("<div>");

            if (copyButton != null) {
                device.println("<div class='right'>");
                copyButton.render(oc);
                device.println("</div>");
            }

            if (lockInfo != null) {
                lockInfo.render(oc);
            }

            contentIcon.render(oc);

            // showMenu and showLabel are both true, so the menu and the label are always
            // requested; contentInfo may still be null here if no info was found.
            cdHelper.renderPopupMenuAndLabel(oc, contentInfo, showMenu,
                    showLabel);

            device.println("</div>");
        }
    }
    
}

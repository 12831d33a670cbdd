/*
 * Builds image buttons for content actions, each labelled from the message bundle and given an
 * icon from the image directory. View, edit, properties and switch buttons get their event data
 * from Actions and pass through getImageButton, which enables a button only if Actions.isValid
 * allows it. The unlock button attaches a listener that force-unlocks the content on submit. The
 * preview buttons either run a script on click or attach a PreviewEventListener, and are disabled
 * when the content's policy is not previewable in the requested mode.
 */
package com.dorvavia.cm.app.orchid.event;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.state.ActionNames;
import com.dorvavia.cm.app.impl.state.Capabilities;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.orchid.widget.impl.PreviewEventListener;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.app.util.impl.JSActionUtil;
import com.dorvavia.cm.app.util.impl.PreviewUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.util.impl.ExceptionUtil;
import com.dorvavia.orchid.widget.OFrameEventImage;
import com.dorvavia.orchid.widget.OImage;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OSubmitImage;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserId;
import com.dorvavia.util.LocaleUtil;

import java.util.Collections;
import java.util.Map;

/**
 * Holds only static factory methods and one private listener class, so it keeps no state between
 * calls.
 */
@PublicApi
public class ActionButtons {
    /**
     * Returns a view button that checks if the view action is valid.
     */
    public static OFrameEventImage getViewButton(ContentId contentId,
            UserId userId, boolean checkActionValidity,
            PolicyCMServer cmServer, OrchidContext oc) throws OrchidException {
    	// Actions builds this as a "view" event for the given content id.
    	EventData viewData = Actions.getViewEventData(contentId);
    	
    	// The localized text serves as both the image alt text and the button title.
    	String altText = LocaleUtil.format(
			ActionNames.getBundleKey("view"), oc.getMessageBundle());
    	
		String imageSrc =
			oc.getPathHandler().getImageDirPath() + "/icons/view.png";
		
    	// This overload checks locks as well.
    	OFrameEventImage viewButton =
    	    getImageButton(altText, imageSrc, viewData, userId,
    	    		       checkActionValidity,
    	                   cmServer, oc);
    	
    	return viewButton;
    }
    
    /**
     * Returns an edit button that checks if the edit action is valid.
     */
    public static OFrameEventImage getEditButton(ContentId contentId,
            UserId userId, boolean checkActionValidity,
            PolicyCMServer cmServer, OrchidContext oc) throws OrchidException {
        // Defaults checkLocks to true, so a locked content gets a disabled edit button.
        return getEditButton(contentId, userId, checkActionValidity, true,
            cmServer, oc);
    }
    
    /**
     * Returns an edit button.
     * 
     * @param checkActionValidity
     *            if true, the validity of the edit action is used to determine
     *            whether or not the action should be available.
     * @param checkLocks
     *            If true, it depends on whether or not the content is locked.
     */
    public static OFrameEventImage getEditButton(ContentId contentId,
            UserId userId, boolean checkActionValidity,
            boolean checkLocks,
            PolicyCMServer cmServer, OrchidContext oc) throws OrchidException {
    	EventData editData = Actions.getEditEventData(contentId);
    	
    	String altText = LocaleUtil.format(
			ActionNames.getBundleKey("edit"), oc.getMessageBundle());
    	
		String imageSrc =
			oc.getPathHandler().getImageDirPath() + "/icons/edit.png";

    	// With checkLocks false, Actions.isValidIgnoreOpenSessions skips its LockUtil test for the
    	// "edit" action, and the flag is also passed on to the capability check.
    	OFrameEventImage editButton =
    	    getImageButton(altText, imageSrc, editData, userId,
    	    	           checkActionValidity,
    	    		       checkLocks,
    	                   cmServer, oc);
    	
    	return editButton;
    }
    
    /**
     * Returns a properties button that checks if the properties action is valid.
     */
    public static OFrameEventImage getPropertiesButton(ContentId contentId,
            UserId userId, boolean checkActionValidity,
            PolicyCMServer cmServer, OrchidContext oc) throws OrchidException {
    	// Unlike view and edit, this event data is built without the extra boolean argument.
    	EventData propertiesData = Actions.getPropertiesEventData(contentId);
    	
    	String altText = LocaleUtil.format(
			ActionNames.getBundleKey("properties"), oc.getMessageBundle());
    	
		String imageSrc =
			oc.getPathHandler().getImageDirPath() + "/icons/properties.png";
		
    	OFrameEventImage propertiesButton =
    	    getImageButton(altText, imageSrc, propertiesData, userId,
    	    		       checkActionValidity,
                           cmServer, oc);
    	
    	return propertiesButton;
    }
    
    /**
     * The action's validity is decided once, when the button is built, not when it is pressed.
     */
    public static OSubmitImage getUnlockButton(ContentId contentId,
            UserId userId, PolicyCMServer cmServer, OrchidContext oc)
            throws OrchidException {
    	String altText = LocaleUtil.format(
			ActionNames.getBundleKey("unlock"), oc.getMessageBundle());
    	
		String imageSrc =
			oc.getPathHandler().getImageDirPath() + "/icons/lock_delete.png";
		
		OImage image = new OImage();
		image.setAltText(altText);
		image.setSrc(imageSrc);

		OSubmitImage unlockButton = new OSubmitImage();
		unlockButton.setImage(oc, image);
		unlockButton.setTitle(altText);
		
        // Actions.isValid treats "unlock" like edit: it returns false while the content is open in
        // the UI context, then runs the capability check with locks checked.
        EventData unlockData =
            EventDataUtil.createContentEventData("unlock", contentId);
        
        if (Actions.isValid(oc, unlockData, userId, cmServer)) {
            unlockButton.addSubmitListener(
                new UnlockContentListener(contentId, cmServer));
        } else {
            // A disabled button gets no listener, so pressing it cannot trigger the unlock.
            unlockButton.setEnabled(false);
        }

		return unlockButton;
    }

    /**
     * Keeps the content id and server captured at build time, so the unlock targets that content
     * even if the frame later shows another one.
     */
    private static class UnlockContentListener implements WidgetEventListener {
        ContentId contentId;

        PolicyCMServer cmServer;

        UnlockContentListener(ContentId contentId,
                PolicyCMServer cmServer) {
            this.contentId = contentId;
            this.cmServer = cmServer;
        }

        public void processEvent(OrchidContext oc, OrchidEvent oe)
                throws OrchidException {
            try {
                // The cast to Content is what gives access to forcedUnlock.
                Content content = (Content) cmServer.getContent(contentId);
                content.forcedUnlock();
            } catch (CMException cme) {
                // A failure is reported to the user with the content id in the localized message
                // and is not rethrown, so event processing goes on.
                ExceptionUtil.reportError(cme,
                    LocaleUtil.format("cm.msg.ErrorWhileUnlockingContent",
                        new Object[] { contentId }, oc.getLocale(),
                        oc.getMessageBundle()), oc);
            }
        }
    }
    
    public static OSubmitImage getPreviewButton(ContentId contentId, UserId userId, PolicyCMServer cmServer, OrchidContext oc) throws OrchidException {
        // Passes no context ids and a null preview mode.
        return getNoRefreshPreviewButton(null, contentId, userId, cmServer, oc, null);
    }

    /**
     * The userId argument is not used.
     */
    public static OSubmitImage getNoRefreshPreviewButton(ContentId[] contextContentId, ContentId contentId, UserId userId, PolicyCMServer cmServer, OrchidContext oc, String mode) throws OrchidException {

        String altText = LocaleUtil.format(ActionNames.getBundleKey("preview"), oc.getMessageBundle());

        String imageSrc = oc.getPathHandler().getImageDirPath() + "/icons/preview.png";

        OSubmitImage previewButton = new OSubmitImage();
        OImage image = new OImage();
        image.setAltText(altText);

        image.setSrc(imageSrc);

        previewButton.setImage(oc, image);
        previewButton.setTitle(altText);

        // Without a content id the button is returned disabled before any server call.
        if (contentId == null) {
            previewButton.setEnabled(false);
            return previewButton;
        }

        try {
            // The id is resolved to an existing version or the latest one, and a null result
            // disables the button.
            ContentId latestContentId = PolicyCMServerVersionUtil.getExistingContentIdOrLatestId(cmServer, contentId);
            if (latestContentId == null) {
                previewButton.setEnabled(false);
            } else {
                // Previewability is checked against the policy of the resolved id, but the script
                // below is built for the original contentId.
                if (Capabilities.isPreviewableInMode(cmServer.getPolicy(latestContentId), mode, contextContentId)) {
                    // The mode is wrapped only when given, so a null mode stays null.
                    String jsPreviewFunction = JSActionUtil.getJSPreviewFunction(oc, contextContentId, contentId, (mode == null) ? null : new PreviewUtil.PreviewMode(mode), "\"");
                    // A null script function means no preview can be opened, so the button is
                    // disabled.
                    if (jsPreviewFunction == null) {
                        previewButton.setEnabled(false);
                    } else {
                        // No submit listener is added, so clicking only runs the script.
                        previewButton.setOnClick(JSActionUtil.call(jsPreviewFunction));
                    }
                } else {
                    previewButton.setEnabled(false);
                }
            }

            return previewButton;
        } catch (CMException e) {
            // Here a CMException is wrapped and thrown, whereas the listener-based preview button
            // disables itself instead.
            throw new OrchidException("Error getting preview button.", e);
        }
    }
    
    public static OSubmitImage getPreviewButton(ContentId contentId,
            PolicyCMServer cmServer, OrchidContext oc, OJavaScript previewScript, ContentSession contentSession) throws OrchidException {
        // Defaults the preview mode to null.
        return getPreviewButton(contentId, cmServer, oc, previewScript, contentSession, null);
    }

    public static OSubmitImage getPreviewButton(ContentId contentId,
            PolicyCMServer cmServer, OrchidContext oc, OJavaScript previewScript, ContentSession contentSession, String previewMode) throws OrchidException {
        // Defaults to an empty query parameter map.
        return getPreviewButton(contentId, cmServer, oc, previewScript, contentSession, previewMode, Collections.emptyMap());
    }

    public static OSubmitImage getPreviewButton(ContentId contentId,
            PolicyCMServer cmServer, OrchidContext oc, OJavaScript previewScript, ContentSession contentSession, String previewMode, Map<String, String> queryParams) throws OrchidException {

        String altText = LocaleUtil.format(ActionNames.getBundleKey("preview"), oc.getMessageBundle());

        String imageSrc = oc.getPathHandler().getImageDirPath() + "/icons/preview.png";

        // The session must be a ContentSessionImpl, otherwise the cast throws ClassCastException.
        // The listener is attached before the previewability check, so a disabled button still
        // carries it.
        PreviewEventListener previewEventListener =
                new PreviewEventListener(contentId, (ContentSessionImpl) contentSession, previewScript, previewMode != null ? new PreviewUtil.PreviewMode(previewMode) : null);
        previewEventListener.setQueryParams(queryParams);

        OSubmitImage previewButton = new OSubmitImage();
        previewButton.addSubmitListener(previewEventListener);

        OImage image = new OImage();

        image.setSrc(imageSrc);
        image.setStylesheetClass("icon");
        image.setAltText(altText);
        previewButton.setImage(oc, image);
        previewButton.setTitle(altText);

        try {
            // Unlike the no-refresh variant, this checks the given id's policy directly, with no
            // latest-version lookup and no context ids.
            if (!Capabilities.isPreviewableInMode(cmServer.getPolicy(contentId), previewMode)) {
                previewButton.setEnabled(false);
            }
        }
        catch (CMException e)
        {
            // A lookup failure disables the button instead of throwing.
            previewButton.setEnabled(false);
        }

        return previewButton;
    }
    
    /**
     * Returns a switch button that checks if the switch action is valid.
     */
    public static OFrameEventImage getSwitchButton(ContentId contentId,
            UserId userId, boolean checkActionValidity,
            PolicyCMServer cmServer, OrchidContext oc) throws OrchidException {
    	// Actions.isValid allows "switch" only while the content is opened, the reverse of view,
    	// edit, properties and unlock.
    	EventData switchData = Actions.getSwitchEventData(contentId);
    	
    	String altText = LocaleUtil.format(
			ActionNames.getBundleKey("switch"), oc.getMessageBundle());
    	
		String imageSrc =
			oc.getPathHandler().getImageDirPath() + "/icons/switch.png";
		
    	OFrameEventImage switchButton =
    	    getImageButton(altText, imageSrc, switchData, userId,
    	    		       checkActionValidity,
    	                   cmServer, oc);
    	
    	return switchButton;
    }

    /**
     * Get a button which uses data to initialize the frame when the button is
     * pushed. If the event data is null, the button will be disabled.
     * 
     * @param eventData
     *            The data used to make the button active. If null, the button
     *            will be disabled.
     * 
     * @return the disabled button if the event data is null. If the event data
     *         is different. this button is returned if checkActionValidity is
     *         false.
     */
    public static OFrameEventImage getImageButton(String altText, String imageSrc,
            EventData eventData, UserId userId,
            boolean checkActionValidity,
            PolicyCMServer cmServer, OrchidContext oc) throws OrchidException {
        // Defaults checkLocks to true.
        return getImageButton(altText, imageSrc,
    		                  eventData, userId,
    	                      checkActionValidity, true,
    	                      cmServer, oc);
    }

    /**
     * Get a button which uses data to initialize the frame when the button is
     * pushed. If the event data is null, the button will be disabled.
     * 
     * @param eventData
     *            The data used to make the button active. If null, the button
     *            will be disabled.
     * 
     * @return the disabled button if the event data is null. If the event data
     *         is different. this button is returned if checkActionValidity is
     *         false.
     * 
     * @param checkLocks
     *            We will check the locks iff this is true.
     */
    public static OFrameEventImage getImageButton(String altText, String imageSrc,
            EventData eventData, UserId userId,
            boolean checkActionValidity,
            boolean checkLocks,
            PolicyCMServer cmServer, OrchidContext oc) throws OrchidException {

        OImage image = new OImage();

        image.setAltText(altText);
        image.setSrc(imageSrc);

        OFrameEventImage imageButton = new OFrameEventImage();

        imageButton.setImage(oc, image);
        imageButton.setTitle(altText);

        // Null data disables the button. If checkActionValidity is false the data is set without
        // any check. Otherwise Actions.isValid decides between setting the data and disabling.
        if (eventData != null) {
            if (checkActionValidity) {
                // For example, an "edit" event on content already open in the frame fails here, as
                // does one on locked content when checkLocks is true.
                if (Actions.isValid(oc, checkLocks, eventData, userId, cmServer))
                    imageButton.setEventDataToInit(eventData);
                else
                    imageButton.setEnabled(false);
            } else
                imageButton.setEventDataToInit(eventData);
        } else {
            imageButton.setEnabled(false);
        }

        return imageButton;
    }
}

/*
 * Reads and writes preview settings for a UserData in two component groups. The preview-control
 * group holds the interactive flag, the external-window flag and the mode, and a time-state group
 * holds a timestamp. The getters apply defaults: interactive is false unless the value is "true",
 * external is true unless it is "false", and a missing mode falls back to the first available mode
 * label. storeOnUserData writes all four values and then commits once. The available modes are the
 * labels of the mode list resolved through the CM server.
 */
package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.cm.policy.PolicyObjectResolver;
import com.dorvavia.siteengine.dispatcher.mode.ModeListOptionsProviderImpl;
import com.dorvavia.siteengine.dispatcher.mode.ModeListProvider;
import com.dorvavia.siteengine.dispatcher.mode.ModeListProviderImpl;
import com.dorvavia.siteengine.layout.OptionsProvider;

import java.util.Date;

/**
 * This policy offers methods to read and write preview parameters
 * to component groups of a UserData object, and lists the
 * available preview modes.
 *
 * @pma.component
 * @pma.componentDescription When bound to UserData,
 * offers methods to get and to set preview related settings
 *
 */

public class PreviewControlPolicy extends PolicyImplBase
{
    public static final String TIME_STATE_GROUP =
        "dorvavia.TimeState";

    public static final String TIME_COMPONENT = "time";

    private final static String GROUP_PREVIEW_CONTROL =
        "dorvavia.previewControl";

    private final static String INTERACTIVE_MODE = "interactiveMode";

    private final static String PREVIEW_TARGET_EXTERNAL_WINDOW =
        "previewTargetExternalWindow";

    private final static String PREVIEW_MODE = "previewMode";

    public boolean isInteractiveMode(UserData userData)
        throws CMException
    {
        // The match ignores case. A missing value or any value other than "true" gives false.
        return "true".equalsIgnoreCase(userData.getComponent(
            GROUP_PREVIEW_CONTROL, INTERACTIVE_MODE));
    }

    public boolean isPreviewTargetExternal(UserData userData)
        throws CMException
    {
        // The default is inverted here: a missing value gives true, and only "false", in any case,
        // gives false.
        return ! ("false".equalsIgnoreCase(userData.getComponent(
            GROUP_PREVIEW_CONTROL, PREVIEW_TARGET_EXTERNAL_WINDOW)));
    }

    public Date getTime(UserData userData) throws CMException
    {
        String timeStr = userData.getComponent(TIME_STATE_GROUP, TIME_COMPONENT);
        Date time = null;
        // Stored as milliseconds since the epoch in decimal, so "0" gives the epoch. Non-numeric
        // text makes parseLong throw NumberFormatException.
        if (timeStr != null) time = new Date(Long.parseLong(timeStr));
        return time;
    }

    public String getPreviewMode(UserData userData) throws CMException
    {
        String selectedMode = userData.getComponent(GROUP_PREVIEW_CONTROL, PREVIEW_MODE);
        // Only null triggers the fallback. The "" that storeOnUserData writes for a null mode is
        // returned as it is. With no available modes the result stays null.
        if (selectedMode == null) {
            String[] availablePreviewModes = getAvailablePreviewModes();
            if (availablePreviewModes.length > 0) {
                selectedMode = availablePreviewModes[0];
            }
        }
        return selectedMode;
    }

    public void storeOnUserData(
        UserData userData,
        boolean interactiveMode,
        boolean previewTargetExternal,
        Date time,
        String previewMode)
        throws CMException
    {
        userData.setComponent(
            GROUP_PREVIEW_CONTROL,
            INTERACTIVE_MODE,
            "" + interactiveMode);

        userData.setComponent(
            GROUP_PREVIEW_CONTROL,
            PREVIEW_TARGET_EXTERNAL_WINDOW,
            "" + previewTargetExternal);

        // A null time is written as a null component.
        String timeStr = null;
        if (time != null) {
            timeStr = new Long(time.getTime()).toString();
        }
        userData.setComponent(TIME_STATE_GROUP, TIME_COMPONENT, timeStr);

        // A null mode is written as "", which getPreviewMode later returns without falling back.
        userData.setComponent(
            GROUP_PREVIEW_CONTROL,
            PREVIEW_MODE,
            previewMode != null ? previewMode : "");

        userData.commit();
    }

    /**
     * New providers are built on each call. getPreviewMode uses the label at index 0 of this array
     * as its default.
     */
    public String[] getAvailablePreviewModes() {
        ModeListProvider modeListProvider = new ModeListProviderImpl(new PolicyObjectResolver(
            getCMServer()));
        OptionsProvider optionsProvider = new ModeListOptionsProviderImpl(modeListProvider
            .getModeList());
        String[] options = optionsProvider.getLabels();
        return options;
    }

}

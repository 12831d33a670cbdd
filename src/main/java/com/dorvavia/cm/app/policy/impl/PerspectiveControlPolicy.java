/*
 * Reads and writes perspective settings in component groups of a UserData passed to each call, not
 * in the policy's own content. The selected perspective is a single component. The available
 * perspectives are a ComponentMap over a second group, whose keys are label keys. When that group
 * is empty on read, it is filled with three defaults and committed. storeOnUserData replaces the
 * selection and the whole map, then commits.
 */
package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.collections.ComponentMap;
import com.dorvavia.cm.policy.PolicyImplBase;

import java.util.Map;
import java.util.logging.Logger;

/**
 * This policy reads and writes perspective settings on UserData.
 *
 * @pma.component
 * @pma.componentDescription When bound to UserData,
 * offers methods to get and to set perspective settings
 *
 */

public class PerspectiveControlPolicy extends PolicyImplBase
{
    private final static String CLASS =
        PerspectiveControlPolicy.class.getName();

    private final static Logger logger = Logger.getLogger(CLASS);

    private final static String GROUP_PERSPECTIVE_CONTROL =
        "dorvavia.perspectiveControl";

    private final static String GROUP_AVAILABLE_PERSPECTIVES =
        "dorvavia.availablePerspectives";

    private final static String SELECTED_PERSPECTIVE = "selectedPerspective";

    private final static String DEFAULT_PERSPECTIVE =
        "280, *, 0:cm.label.perspective.NavWork";

    /**
     * Reads the component directly. No default is applied here; getDefaultPerspective is a
     * separate constant.
     */
    public String getSelectedPerspective(UserData userData)
        throws CMException
    {
        return userData.getComponent(
            GROUP_PERSPECTIVE_CONTROL,SELECTED_PERSPECTIVE);
    }

    public String getDefaultPerspective()
    {
        return DEFAULT_PERSPECTIVE;
    }

    public Map getAvailablePerspectives(UserData userData)
        throws CMException
    {
        // The code relies on the map writing through to the group, so the puts below change
        // userData and the commit stores them.
        Map availablePerspectives =
          new ComponentMap(userData, GROUP_AVAILABLE_PERSPECTIVES);

        // Seeding happens on the first read of an empty group, so a read call can also commit
        // userData.
        if (availablePerspectives.keySet().size() == 0)
        {
            availablePerspectives.put(
                "cm.label.perspective.NavWork",
                "320, *, 0");

            availablePerspectives.put(
                "cm.label.perspective.NavWorkPreview",
                "320, *, 400");

            availablePerspectives.put(
                "cm.label.perspective.WorkPreview",
                "0, 625, *");

            userData.commit();
        }
        return availablePerspectives;
    }

    public void storeOnUserData(
        UserData userData, String selectedPerspective,
        Map<String,String> perspectives)
        throws CMException
    {
        userData.setComponent(
            GROUP_PERSPECTIVE_CONTROL,
            SELECTED_PERSPECTIVE,
            selectedPerspective);

        Map storedPerspectives =
            new ComponentMap(userData, GROUP_AVAILABLE_PERSPECTIVES);

        // Clearing first removes perspectives that are missing from the argument. An empty
        // argument leaves the group empty, so the next getAvailablePerspectives seeds the defaults
        // again.
        storedPerspectives.clear();
        storedPerspectives.putAll(perspectives);

        // One commit stores both the selection and the map.
        userData.commit();
    }
}

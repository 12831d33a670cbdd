/*
 * Combines an OUserFinder with a list of matching users backed by a UserFinderModel. updateList
 * runs once at the end of initSelf and again on each search click; it asks the model for the user
 * ids that match the checkbox and text. When the model does not use an interval select, the users
 * go straight into the list. Otherwise an interval select lists page names, and preRender fills
 * the user list with the chosen page. getSelectedUser maps the list's value back to user info
 * through the model.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.app.orchid.model.impl.UserFinderModel;
import com.dorvavia.cm.app.util.impl.UserInfo;
import com.dorvavia.cm.util.UserFilter;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.user.server.UserId;

import java.io.IOException;
import java.util.List;

public class OUserSelector extends OWidgetBase
{
    private OUserFinder userFinder;
    private OSelect userSelect;

    private OSelect intervalSelect;

    private UserFinderModel model;

    public void initSelf(OrchidContext oc) throws OrchidException
    {
        // The model is initialized before the first updateList call at the end of initSelf, which
        // reads it.
        this.model = new UserFinderModel();

        model.init(oc);

        userFinder = new OUserFinder();

        addAndInitChild(oc, userFinder);

        OSubmitButton searchButton = userFinder.getSearchButton();

        searchButton.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent oe)
                throws OrchidException
            {
                updateList(oc);
            }
        });

        userSelect = new OSelect();

        addAndInitChild(oc, userSelect);
        userSelect.setSize(10);
        userSelect.setStylesheetClass("userSelect");

        intervalSelect = new OSelect();

        addAndInitChild(oc, intervalSelect);
        // Choosing a page runs the client-side sendForm() call.
        intervalSelect.setOnChange("sendForm();");

        updateList(oc);
    }

    protected void updateList(OrchidContext oc)
            throws OrchidException
    {
        this.model.findUserIds(userFinder.getIncludeAllUsers().isChecked(),
                userFinder.getSearchField().getText());

        if (!model.useIntervalSelect())
        {
            userSelect.clearOptions();
            // Clears any page choice left from an earlier interval-mode search.
            intervalSelect.setSelectedValue(null);

            List userInfos = model.getUsersList();

            for (int i = 0; i < userInfos.size(); i++)
            {
                UserInfo userInfo = (UserInfo) userInfos.get(i);

                // Each option shows the name with the login name and carries the principal id
                // string as its value, which getSelectedUser resolves back.
                userSelect.addOption(userInfo.getNameWithLoginName(), userInfo
                        .getUserId().getPrincipalIdString());
            }
        }
        else
        {
            intervalSelect.clearOptions();
            List pageNames = model.getPageNames();

            for (int i = 0; i < pageNames.size(); i++)
            {
                // Option values are the page indexes as strings; for example, the third page name
                // gets "2", which preRender parses back.
                intervalSelect.addOption((String) pageNames.get(i), ""
                        + i);
            }
        }
    }

    public void addUserFilter(UserFilter filter)
    {
        model.addFilter(filter);
    }

    public UserInfo getSelectedUser()
    {
        String userIdStr = userSelect.getValue();

        UserId userId = model.getUserIdFromString(userIdStr);

        return model.getUserInfo(userId);
    }

    public void preRender(OrchidContext oc)
    {
        if (model.useIntervalSelect())
        {
            userSelect.clearOptions();

            int page = 0;

            try
            {
                // A null or non-numeric value, such as when no page is chosen yet, throws
                // NumberFormatException and leaves page at 0, so the first page is listed.
                page = Integer.parseInt(intervalSelect.getValue());
            }
            catch (NumberFormatException nfe)
            {
            }

            List userInfos = model.getUsersList(page);

            for (int i = 0; i < userInfos.size(); i++)
            {
                UserInfo userInfo = (UserInfo) userInfos.get(i);

                userSelect.addOption(userInfo.getNameWithLoginName(), userInfo
                        .getUserId().getPrincipalIdString());
            }
        }

    }
    @Override
    public void localRender(OrchidContext oc)
            throws OrchidException, IOException {

        Device device = oc.getDevice();
        device.println("<fieldset class='userSelect'><h2>");
        device.printLocalized("cm.widget.UserFinder.searchUser");
        device.println("</h2>");
        userFinder.render(oc);
        device.println("<br />");

        // The page select is rendered only in interval mode.
        if (model.useIntervalSelect())
        {
            intervalSelect.render(oc);
            device.println("<br />");
        }

        userSelect.render(oc);
        device.println("</fieldset>");
    }

}

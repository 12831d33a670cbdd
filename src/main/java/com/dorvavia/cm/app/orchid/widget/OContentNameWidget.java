/*
 * Shows one selected content item as an info icon followed by its name as a link that fires the
 * content's view event, or by a text description when nothing is selected or loading failed.
 * setSelectedContentId loads the content from the CM server and passes it to setSelectedContent,
 * which fills the icon and link; setNoSelection resets both to a no-selection state. _description
 * works as the render switch: null renders the name link, any other value renders that text
 * instead. initSelf creates the children and must run before the setters.
 */
package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.orchid.event.Actions;
import com.dorvavia.cm.app.orchid.util.impl.UIContextUtil;
import com.dorvavia.cm.app.orchid.widget.impl.OContentInfoIcon;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.app.util.impl.DefaultContentInfoBuilder;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.widget.OFrameEventLink;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class OContentNameWidget extends OWidgetBase
{
    protected static final String CLASS = OContentNameWidget.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Appended to the image directory path of the path handler to build the icon URL.
     */
    public static final String NO_SELECTION_IMG =
        "/icons/no_selection.png";
    private OContentInfoIcon _contentIcon;

    private OFrameEventLink nameLink;

    private ContentId _selectedId;
    /**
     * Null means the name link is rendered; otherwise this text replaces it.
     */
    private String _description;
    private String _contentName;

    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        _contentIcon = new OContentInfoIcon();
        _contentIcon.setStylesheetClass("middle");
        addAndInitChild(oc, _contentIcon);

        nameLink = new OFrameEventLink();
        addAndInitChild(oc, nameLink);
    }

    public ContentId getSelectedContentId()
    {
        return _selectedId;
    }

    public OFrameEventLink getContentNameLink()
    {
        return nameLink;
    }


    /**
     * The id is stored before the try block so that the error message in the catch can include it.
     */
    public void setSelectedContent(ContentRead content, OrchidContext oc) {
        if (content == null) {
            setNoSelection(oc);
            return;
        }
        _selectedId = content.getContentId();

        try {
            PolicyCMServer cmServer =
                DorvaviaApplication.getApplication(oc).getCMServer();

            Policy policy = cmServer.getPolicy(content.getContentId());
            ContentInfo contentInfo = new ContentInfo();
            new DefaultContentInfoBuilder().fillContentInfo(contentInfo,
                policy,
                cmServer,
                DorvaviaApplication.getCaller(oc).getUserId(),
                UIContextUtil.getUIContext(this),
                oc);

            _contentIcon.setContentInfo(contentInfo);

            _contentName = policy.getContent().getName();
            nameLink.setLabel(_contentName);
            EventData viewData = 
                Actions.getViewEventData(content.getContentId().getContentId());
            nameLink.setEventData(viewData);

            // Cleared so that text left by an earlier failure or no-selection state no longer
            // hides the link.
            _description = null;

        } catch (CMException cme) {
            logger.logp(Level.WARNING, CLASS, "setSelectedContentId", "Exception when populating with data", cme);

            // The icon and link may keep values from an earlier selection, but only this text is
            // shown in place of the link.
            _description = _selectedId.getContentId().getContentIdString() +
                " " +
                LocaleUtil.format(
                    "cm.widget.ContentName.UnableToGetSelectedContentName",
                    oc.getMessageBundle());
        }

    }

    /**
     * A null id clears the selection; a failure to load the content sets a different message than
     * a failure while filling in its info.
     */
    public void setSelectedContentId(ContentId id, OrchidContext oc) throws CMException
    {
        PolicyCMServer cmServer =
            DorvaviaApplication.getApplication(oc).getCMServer();
        _selectedId = id;

        if (_selectedId != null) {
            try {
                ContentRead content = PolicyCMServerVersionUtil.getContent(cmServer, _selectedId);
                setSelectedContent(content, oc);

            } catch (CMException cme) {
                logger.logp(Level.WARNING, CLASS, "setSelectedContentId", "Could not get content", cme);

                _description = _selectedId.getContentId().getContentIdString()
                    + " "
                    + LocaleUtil.format(
                        "cm.widget.ContentName.CouldNotGetSelectedContent",
                        oc.getMessageBundle());
            }
        } else {
            setNoSelection(oc);
        }
    }

    /**
     * Resets the icon image, its alt text, title and content info, shows the localized
     * no-selection message and clears the selected id.
     */
    private void setNoSelection(OrchidContext oc) {
        String noSelectionIcon =
            oc.getPathHandler().getImageDirPath() + NO_SELECTION_IMG;
        _contentIcon.setIcon(noSelectionIcon);
        _contentIcon.getIconImage().setSrc(noSelectionIcon);
        _contentIcon.getIconImage().setAltText(null);
        _contentIcon.getIconImage().setTitle(null);
        _contentIcon.setContentIdString(null);
        _contentIcon.setContentInfo(null);
        
        _contentIcon.setContentIdString("");

        _description = LocaleUtil.format("cm.field.ContentSelect.NoSelection", oc.getMessageBundle());
        _selectedId = null;
    }

    public String getIconCompoundId() throws OrchidException
    {
        return _contentIcon.getIconImage().getCompoundId();
    }


    public String getContentName() {
        return _contentName;
    }

    public void localRender(OrchidContext oc)
        throws java.io.IOException, OrchidException
    {
        Device device = oc.getDevice();

        // The icon is rendered before and outside the span that carries this widget's compound id.
        _contentIcon.render(oc);

        // Both the link and the description are written inside this span, so the element with this
        // id contains either of them.
        device.print("<span id='" + getCompoundId() + "'> ");

        if (_description == null) {
            nameLink.render(oc);

            device.println("</span>");
        }
        else {
            device.println(_description + "</span>");
        }
    }
}

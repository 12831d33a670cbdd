/*
 * A link labelled with a content id that fires a view event, or a switch event if that content is
 * already opened. It is enabled only when the chosen action is valid for the calling user.
 * setContentId builds both kinds of event data up front, and preRender picks one of them on each
 * render.
 */
package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.orchid.event.Actions;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.widget.OFrameEventLink;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserId;

import java.util.Map;

/**
 * Renders nicely-formatted content id link.
 */
@PublicApi
public class OContentIdLink extends OFrameEventLink
{
    private ContentId contentId;
    private EventData viewEventData;
    private EventData switchEventData;

    /**
     * A null id is ignored, so the previous id, label and event data stay in place.
     */
    public void setContentId(ContentId contentId) {
        if(contentId != null) {
            this.contentId = contentId;
            setLabel(contentId.getContentIdString());
            viewEventData = Actions.getViewEventData(contentId);
            switchEventData = Actions.getSwitchEventData(contentId);
        }
    }

    /**
     * Runs before each render, so the choice between view and switch follows the content's opened
     * state at that moment.
     */
    public void preRender(OrchidContext oc) {
    	boolean enabled = false;

    	EventData ed = viewEventData;
        if(Actions.isOpened(contentId, oc)) {
        	ed = switchEventData;
        }

    	setEventData(ed);

    	// Without event data the link stays disabled.
    	if (ed != null) {
	    	PolicyCMServer cmServer = DorvaviaApplication.getApplication(oc).getCMServer();
	    	UserId userId = DorvaviaApplication.getCaller(oc).getUserId();

	    	enabled = Actions.isValid(oc, ed, userId, cmServer);
    	}

        setEnabled(enabled);
    }

    // custom arrangement events...
    private Map customEventData;
    /**
     * Sets the pair on both event data, so it applies whichever one preRender picks. setContentId
     * must first have been called with a non-null id.
     */
    public void addCustomEventData(String key, String value) {
        viewEventData.setValue(key, value);
        switchEventData.setValue(key, value);
    }
}

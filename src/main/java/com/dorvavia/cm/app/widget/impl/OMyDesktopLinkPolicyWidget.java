/*
 * Shows a link to the current user's desktop content once a desktop content id can be found for
 * that user. initSelf looks up the id with MyDesktopContentIdFinder, using the policy's CM server,
 * and adds an OMyDesktopLinkWidget child if an id is found. initSelf also registers an Ajax
 * listener for this widget that accepts StandardAjaxEvents and adds this widget as a render
 * widget. A page-load script triggers such an event, and updateSelf repeats the lookup. While no
 * link exists, localRender outputs that script instead of a link.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.event.StandardAjaxEvent;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;

import java.io.IOException;
import java.util.logging.Level;

public class OMyDesktopLinkPolicyWidget extends OFieldPolicyWidget implements Viewer, Editor {
    /**
     * This stays null until a desktop content id is found; localRender uses it to choose between
     * rendering the link and rendering the trigger script.
     */
    private OMyDesktopLinkWidget myDesktopLinkWidget;
    /**
     * This is left null when getCMServer throws; that failure is only logged.
     */
    private PolicyCMServer cmServer;
    OJavaScript reloadScript;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);
        
        try {
            cmServer = getPolicy().getCMServer();
        } catch (CMException e) {
            LogUtil.getLog().log(Level.WARNING, "Could not PolicyCMServer", e);
        }

        User user = DorvaviaApplication.getUser(oc);

        createMyDesktopLinkIfMyDesktopContentExists(oc, user);
        
        StandardAjaxEventListener listener = new StandardAjaxEventListener() {
            @Override
            public boolean triggeredBy(OrchidContext oc, AjaxEvent e) {
                // Only the event type is checked; processEvent returns no callback, so the effect
                // comes from the render widget added below.
                return e instanceof StandardAjaxEvent;
            }
    
            @Override
            public JSCallback processEvent(OrchidContext oc, AjaxEvent e) throws OrchidException {
                return null;
            }            
        };
        
        listener.addRenderWidget(this);
    
        getTree().registerAjaxEventListener(this, listener);

        // Triggers an ajax event for this widget once the page has loaded
        reloadScript = new OJavaScript();
        
        // On jQuery's ready callback, the script triggers an event for this widget's compound id;
        // for example, id abc gives AjaxEventController.trigger('abc', ...). The javaClass names
        // StandardAjaxEvent, the type that triggeredBy accepts.
        String script = String.format("" +
                "$(function(){\n" +
                "  AjaxEventController.trigger('%s',"+
                " {'javaClass': 'com.dorvavia.orchid.ajax.event.StandardAjaxEvent'});\n" +
                "});\n",           
                getCompoundId());
            
        reloadScript.addScript(script);
        // The script child is built every time, but localRender outputs it only while no desktop
        // link exists.
        addAndInitChild(oc, reloadScript);                
    }

    private void createMyDesktopLinkIfMyDesktopContentExists(OrchidContext oc, User user) throws OrchidException {
        ContentId desktopContentId = getDesktopContentId(user);
        if (desktopContentId != null)
        {
            createAndInitMyDesktopLink(oc, desktopContentId);            
        }
    }

    @Override
    public void updateSelf(OrchidContext oc) throws OrchidException {
        // Each update repeats the lookup and, when an id is found, creates and adds a new link
        // child, which replaces the field's reference.
        User user = DorvaviaApplication.getUser(oc);        
        
        createMyDesktopLinkIfMyDesktopContentExists(oc, user);
    }

    private void createAndInitMyDesktopLink(OrchidContext oc, ContentId desktopContentId) throws OrchidException {
        myDesktopLinkWidget = new OMyDesktopLinkWidget();
        myDesktopLinkWidget.setMyDesktopContentId(desktopContentId);
        addAndInitChild(oc, myDesktopLinkWidget);
    }

    /**
     * A new finder is built on each call. Any exception during the lookup is logged with the user
     * id, which is still null if getUserId itself failed, and null is returned, which means no
     * link.
     */
    private ContentId getDesktopContentId(User user) {
        MyDesktopContentIdFinder desktopContentIdFinder = new MyDesktopContentIdFinder(cmServer,
                new MyDesktopExternalContentIdFactory());
        
        ContentId desktopContentId = null;
        UserId userPrimaryKey = null;
        try {
            userPrimaryKey = user.getUserId();
            desktopContentId = desktopContentIdFinder.findDesktopContentIdByUserId(userPrimaryKey);
        } catch (Exception e1) {
            logger.log(Level.WARNING, "Failed to find desktop id for user id " + userPrimaryKey);
        }
        return desktopContentId;
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException {
        if (myDesktopLinkWidget != null) {
            oc.getDevice().print("<span class='myDesktop'>");
            myDesktopLinkWidget.render(oc);
            oc.getDevice().print("</span>");
        }
        else
        {
            // The trigger script is rendered only while there is no link, so the page stops
            // triggering the event once the link appears.
            reloadScript.render(oc);
        }
            
    }
    
    @Override
    public boolean isAjaxTopWidget() {
        return true;
    }    
}

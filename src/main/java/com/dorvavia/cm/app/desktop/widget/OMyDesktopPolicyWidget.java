/*
 * Makes sure the current user has a desktop content, creating it if needed, and shows it. On init
 * it looks the desktop up by user id through MyDesktopContentIdFinder. If none is found, it
 * creates one: it uses the "Content" major and the user's own content as security parent, sets an
 * external id made by MyDesktopExternalContentIdFactory and a localized name, and adds an ACL
 * entry for the user. The new content is committed in a finally block, or aborted if a step after
 * creation failed. If creation fails before any content exists, it waits and looks the desktop up
 * once more, since another request may have created it. A request attribute then lets
 * MyDesktopNewlyCreatedCheckerImpl report the creation. The found or created id is sent as a view
 * event.
 */
package com.dorvavia.cm.app.desktop.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.orchid.event.Actions;
import com.dorvavia.cm.app.widget.OTopPolicyWidget;
import com.dorvavia.cm.app.widget.impl.MyDesktopContentIdFinder;
import com.dorvavia.cm.app.widget.impl.MyDesktopExternalContentIdFactory;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.AclEntry;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.util.LocaleUtil;

import java.rmi.RemoteException;
import java.util.logging.Level;

import javax.ejb.FinderException;

/**
 * Makes sure the current user has a mydesktop content, creating it if
 * needed, and shows it.
 */
@PublicApi
public class OMyDesktopPolicyWidget extends OTopPolicyWidget
{
    /**
     * A message key, formatted with the session's message bundle to give the new desktop's name.
     */
    static final String MY_DESKTOP_CONTENT_NAME = "p.mydesktop.content.name";

    /**
     * External id of the input template that new desktop contents are created from.
     */
    protected static final String IT_MYDESKTOP_CONTENT = "p.mydesktop.content";

    protected static final String MYDESKTOP_EXTERNALID_PREFIX = "p.mydesktop.";

    /**
     * Becomes true when this widget created the desktop, or when the lookup after the retry wait
     * completed. It is reset at the start of each initSelf.
     */
    private boolean myDesktopCreated = false;

    @Override
    public void initSelf (OrchidContext oc)
        throws OrchidException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "initSelf", new Object[] { oc });
        }

        // Resets the flag so it reflects only this init.
        setMyDesktopCreated(false);

        // Any failure in lookup, creation or event sending is only logged, so the widget still
        // initializes but shows no desktop.
        try {
            ContentId backgroundContentId = getDesktopContentId(oc);

            // The id is null when no desktop could be found or created, and then no view event is
            // sent.
            if (backgroundContentId != null) {
                EventData eventData =
                    Actions.getViewEventData(backgroundContentId);
                Actions.sendEventData(oc, this, eventData);
            }

        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "initSelf",
                        "Exception when creating background widget", e);

        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS, "initSelf");
        }
    }

    /**
     * Gets the content id of the desktop. If it does not yet exist one is
     * created. If an existing desktop cannot be found then null is
     * returned.
     */
    private ContentId getDesktopContentId (OrchidContext oc)
        throws CMException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "getDesktopContentId", oc);
        }

        PolicyCMServer cmServer =
            getContentSession().getPolicyCMServer();

        MyDesktopExternalContentIdFactory myDesktopExternalContentIdFactory =
            new MyDesktopExternalContentIdFactory();

        MyDesktopContentIdFinder desktopContentIdFinder =
            new MyDesktopContentIdFinder(cmServer,
                                         myDesktopExternalContentIdFactory);

        UserId userId = getContentSession().getUserId();

        ContentId desktopId =
            desktopContentIdFinder.findDesktopContentIdByUserId(userId);

        if (desktopId == null) {
            ContentPolicy desktop = null;

            try {
                // The same major number is used to create the content and as the prefix of the
                // permission names in setPermissions.
                int major = cmServer.getMajorByName("Content");
                desktop = createMyDesktopContent(cmServer,
                                                 major, userId,
                                                 myDesktopExternalContentIdFactory);

                // The ACL is set up while the content is still uncommitted, so a failure here is
                // caught below and leads to an abort.
                setPermissions(cmServer, userId, desktop, major);

                setMyDesktopCreated(true);
            } catch (Exception e) {
                // A non-null desktop means createContent succeeded but a later step threw an
                // exception, such as setting the external id, the name or the permissions.
                if (desktop != null) {
                    /*
                     * Abort the half-created desktop so that it is not
                     * committed below.
                     */
                    cmServer.abortContent(desktop, true);
                    desktop = null;

                    logger.logp(Level.WARNING, CLASS, "getDesktopContentId",
                                "Error creating desktop", e);
                } else {
                    /*
                     * Another process may have created the desktop. Wait for
                     * a moment and try to find it again.
                     */
                    try {
                        // The wait is five seconds. An interrupt only ends the wait early, and the
                        // lookup is retried anyway.
                        Thread.sleep(5000);
                    } catch (InterruptedException e2) {
                    }

                    try {
                        // If the desktop is still missing, desktopId stays null and the method
                        // returns null.
                        desktopId =
                            desktopContentIdFinder.
                            findDesktopContentIdByUserId(userId);

                        setMyDesktopCreated(true);

                    } catch (CMException cme) {
                        logger.logp(Level.WARNING, CLASS, "getDesktopContentId",
                                    "Error looking up desktop after sleep", e);
                    }
                }
            } finally {
                // This block runs only on the success path, because the failure path aborts and
                // sets desktop to null. The returned id comes from the committed content.
                if (desktop != null) {
                    desktop.commit();
                    desktopId = desktop.getContentId().getContentId();
                }

                /*
                 * Set an attribute to signal that the desktop was created in
                 * this request, read by MyDesktopNewlyCreatedCheckerImpl.
                 */
                oc.getDevice().getRequest().setAttribute(
                    "p.mydesktop.content.created", Boolean.TRUE);
            }

        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS, "getDesktopContentId", desktopId);
        }

        return desktopId;
    }

    /**
     * Create the desktop content.
     */
    private ContentPolicy createMyDesktopContent(PolicyCMServer cmServer,
                                                 int major, UserId userId,
                                                 MyDesktopExternalContentIdFactory myDesktopExternalContentIdFactory)
        throws CMException
    {
        // The content is returned uncommitted; getDesktopContentId commits it or aborts it.
        ContentPolicy myDesktop = null;

        // The user's own content becomes the security parent of the desktop.
        ContentPolicy securityParent = (ContentPolicy)
            cmServer.getPolicy(getContentSession().getUserData().getContentId());

        ContentId inputTemplateId =
            cmServer.findContentIdByExternalId(new ExternalContentId(
                IT_MYDESKTOP_CONTENT));

        myDesktop = (ContentPolicy) cmServer
            .createContent(major, securityParent
                           .getContentId().getContentId(),
                           inputTemplateId);

        myDesktop.setExternalId(
            myDesktopExternalContentIdFactory.create(userId).getExternalId());

        myDesktop.setName(LocaleUtil.format(MY_DESKTOP_CONTENT_NAME,
                                            getContentSession().
                                            getMessageBundle()));
        return myDesktop;
    }

    /**
     * Creates an acl for the desktop and grants the user read, write,
     * remove and create permissions on it.
     */
    private void setPermissions(PolicyCMServer cmServer, UserId userId,
                                ContentPolicy desktop, int major)
        throws CMException, RemoteException, PermissionDeniedException,
        InvalidSessionKeyException, FinderException
    {
        UserServer userServer = getContentSession().getUserServer();

        AclId aclId = desktop.createAcl();

        AclEntry aclEntry = new AclEntry(userId);
        // Each permission name is the major number joined with the action; for major 1 the names
        // are "1READ", "1WRITE", "1REMOVE" and "1CREATE".
        aclEntry.addPermission(major + "READ");
        aclEntry.addPermission(major + "WRITE");
        aclEntry.addPermission(major + "REMOVE");
        aclEntry.addPermission(major + "CREATE");
        // The entry is added to the ACL on the user server, acting as the CM server's current
        // caller.
        userServer.findAcl(aclId).addEntry(
            aclEntry, cmServer.getCurrentCaller());
    }

    boolean isMyDesktopCreated()
    {
        return myDesktopCreated;
    }

    void setMyDesktopCreated(boolean myDesktopCreated)
    {
        this.myDesktopCreated = myDesktopCreated;
    }

    private static final long serialVersionUID = 8522040495152396884L;
}

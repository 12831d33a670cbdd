/*
 * Shows a user's LDAP status and offers a button that re-fetches the user's LDAP mapping from the
 * user server. initSelf asks the server once whether LDAP is configured and stores the answer in
 * showLabel, which later gates the status text in localRender. Pressing the button calls doUpdate,
 * which refreshes the mapping for the policy's login name, drops the cached content version for
 * the policy's content id and posts an info message. Remote and CM failures there are only logged.
 * Both paths reach the server through getUserServer, which takes it from the application bound to
 * the context.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.impl.server2client.CacheControl;
import com.dorvavia.cm.policy.UserDataPolicy;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.util.MessageUtil;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.logging.Level;

public class ORefreshLDAPMappingWidget extends OFieldPolicyWidget implements Editor,
        Viewer {

    private OSubmitButton updateButton = null;

    public void initSelf(OrchidContext oc) throws OrchidException {
        try {
            boolean isConfiguredWithLdap = getUserServer(oc)
                    .isConfiguredWithLdap();
            showLabel = isConfiguredWithLdap;
        } catch (RemoteException e) {
            // A failed remote call hides the LDAP status text rather than failing initialisation.
            showLabel = false;
            // ignore
        }
        updateButton = new OSubmitButton();
        updateButton.setLabel("Uppdatera");
        // Each submit goes straight to doUpdate with the context of that request.
        updateButton.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent e)
                    throws OrchidException {
                final String METHOD = "processEvent";
                doUpdate(oc);
            }

        });
        addAndInitChild(oc, updateButton);
    }

    protected void doUpdate(OrchidContext oc) {
        final String METHOD = "doUpdate";
        try {
            UserDataPolicy userDataPolicy = (UserDataPolicy) getPolicy();
            // The refresh is keyed by the login name held in the policy, not by the content id.
            getUserServer(oc).refreshLdapUserMapping(
                    userDataPolicy.getLoginName());
            // The policy's CM server must implement CacheControl for this cast to succeed.
            CacheControl cc = (CacheControl) userDataPolicy.getCMServer();
            // The cached content version is cleared after the refresh, so a later read of this
            // user's content is not served from the cache as it was before the refresh.
            cc.clearContentVersionIfInCache(userDataPolicy.getContentId());
            // The success message is added only when both the refresh and the cache clear returned
            // normally.
            MessageUtil.addInfoMessage(oc, LocaleUtil.format(
                    "cm.field.RefreshLDAPMapping.updated", oc
                            .getMessageBundle()));
        } catch (RemoteException e) {
            // Failures are logged at WARNING only; no message reaches the user in that case.
            logger.logp(Level.WARNING, CLASS, "doUpdate",
                    "Error doing ldap refresh", e);
        } catch (CMException e) {
            logger.logp(Level.WARNING, CLASS, "doUpdate",
                    "Error doing ldap refresh", e);
        }
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        final String METHOD = "localRender";
        try {
            // When LDAP is not configured nothing is printed, and this return also skips the
            // inherited rendering at the end of the method.
            if (!showLabel) {
                return;
            }
            Device device = oc.getDevice();
            UserDataPolicy userDataPolicy = (UserDataPolicy) getPolicy();
            device.printLocalized("cm.field.RefreshLDAPMapping.label");
            device.println(" ");
            // Reads the isLdapUser flag from the policy's user component, defaulting to false, so
            // a user without the flag is shown as local.
            boolean isLdapUser = userDataPolicy.getComponentAsBoolean("user",
                    "isLdapUser", false);
            if (isLdapUser) {
                device.printLocalized("cm.field.RefreshLDAPMapping.ldapUser");
            } else {
                device.printLocalized("cm.field.RefreshLDAPMapping.localUser");
            }
            device.println("<br />");
        } catch (CMException e) {
            logger.logp(Level.WARNING, CLASS, "localRender",
                    "Error rendering ldap status", e);
        }
        // The inherited field rendering runs only in content session mode 1.
        if (getContentSession().getMode() == 1) {
            super.localRender(oc);
        }
    }

    /**
     * Protected so subclasses can supply another user server; initSelf and doUpdate both go
     * through it.
     */
    protected UserServer getUserServer(OrchidContext oc) {
        DorvaviaApplication application = DorvaviaApplication
                .getApplication(oc);
        return application.getUserServer();
    }

}

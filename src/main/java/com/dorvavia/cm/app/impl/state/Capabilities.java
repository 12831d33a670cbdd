/*
 * Answers permission questions about content for the current caller of a policy server: whether it
 * may be edited, viewed or cloned, and whether it can be previewed. These checks build on each
 * other: viewing needs READ, editing needs WRITE and READ, and cloning adds CREATE. Viewing and
 * editing also pass when the content is the caller's own UserData, and editing can further require
 * that the caller can get the lock. Preview checks try preview controller information first, then
 * the policy itself, then its output templates.
 */
package com.dorvavia.cm.app.impl.state;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.policy.impl.PreviewControlPolicy;
import com.dorvavia.cm.app.preview.PreviewControllerUtil;
import com.dorvavia.cm.app.util.LockUtil;
import com.dorvavia.cm.app.util.Previewable;
import com.dorvavia.cm.app.util.impl.PreviewUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;

import java.util.List;

/**
 * This class contains static methods for checking the capabilities of policies.
 * 
 */
public class Capabilities {
    public static boolean isEditable(Policy policy) throws CMException {
        ContentId cid = policy.getContentId();

        PolicyCMServer contentServer = policy.getCMServer();

        return isEditable(cid, contentServer);
    }

    public static boolean isEditable(ContentId cid, PolicyCMServer contentServer)
            throws CMException {
        // Lock checking is on by default through this overload.
        return isEditable(cid, true, contentServer);
    }

    public static boolean isEditable(ContentId cid, boolean checkLocks,
            PolicyCMServer contentServer) throws CMException {
        boolean hasPermission = isEditPermitted(cid, contentServer);

        if (checkLocks) {
            // Permission is evaluated first, and the lock query runs only when it passes, because
            // && stops at a false left side.
            return (hasPermission && LockUtil.canCallerGetLock(cid,
                    contentServer.getCurrentCaller(), contentServer));
        } else {
            return hasPermission;
        }
    }

    public static boolean isEditPermitted(ContentId cid,
            PolicyCMServer contentServer) throws CMException {
        // READ is queried only when WRITE is granted. If either is refused, the content can still
        // count as editable when it is the caller's own UserData.
        boolean hasPermission = contentServer.checkPermission(cid,
                PermissionFactory.create("WRITE", cid), true)
                && contentServer.checkPermission(cid, PermissionFactory.create(
                        "READ", cid), true);
        if (!hasPermission && isMyUserData(cid, contentServer)) {
            hasPermission = true;
        }
        return hasPermission;
    }

    public static boolean isPreviewable(Policy policy) throws CMException {

        PreviewControllerUtil previewControllerUtil = new PreviewControllerUtil();

        // A null mode makes the check accept any of the available preview modes.
        return isPreviewable(policy, null, previewControllerUtil, new ContentId[0]);
    }

    public static boolean isPreviewableInMode(Policy policy, String previewMode) throws CMException
    {
        return isPreviewableInMode(policy, previewMode, new ContentId[0]);
    }

    public static boolean isPreviewableInMode(Policy policy, String previewMode, ContentId[] previewContext)
            throws CMException{

        String mode = null;

        if (previewMode != null) {

            mode = previewMode;

        } else {

            // With no explicit mode, the mode comes from the preview control for the current
            // caller's user data. If that is null, it comes from the first available output
            // template mode of the policy's input template. It can still end up null, which the
            // check below treats as any mode.
            PreviewControlPolicy previewControl = PreviewUtil
                    .getPreviewControl(policy.getCMServer());

            mode = previewControl.getPreviewMode(PolicyUtil
                    .getCurrentCallerUserData(policy.getCMServer()));

            if (mode == null && policy.getInputTemplate() != null) {

                String[] modes = policy.getInputTemplate()

                .getAvailableOutputTemplateModes();

                if (modes != null && modes.length > 0) {
                    mode = modes[0];
                }

            }
        }

        return isPreviewable(policy, mode, new PreviewControllerUtil(), previewContext);
    }

    static boolean isPreviewable(Policy policy, String previewMode,
                                PreviewControllerUtil previewControllerUtil, ContentId[] previewContext) throws CMException {

        String[] availablePreviewModes = PreviewUtil.getPreviewControl(
                policy.getCMServer()).getAvailablePreviewModes();

        // With a mode, preview info for that mode decides outright when present: a URL means true
        // and no URL means false. Absent info falls through to the later checks.
        if (previewMode != null) {

            PreviewControllerUtil.PreviewInfo info =

            previewControllerUtil
                    .getPreviewInfo(policy, previewMode, previewContext);

            if (info != null) {

                return info.getPreviewUrl() != null;
            }

        } else {

            // Without a mode, the available modes are tried in order, without the preview context,
            // until one has a URL. Example: with modes [a, b], where a has no info and b has info
            // with no URL, the result is false because some info was found. Had no mode given any
            // info, the later checks would run.
            boolean infoFound = false;

            for (String mode : availablePreviewModes) {

                PreviewControllerUtil.PreviewInfo info =

                previewControllerUtil.getPreviewInfo(policy, mode);

                if (info != null) {
                    infoFound = true;
                    if (info.getPreviewUrl() != null) {
                        return true;
                    }
                }
            }

            if (infoFound) {

                return false;
            }
        }

        // Policies that report their own previewability decide here, ahead of the template checks
        // below.
        if (policy instanceof Previewable) {

            return ((Previewable) policy).isPreviewable();
        }

        if (previewMode == null
                && PreviewUtil.getPreviewModes(policy).length > 0) {

            return true;
        }

        // An output template for the requested mode, or for any available mode when none is
        // requested, is enough.
        if (previewMode == null) {

            for (String mode : availablePreviewModes) {
                if (policy.getOutputTemplate(mode) != null) {
                    return true;
                }
            }
        } else if (policy.getOutputTemplate(previewMode) != null) {
            return true;
        }

        // Last resort: the selectable output template modes must contain the requested mode, or be
        // non-empty when no mode is given.
        List<String> selectableOutputTemplateModes = PreviewUtil
                .getSelectableOutputTemplateModes(policy);

        if (previewMode != null) {

            return selectableOutputTemplateModes.contains(previewMode);
        }
        else {

            return selectableOutputTemplateModes.size() > 0;
        }
    }

    public static boolean isViewable(ContentId cid,
            PolicyCMServer contentServer) throws CMException {
        boolean hasPermission = contentServer.checkPermission(cid,
                PermissionFactory.create("READ", cid), true);
        if (!hasPermission && isMyUserData(cid, contentServer)) {
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * A null caller or null user id means false. The id must have the major looked up by the name
     * "UserData", and it must match, ignoring versions, the external id built from that major and
     * the caller's principal id string.
     */
    public static boolean isMyUserData(ContentId cid,
            PolicyCMServer contentServer) throws CMException {
        Caller currentCaller = contentServer.getCurrentCaller();

        if (currentCaller == null) {
            return false;
        }

        UserId callerPrincipalId = currentCaller.getUserId();

        if (callerPrincipalId == null) {
            return false;
        }

        String currentUserKey = callerPrincipalId.getPrincipalIdString();

        int userDataMajor = contentServer.getMajorByName("UserData");

        if (cid.getMajor() != userDataMajor) {
            return false; // not even UserData
        }

        ExternalContentId expectedUserData = new ExternalContentId(
                userDataMajor, currentUserKey);

        return contentServer.synonymousIdsIgnoreVersion(cid, expectedUserData);
    }

    public static boolean isCloneable(Policy policy) throws CMException {
        return isCloneable(policy, policy.getCMServer());
    }

    public static boolean isCloneable(Policy policy, PolicyCMServer contentServer)
            throws CMException {
        return isCloneable(policy.getContentId(), contentServer);
    }

    public static boolean isCloneable(ContentId cid, PolicyCMServer contentServer)
            throws CMException {
        return isClonePermitted(cid, contentServer);
    }

    /**
     * Cloning needs everything editing permits plus CREATE on the same id; locks are not checked.
     */
    private static boolean isClonePermitted(ContentId cid,
            PolicyCMServer contentServer) throws CMException {
        String createPermission = PermissionFactory.create("CREATE",
                cid);
        return ((isEditPermitted(cid, contentServer)) && contentServer
                .checkPermission(cid, createPermission, true));
    }

}

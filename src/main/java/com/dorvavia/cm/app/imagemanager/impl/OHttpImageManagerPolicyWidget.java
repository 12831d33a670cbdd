/*
 * Shows at most one image entry from an image manager policy, as an ImageEntryWidget child of a
 * complex field widget. initSelf fixes the entry's flags and builds the child only when the policy
 * holds exactly one image set. postUpdate then keeps, replaces or drops the child by comparing it
 * with the policy's current first image set. localRender wraps whatever child is left in a div.
 * The imageWidget field is the state these three calls share, and null means nothing is shown.
 */
package com.dorvavia.cm.app.imagemanager.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.imagemanager.ImageEntryWidget;
import com.dorvavia.cm.app.imagemanager.ImageManagerPolicy;
import com.dorvavia.cm.app.imagemanager.ImageSetPolicy;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.widget.OComplexFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;

public class OHttpImageManagerPolicyWidget extends OComplexFieldPolicyWidget implements Editor, Viewer
{
    private ImageEntryWidget imageWidget;

    private ImageManagerPolicy policy;

    private boolean selectable;

    private boolean unselectable;

    private boolean deletable;

    private boolean editable;

    private boolean derivativeViewable;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        boolean editMode = PolicyWidgetUtil.isEditMode(this);

        // Hard coded parameters
        selectable = false;
        unselectable = false;
        deletable = false;
        // Only editing depends on the mode: the entry is editable exactly when the widget is in
        // edit mode, and the other three flags never change.
        editable = editMode;
        derivativeViewable = true;

        super.initSelf(oc);

        policy = (ImageManagerPolicy) getPolicy();
        ImageSetPolicy[] images = policy.getImages();

        // Single image
        if (images.length == 1) {
            // With zero or several image sets no child is made here, so imageWidget stays null
            // until postUpdate finds a first image set.
            imageWidget = new ImageEntryWidget(images[0], policy,
                false, selectable, unselectable, deletable, editable,
                derivativeViewable);
            addAndInitChild(oc, imageWidget);
        }
    }

    @Override
    public void postUpdate(OrchidContext oc) throws OrchidException
    {
        // Create widget if we are not editing the same object
        ImageSetPolicy[] policies = policy.getImages();

        ImageSetPolicy oldPolicy = 
            imageWidget != null ? imageWidget.getPolicy() : null;
        
        // Compares by reference, so a different ImageSetPolicy object counts as new even for the
        // same image. With no current widget, oldPolicy is null and any first image set counts as
        // new.
        boolean hasNewImagePolicy = policies.length > 0 && oldPolicy != policies[0];

        // Remove the widget if there is no image any more or it shows another one.
        if (imageWidget != null && (policies.length == 0 || hasNewImagePolicy)) {
            // The old child is discarded before a replacement is added, so at most one entry is
            // attached at a time.
            discardChild(imageWidget);
            imageWidget = null;
        }

        // Create a new image widget if necessary.
        if (hasNewImagePolicy) {
            ImageEntryWidget newWidget = new ImageEntryWidget(policies[0], policy,
                false, selectable, unselectable, deletable, editable,
                derivativeViewable);
            addAndInitChild(oc, newWidget);
            imageWidget = newWidget;
        }

        // Drop the image widget if the content is missing an image
        try {
            // Only the reference is cleared here, so localRender skips the entry; the next
            // postUpdate then sees oldPolicy as null and builds a fresh entry for any first image
            // set.
            if (imageWidget != null &&
                imageWidget.getPolicy() != null &&
                imageWidget.getPolicy().getImage() == null) {
                imageWidget = null;
            }

        }
        catch (CMException e) {
            // A failure to read the image is handled like a missing one: nothing is rendered and
            // the localized ImageMissing message is reported.
            imageWidget = null;
            handleError(oc, LocaleUtil.format("cm.msg.ImageMissing",
                oc.getMessageBundle()));
        }
        catch (IOException e) {
            imageWidget = null;
            handleError(oc, LocaleUtil.format("cm.msg.ImageMissing",
                oc.getMessageBundle()));
        }
    }

    @Override
    public void localRender(OrchidContext oc)
        throws OrchidException, IOException
    {
        super.localRender(oc);
        Device device = oc.getDevice();

        // Render image widgets
        if (imageWidget != null) {
            device.println("<div class=\"clearfix\" style=\"margin-top: 1em\">");
            imageWidget.render(oc);
            device.println("</div>");
        }
    } 
}

/*
 * Turns the action names that ActionNames reports for a content item into entries on a
 * ContentInfo, in the order they arrive. Plain names are added as string actions. A "preview"
 * entry is expanded into one JavaScript action per preview mode the policy supports, and each of
 * these carries its own preview URL and label. The action context given to the constructor selects
 * which set of action names is requested.
 */
package com.dorvavia.cm.app.util.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.UIContext;
import com.dorvavia.cm.app.impl.state.ActionNames;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.user.server.UserId;
import com.dorvavia.util.LocaleUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ActionInfoBuilder extends ContentInfoBuilder
{
    @SuppressWarnings("unused")
    private static String CLASS = DefaultContentInfoBuilder.class.getName();
    @SuppressWarnings("unused")
    private static Logger logger = Logger.getLogger(CLASS);    
    

    /**
     * Action context handed to ActionNames.getActionStrings; the no-argument constructor keeps
     * this default.
     */
    private String actionContext = "viewList";

    /**
     * Constructs an ContentInfoBuilder that uses the default action context
     * which is "viewList".
     */
    public ActionInfoBuilder()
    {
    }
    
    /**
     * Constructs an ContentInfoBuilder that uses a given action context.
     */
    public ActionInfoBuilder(String actionContext)
    {
        this.actionContext = actionContext;
    }
    

    public void fillContentInfo(final ContentInfo contentInfo,
			ContentId contentId, final Policy policy,
			final PolicyCMServer cmServer, final UserId userId,
			UIContext ui, OrchidContext oc) {
		// The id is set before actions are gathered. If the lookup throws, the exception is only
		// logged, and the ContentInfo keeps its id plus whatever actions were added before the
		// failure.
		try {
			contentInfo.setId(contentId);
                       fillContentInfoWithActions(contentInfo, contentId, policy, cmServer, userId, ui, oc);
		} catch (Exception e) {
			logger.logp(Level.WARNING, CLASS, "fillContentInfo",
					"Could not make ContentInfo", e);
		}
    }
    
    
    private void fillContentInfoWithActions(ContentInfo contentInfo, ContentId contentId, Policy policy, PolicyCMServer cmServer, UserId userId, UIContext ui, OrchidContext oc)
    {
        final String[] actionStrings = ActionNames.getActionStrings(actionContext, contentId, policy, cmServer, userId, cmServer.getCurrentCaller(), ui);

        for (int i = 0; i < actionStrings.length; i++)
        {
            // The "preview" name itself is never added as a plain action. It is replaced by zero
            // or more JS actions, so a policy with no supported preview modes yields no preview
            // entry at all.
            if ("preview".equals(actionStrings[i]))
            {
                PreviewUtil.PreviewMode[] previewModes = PreviewUtil
                .getSupportedPreviewModes(policy);
                
                for (int j = 0; j < previewModes.length; j++)
                {
                    ContentId previewId = policy.getContentId();
                    
                    String previewURL = PreviewUtil.getPreviewURL(previewId, previewModes[j], WidgetUtil.getOrchidContext());
                    // The JS function is built from the mode's preview URL, the mode itself and
                    // the latest committed version of the policy's content id.
                    String previewFunction = JSActionUtil.getJSPreviewFunction(previewURL, previewModes[j], previewId.getLatestCommittedVersionId());
                    
                    String label = previewModes[j].getLabel();
                    
                    // A mode without its own label falls back to the localized "cm.action.Preview"
                    // text followed by the mode in parentheses, so a mode named m gives "<Preview
                    // text> (m)".
                    if (label == null)
                    {
                        label = LocaleUtil.format("cm.action.Preview", oc.getMessageBundle()) + " (" + previewModes[j].getMode() + ")";
                    }
                    
                    JSAction jsAction = new JSAction(label, previewFunction);

                    contentInfo.addJSAction(jsAction);
                }
            }
            else
            {
               contentInfo.addAction(actionStrings[i]);
            }
        }
    }
}

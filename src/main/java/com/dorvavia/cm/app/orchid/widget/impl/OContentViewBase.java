/*
 * Base for views bound to a content session, taking the name and tooltip from that session.
 * checkActivate decides whether an incoming action targets this view: by main content id when both
 * a session and a resolvable id exist, otherwise by view id. handleValidationResult walks a
 * prepare result and its children and reports each error. getName and getToolTip both need a
 * session to have been set.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ActionDataUtil;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;

import java.util.List;
import java.util.logging.Logger;

/**
 * Base class for content views.
 *
 */
public abstract class OContentViewBase extends OViewBase implements OContentView {
	private static String CLASS = OContentViewBase.class.getName();

	private static Logger logger = Logger.getLogger(CLASS);

	private ContentSessionImpl contentSession;

	public OContentViewBase(ViewState viewState) {
		super(viewState);
	}

	public ContentSession getContentSession() {
		return contentSession;
	}

	public void setContentSession(ContentSessionImpl contentSession) {
		this.contentSession = contentSession;
	}
	
	public String getName(OrchidContext oc) {
		return getName();
	}

	public String getName() {
		return contentSession.getSessionTitle();
	}

	public String getToolTip() {
		VersionedContentId id = contentSession.getMainContentId();
		
		// The version is shown only for a significant version above zero, e.g. major 1, minor 200,
		// version 5 gives "1.200.5", and otherwise "1.200".
		if (contentSession.isSignificantVersion() && id.getVersion() > 0) {
			return id.getMajor() + "." + id.getMinor() + "." + id.getVersion();
		}
		else {
			return id.getMajor() + "." + id.getMinor();
		}
	}

	public boolean checkActivate(ActionData actionData, OrchidContext oc) throws OrchidException {
		// The content id is resolved from the action data with the application's CM server and may
		// be null.
		ContentId contentId = ActionDataUtil.getContentId(actionData, DorvaviaApplication.getApplication(oc).getCMServer());
		
		if (contentSession != null && contentId != null) {
			// When either side is version-specific, the version matters: an exact id match is
			// required, except for switch actions, which match any version of the main content.
			if (ActionDataUtil.isSignificantVersion(actionData) || contentSession.isSignificantVersion()) {
				String action = ActionDataUtil.getAction(actionData);

				ContentId normalizedContentId = new ContentId(contentId);
				
				// Both spellings of the switch action are compared case-insensitively.
				if (action != null && ("SWITCH_VIEW".equalsIgnoreCase(action) || "switch".equalsIgnoreCase(action)) &&
						contentSession.getMainContentId().equalsIgnoreVersion(normalizedContentId)) {
					return true;
				}
				
				if (contentSession.getMainContentId().equals(contentId)) {
					return true;
				}
			}
			else {
				ContentId normalizedContentId = new ContentId(contentId);
				
				// When neither side is version-specific, any version of the main content matches.
				if (contentSession.getMainContentId().equalsIgnoreVersion(normalizedContentId)) {
					return true;
				}
			}
		}			
		else {
			// With no session or no resolvable content id, the view matches only on its own view
			// id.
			String viewId = ActionDataUtil.getViewId(actionData);
			if (viewId != null && viewId.equals(getViewId()))
				return true;
		}
		
		return false;
	}

	public void handleValidationResult(PrepareResult prepareResult) {
		String niceMessage = prepareResult.getValidationMessage(getViewState().getMessageBundle());
		Exception exception = prepareResult.getException();

		// Only results flagged as errors are reported; child results are visited either way.
		if (prepareResult.isError()) {
			if (exception != null) {
				getViewState().getErrorUtil().reportError(exception, niceMessage);
			} else {
				getViewState().getErrorUtil().reportError(niceMessage);
			}
		}
		
		@SuppressWarnings("unchecked")
		List<PrepareResult> childResults = prepareResult.getChildResults();
		
		// Recurses depth-first through the whole tree of child results.
		for (int i = 0; i < childResults.size(); i++) {
			handleValidationResult(childResults.get(i));
		}
	}
}

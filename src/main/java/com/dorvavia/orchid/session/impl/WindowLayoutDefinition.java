/*
 * Base for window layouts: subclasses decide whether the window is full-window, register frame
 * states for a window and fill those frames with widget trees. The shared helper loads a content
 * policy by external id and uses its frame-page viewer as the root of a tree named after the
 * frame. It then links that tree with the frame state already registered under the same name.
 */
package com.dorvavia.orchid.session.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.StateMachineFactory;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.impl.OrchidTreeImpl;
import com.dorvavia.user.server.UserServer;

public abstract class WindowLayoutDefinition
{
	public WindowLayoutDefinition ()
	{
	}

	abstract public boolean isFullWindow();

	abstract public void initializeTrees( OrchidContext oc, WindowStateImpl windowState ) throws OrchidException;

	protected void initializeTree( OrchidContext oc, WindowStateImpl windowState, String treeName, String externalTemplateId ) throws OrchidException
	{
		OWidget topWidget = getContentTopWidget( oc, externalTemplateId );
		OrchidTreeImpl tree = new OrchidTreeImpl();
		tree.setTreeId( treeName );
		tree.setRoot(topWidget);

		// A frame state must already be registered under treeName, for example by
		// addFramesAsState; otherwise getFrameState returns null and setTree throws.
		FrameStateImpl frameState = windowState.getFrameState( treeName );
		frameState.setTree( tree );
		tree.setFrameState( frameState );
	}

	private static OWidget getContentTopWidget( OrchidContext oc, String templateIdentity ) throws OrchidException
	{
		PolicyCMServer cmServer = DorvaviaApplication.getApplication( oc ).getCMServer();
		UserServer userServer = DorvaviaApplication.getApplication(oc).getUserServer();

		try {
			ContentId contentId = cmServer.findContentIdByExternalId( new ExternalContentId(templateIdentity) );
			Policy policy = cmServer.getPolicy( contentId );
			// The viewer is cast to both OWidget and PolicyWidget, so whatever is registered for
			// "orchid_FRAMEPAGE" on this policy must implement both.
			OWidget topWidget = (OWidget) PolicyWidgetUtil.getViewer( "orchid_FRAMEPAGE", policy );
			ViewState viewState =
				new ViewState(StateMachineFactory.getDefaultStateMachine(),
							  cmServer, userServer);
			viewState.setMessageBundle(oc.getMessageBundle());
			ContentSessionImpl contentSession = new ContentSessionImpl(viewState);
			contentSession.setContextName( "orchid_FRAMEPAGE" );

			( (PolicyWidget) topWidget ).setContentSession( contentSession );

			return topWidget;
		} catch ( CMException e ) {
			throw new OrchidException( "Could not get input template for frame top widget (external id: '" + templateIdentity + "')", e );
		}
	}

	abstract public void addFramesAsState( OrchidContext oc, WindowStateImpl windowState,
										   StateManager stateManager )
		throws OrchidException;

}

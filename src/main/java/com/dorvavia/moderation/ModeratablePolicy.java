/*
 * Describes what moderation needs from one moderatable item: its id, name and editable text; its
 * author's name, IP and user id; its publishing time; a moderation state that can be read and
 * changed; and a link and link text for its parent. Every method may throw CMException.
 */
package com.dorvavia.moderation;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.filter.state.ModerationState;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface ModeratablePolicy {

	public abstract String getId() throws CMException;

	public abstract String getName() throws CMException;

	public abstract String getText() throws CMException;

	public abstract void setText(String newText) throws CMException;

	public abstract String getAuthor() throws CMException;

	public abstract String getAuthorIP() throws CMException;

	public abstract String getAuthorUserId() throws CMException;

	public abstract long getPublishingDateTime() throws CMException;

	public abstract void setModerationState(ModerationState.State newModerationState) throws CMException;

	public abstract ModerationState.State getModerationState() throws CMException;

	public abstract String getParentLink() throws CMException;
	
	public abstract String getParentLinkText() throws CMException;
}

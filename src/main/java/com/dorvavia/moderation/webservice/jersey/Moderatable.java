/*
 * Holds a copy of one moderatable item's fields for JSON or XML output. Because of field access,
 * JAXB reads the private fields directly. The public constructor fills them all once from a
 * ModeratablePolicy, and nothing changes them afterwards.
 */
package com.dorvavia.moderation.webservice.jersey;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.moderation.ModeratablePolicy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A snapshot of a moderatable content item as written to JSON, read from its policy when built.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Moderatable
{
    private String id;
    private String name;
    private String text;
    private String author;
    private String authorIP;
    private String authorUserId;
    private long publishingDateTime;
    private String moderationState;
    private String parentLink;
    private String parentLinkText;

    /**
     * JAXB needs a no-argument constructor to create instances.
     */
    Moderatable()
    {
    }

    /**
     * A CMException from any policy getter propagates, so no partly filled instance is handed out.
     */
    public Moderatable(ModeratablePolicy policy) throws CMException
    {
        id = policy.getId();
        name = policy.getName();
        text = policy.getText();
        author = policy.getAuthor();
        authorIP = policy.getAuthorIP();
        authorUserId = policy.getAuthorUserId();
        publishingDateTime = policy.getPublishingDateTime();
        // The state is stored as the enum constant's name, or null when the policy has no state.
        moderationState = policy.getModerationState() == null ? null : policy.getModerationState().name();
        parentLink = policy.getParentLink();
        parentLinkText = policy.getParentLinkText();
    }
}

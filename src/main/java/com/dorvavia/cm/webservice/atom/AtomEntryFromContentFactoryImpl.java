package com.dorvavia.cm.webservice.atom;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.WorkflowInfo;
import com.dorvavia.cm.app.util.impl.CMUserUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.webservice.ContentLocationResolver;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.user.server.UserId;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class AtomEntryFromContentFactoryImpl implements
        AtomEntryFromContentFactory {

    /**
     * Static and shared by all instances. Updated timestamps are rendered in UTC, to whole
     * seconds, with a literal Z suffix.
     */
    private static final ThreadLocalDateFormat updatedFormat =
            TimeUtil.getDateFormatUTC("yyyy-MM-dd'T'HH:mm:ss'Z'");

    private final ReadOnlyCMServer _cmServer;
    private final AtomIdFromContentFactory _idFactory;
    private final ContentLocationResolver readContentLocationResolver;
    private final ContentLocationResolver editContentLocationResolver;
    private final String contentType;

    public AtomEntryFromContentFactoryImpl(ReadOnlyCMServer cmServer,
            AtomIdFromContentFactory idFactory,
            ContentLocationResolver readContentLocationResolver,
            ContentLocationResolver editContentLocationResolver,
            String contentType) {
        _cmServer = cmServer;
        _idFactory = idFactory;
        this.readContentLocationResolver = readContentLocationResolver;
        this.editContentLocationResolver = editContentLocationResolver;
        this.contentType = contentType;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dorvavia.cm.webservice.atom.AtomEntryFromContentFactory#
     * createAtomEntry
     * (com.dorvavia.cm.client.ContentRead,javax.servlet.http.HttpServletRequest
     * ) This is implementation creates an AtomEntry that contains:
     *
     * <li>An alternate link, Used to retreive the ContentRead object as XML.</li>
     * <li>An edit link, Used to retreive a ContentWrite object.</li>
     * <li>An alternate-external link, only set if the content has an external
     * id. </li>
     * <li>Content name, or empty if not set.</li>
     * <li>A standard Atom id, containing the tag, date and contentId.</li>
     */
    public AtomEntry createAtomEntry(ContentRead content,
            HttpServletRequest request) throws CMException {
        return createAtomEntry(content, request, false);
    }

    /**
     * Use with care! <br/>
     * this method is useful if you want to get the specific version of the content.
     */
    public AtomEntry createAtomEntry(ContentRead content,
            HttpServletRequest request, boolean versionedAlternateLink)
            throws CMException {

        // Only the alternate link honours versionedAlternateLink. The edit link, the Atom id and
        // the external link always use unversioned ids.
        AtomEntry entry = new AtomEntryImpl();

        ContentId versionedContentId = content.getContentId();
        // Strips the version, so the edit link and the default read link point at the content
        // rather than at one version.
        ContentId contentId = versionedContentId.getContentId();

        /* alternate link */
        String readHref = readContentLocationResolver
                .getLocationForContent(
                        versionedAlternateLink ? versionedContentId : contentId,
                        "", request);

        AtomLink altLink = new AtomLinkImpl();

        altLink.setRel("alternate");
        altLink.setHref(readHref);
        altLink.setType(contentType);

        /* edit link */
        String editHref = editContentLocationResolver.getLocationForContent(
                contentId, "", request);

        AtomLink editLink = new AtomLinkImpl();

        editLink.setRel("edit");
        editLink.setHref(editHref);
        editLink.setType(contentType);

        /* author */
        UserId uid = content.getCreatedBy();
        // The creator's principal id doubles as the external id of their user data content.
        ExternalContentId userDataId = new ExternalContentId(uid.getPrincipalIdString());

        UserData userdata = _cmServer.contentExists(userDataId)
                ? (UserData) _cmServer.getContent(userDataId)
                : null;

        // Falls back to the raw principal id when no user data content exists for the creator.
        String userIdentifier = uid.getPrincipalIdString();
        if (userdata != null) {
            userIdentifier = CMUserUtil.getFriendlyName(userdata.getLoginName(),
                    userdata.getFirstname(), userdata.getSurname());
        }

        AtomAuthor author = new AtomAuthorImpl(userIdentifier);

        VersionInfo versionInfo = content.getVersionInfo();
        Date updatedDate = versionInfo.getVersionCommitDate();

        // Updated date precedence: the approval date, then the commit date, then the creation date
        // when no commit date exists.
        WorkflowInfo workflowInfo = content.getWorkflowInfo();
        if (workflowInfo != null && workflowInfo.getVersionApproveDate() != null) {
            updatedDate = workflowInfo.getVersionApproveDate();
        }

        if (updatedDate == null) {
            updatedDate = versionInfo.getVersionCreationDate();
        }
        // Current content set to the Atom Entry
        String name = content.getName();
        // A null name becomes an empty title rather than a missing one.
        entry.setTitle(name != null ? name : "");
        entry.setId(_idFactory.createAtomId(content, request));
        entry.setUpdated(updatedFormat.format(updatedDate));
        // Links are added in the order alternate, edit, then alternate-external if present.
        entry.addLink(altLink);
        entry.addLink(editLink);
        entry.addAuthor(author);

        ExternalContentId externalId = content.getExternalId();

        // Entries without an external id carry only the alternate and edit links.
        if (externalId != null) {
            // The externalId, sent back to the client might have a version in
            // it, we do not want that, it should just be the pure externalId.
            ContentId cleanExternalId = new ExternalContentId(externalId.getExternalId());
            /* Another alternative link, only if the content has external id */
            String extAltHref = readContentLocationResolver.getLocationForContent(
                    cleanExternalId, "", request);

            AtomLink extAltLink = new AtomLinkImpl();

            extAltLink.setRel("alternate-external");
            extAltLink.setHref(extAltHref);
            extAltLink.setType(contentType);
            entry.addLink(extAltLink);
        }

        return entry;
    }

}

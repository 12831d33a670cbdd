/*
 * Reads a candidate's content from the CM server and adds its identity, major name, version,
 * workflow, tags, input template, name and insert-parent reference to a Lucene document as
 * separate fields. populateDocument makes three server reads in turn: the content, the info for
 * its major, and the content of its input template. A ContentOperationFailedException from any of
 * them is rethrown as StandardPolicyDocumentBuilder.NoSuchContentExeption. Any other exception is
 * only logged, and fields added before the failure stay in the document. It always returns false,
 * so it never stops the builders that run after it.
 */
package com.dorvavia.cm.search.index.builder;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.TagInfo;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.WorkflowInfo;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.cm.search.index.builder.impl.LuceneDateFieldUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserId;
import com.dorvavia.util.impl.LuceneDocumentLegacyTranslator;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * {@link DocumentBuilder} that handles basic index fields for a content.
 */
@PublicApi
public class ContentDocumentBuilder implements DocumentBuilder {
    /**
     * Used both as the logger name and as the source class passed to logp.
     */
    private static String CLASS = ContentDocumentBuilder.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    public ContentDocumentBuilder() {
    }

    /**
     * A candidate with a null id adds no fields and returns false.
     */
    public boolean populateDocument(IndexContext indexContext,
            Document document, Candidate candidate) {
        try {

            ContentId id = candidate.getId();

            if (id != null) {
                ContentRead contentRead = indexContext.getCMServer()
                        .getContent(id);

                // The candidate id is replaced here by getContentId() of the read content's id, so
                // "contentid" is built from that value. The read content's own id is indexed
                // separately as "versionedid" further down.
                id = contentRead.getContentId().getContentId();

                LuceneDocumentLegacyTranslator.addToDocument(document, new Field("contentid", id
                        .getContentIdString(), Field.Store.YES,
                        Field.Index.UN_TOKENIZED));

                // Stores the major's name as looked up from the server, not its numeric value, so
                // each document costs one more server call.
                LuceneDocumentLegacyTranslator.addToDocument(document, new Field("major",
                        indexContext.getCMServer().getMajorInfo(
                                id.getMajor()).getName(), Field.Store.YES,
                        Field.Index.UN_TOKENIZED));

                VersionInfo versionInfo = contentRead.getVersionInfo();

                // With no version info, the committer, version and branch fields are all left out.
                // The committer field is also skipped on its own when the committer is null.
                if (versionInfo != null) {
                    UserId committer = versionInfo.getCommittedBy();

                    if (committer != null) {

                        LuceneDocumentLegacyTranslator.addToDocument(document, new Field("committer",
                                committer.getPrincipalIdString(),
                                Field.Store.YES, Field.Index.UN_TOKENIZED));
                    }

                    // The empty-string concatenation turns the version, and below it the branch,
                    // into its string form for an untokenized field.
                    LuceneDocumentLegacyTranslator.addToDocument(document, new Field("version", ""
                            + versionInfo.getVersion(), Field.Store.YES,
                            Field.Index.UN_TOKENIZED));

                    LuceneDocumentLegacyTranslator.addToDocument(document, new Field("branchid", ""
                            + versionInfo.getCreatedOnBranch(),
                            Field.Store.YES, Field.Index.UN_TOKENIZED));

                }

                WorkflowInfo workflowInfo = contentRead.getWorkflowInfo();

                if (workflowInfo != null) {
                    UserId approver = workflowInfo.getApprovedBy();

                    if (approver != null) {
                        LuceneDocumentLegacyTranslator.addToDocument(document, new Field("approver",
                                approver.getPrincipalIdString(),
                                Field.Store.YES, Field.Index.UN_TOKENIZED));
                    }

                    // The approved-date fields are written by LuceneDateFieldUtil using "approved"
                    // as the field prefix.
                    Date approvedDate = workflowInfo.getVersionApproveDate();

                    if (approvedDate != null) {
                        LuceneDateFieldUtil.addDateFields("approved", approvedDate, document);
                    }
                }

                ContentId versioned = contentRead.getContentId();
                LuceneDocumentLegacyTranslator.addToDocument(document, new Field("versionedid",
                        versioned.getContentIdString(), Field.Store.YES,
                        Field.Index.UN_TOKENIZED));

                // Adds one "tag" field per tag, so a document can hold several fields with the
                // same name. No tags means no tag field.
                TagInfo[] allTagInfos = contentRead.getAllTagInfos();

                for (int i = 0; i < allTagInfos.length; i++) {
                    LuceneDocumentLegacyTranslator.addToDocument(document, new Field("tag",
                            allTagInfos[i].getTagName(),
                            Field.Store.YES, Field.Index.UN_TOKENIZED));
                }

                // The input template id is wrapped in a new ContentId before its string form is
                // indexed.
                ContentId inputTemplateId = new ContentId(contentRead.getInputTemplateId());
                LuceneDocumentLegacyTranslator.addToDocument(document, new Field("inputtemplateid",
                        inputTemplateId.getContentIdString(), Field.Store.YES,
                        Field.Index.UN_TOKENIZED));

                // A second read, this time of the input template itself, used only to get its
                // external id. If this read fails, the name and insert-parent fields below are
                // never added.
                ContentRead it = indexContext.getCMServer().getContent(
                        contentRead.getInputTemplateId());
                ExternalContentId itExternalId = it.getExternalId();

                if (itExternalId != null) {
                    LuceneDocumentLegacyTranslator.addToDocument(document, new Field("itexternalid",
                            itExternalId.getExternalId(),
                            Field.Store.YES,
                            Field.Index.UN_TOKENIZED));
                }

                // The name is added twice: as a stored, tokenized "name" field with boost 2, and
                // as an unstored "text" field so that general text searches also match it.
                String name = contentRead.getName();
                if (name != null) {
                    Field nameField = new Field("name", name,
                            Field.Store.YES, Field.Index.TOKENIZED);
                    nameField.setBoost(2f);
                    LuceneDocumentLegacyTranslator.addToDocument(document, nameField);
                    LuceneDocumentLegacyTranslator.addToDocument(document, new Field("text",
                            name,
                            Field.Store.NO, Field.Index.TOKENIZED));
                }

                // Reads the reference stored under group "dorvavia.Parent" and name
                // "insertParentId". When it is absent the result is null and the field is skipped.
                ContentId insertParentId = contentRead.getContentReference(
                        "dorvavia.Parent", "insertParentId");
                if (insertParentId != null) {
                    LuceneDocumentLegacyTranslator.addToDocument(document, new Field("insertparentid",
                            insertParentId.getContentIdString(),
                            Field.Store.YES, Field.Index.UN_TOKENIZED));
                }
            }

        } catch (ContentOperationFailedException e) {
            // Uses the original candidate id rather than the replaced id, so the caller learns
            // which candidate could not be read.
            throw new StandardPolicyDocumentBuilder.NoSuchContentExeption(candidate.getId(), e);
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "populateDocument", "Exception while populating document", e);
        }

        return false;
    }


}

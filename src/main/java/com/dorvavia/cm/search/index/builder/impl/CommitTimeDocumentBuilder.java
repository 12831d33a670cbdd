/*
 * Adds the commit time of the candidate's content to the document as the commit-prefixed date
 * fields built by LuceneDateFieldUtil. The content is read by candidate id through the index
 * context's CM server. A failure to read it is rethrown as NoSuchContentExeption, and any other
 * CMException is logged while indexing continues.
 */
package com.dorvavia.cm.search.index.builder.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.cm.search.index.builder.DocumentBuilder;
import com.dorvavia.cm.search.index.builder.StandardPolicyDocumentBuilder;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;

/**
 * Adds date fields based on the commit time of a content.
 */
public class CommitTimeDocumentBuilder implements DocumentBuilder
{
    private static final Logger LOG = LogUtil.getLog();

    @Override
    public boolean populateDocument(IndexContext indexContext, Document document, Candidate candidate)
    {
        try
        {
            PolicyCMServer cmServer = indexContext.getCMServer();

            ContentId contentId = candidate.getId();

            ContentRead content = cmServer.getContent(contentId);
            // A null commit date would throw NullPointerException inside addDateFields, and
            // neither catch block handles that.
            VersionInfo versionInfo = content.getVersionInfo();

            // With the prefix commit this adds committime, commithour, commitdate, commitmonth and
            // commityear.
            LuceneDateFieldUtil.addDateFields("commit", versionInfo.getVersionCommitDate(), document);
        }
        catch (ContentOperationFailedException e)
        {
            throw new StandardPolicyDocumentBuilder.NoSuchContentExeption(candidate.getId(), e);
        }
        catch (CMException e)
        {
            LOG.log(Level.WARNING, "Exception while populating document", e);
        }

        // Returns false whenever the method does not throw.
        return false;
    }

}

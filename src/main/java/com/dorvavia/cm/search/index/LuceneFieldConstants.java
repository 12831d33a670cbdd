/*
 * Names the Lucene document fields used by the index. As interface members these are implicitly
 * static constants. Time fields are built by joining a prefix to a suffix, so each of the approved
 * and commit groups yields five names.
 */
package com.dorvavia.cm.search.index;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface LuceneFieldConstants
{
    public final String FIELD_INDEX_KEY = "indexkey"; 
    public final String FIELD_CONTENT_ID = "contentid";   
    public final String FIELD_MAJOR = "major";
    public final String FIELD_BRANCH_ID = "branchid";
    public final String FIELD_VERSION = "version";
	public final String FIELD_VERSIONED_ID = "versionedid";
	public final String FIELD_INPUTTEMPLATE_ID = "inputtemplateid";
	public final String FIELD_INPUTTEMPLATE_EXTERNALID = "itexternalid";
	public final String FIELD_INDEX_TIME = "indextime";
    public final String FIELD_TAG = "tag";
    /**
     * These suffixes serve within this interface only as endings joined to the approved and commit
     * prefixes.
     */
    public final String FIELD_TIME_TIME_SUFFIX = "time";
    public final String FIELD_TIME_HOUR_SUFFIX = "hour";
    public final String FIELD_TIME_DATE_SUFFIX = "date";
    public final String FIELD_TIME_MONTH_SUFFIX = "month";
    public final String FIELD_TIME_YEAR_SUFFIX = "year";
    public final String FIELD_APPROVED_TIME_PREFIX = "approved";
    /**
     * Joins to "approvedtime"; the following constants give approvedhour, approveddate,
     * approvedmonth and approvedyear in the same way.
     */
    public final String FIELD_APPROVED_TIME =  FIELD_APPROVED_TIME_PREFIX
    		+ FIELD_TIME_TIME_SUFFIX;
    public final String FIELD_APPROVED_HOUR = FIELD_APPROVED_TIME_PREFIX
    		+ FIELD_TIME_HOUR_SUFFIX;
    public final String FIELD_APPROVED_DATE = FIELD_APPROVED_TIME_PREFIX
            + FIELD_TIME_DATE_SUFFIX;
    public final String FIELD_APPROVED_MONTH = FIELD_APPROVED_TIME_PREFIX
    		+ FIELD_TIME_MONTH_SUFFIX;
    public final String FIELD_APPROVED_YEAR = FIELD_APPROVED_TIME_PREFIX
    		+ FIELD_TIME_YEAR_SUFFIX;
    /**
     * Stands alone rather than being built from the approved prefix.
     */
    public final String FIELD_APPROVER = "approver";
    public final String FIELD_COMMIT_TIME_PREFIX = "commit";
    /**
     * Joins to "committime"; the rest of the group gives commithour, commitdate, commitmonth and
     * commityear.
     */
    public final String FIELD_COMMIT_TIME = FIELD_COMMIT_TIME_PREFIX
    		+ FIELD_TIME_TIME_SUFFIX;
    public final String FIELD_COMMIT_HOUR = FIELD_COMMIT_TIME_PREFIX
    		+ FIELD_TIME_HOUR_SUFFIX;
    public final String FIELD_COMMIT_DATE = FIELD_COMMIT_TIME_PREFIX
            + FIELD_TIME_DATE_SUFFIX;
    public final String FIELD_COMMIT_MONTH = FIELD_COMMIT_TIME_PREFIX
            + FIELD_TIME_MONTH_SUFFIX;
    public final String FIELD_COMMIT_YEAR = FIELD_COMMIT_TIME_PREFIX
            + FIELD_TIME_YEAR_SUFFIX;
    public final String FIELD_COMMITTER = "committer";
 
    /**
     * Plain field names, not built from prefixes or suffixes.
     */
    public final String FIELD_TEXT = "text";
    public final String FIELD_NAME = "name";
    public final String FIELD_INSERT_PARENT_ID = "insertparentid";
    public final String FIELD_MODERATION_STATE = "moderationstate";
    public final String FIELD_SHOW_IN_INBOX = "showininbox";
    public final String FIELD_ONLINE_STATE = "onlinestate";
    public final String FIELD_PENDING_STATE = "pendingstate";
    public final String FIELD_ASSOCIATED_USER = "associateduser";
}

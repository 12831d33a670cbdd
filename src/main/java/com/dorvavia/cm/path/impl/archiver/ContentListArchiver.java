package com.dorvavia.cm.path.impl.archiver;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Takes a ContentId with a content list field called "articles" on it and
 * 
 * * Checks if there is already an article archive reference set (pointing to an
 * existing article archive) on the content. * If not it sorts the
 * articles by last commit (or latest version create time if not committed yet)
 * and sets the new version of the source ContentId's articles content list
 * to this sorted list of references
 * 
 * * An article archive is created and this sorted list is set on the archive
 * too, and a backpointer is set from the source ContentId (new version)
 * to the archive.
 * 
 * Both contents are committed together; if the copy, the backpointer or the
 * commit fails both are aborted.
 */
public class ContentListArchiver {
    private static final Logger LOG = LogUtil.getLog();

    final PolicyCMServer cmServer;
    private final ContentListCopier contentCopier;
    private final ArticleArchive articleArchive;

    private final ContentCommitter contentCommitter;
    
    public ContentListArchiver(PolicyCMServer cmServer, ContentListCopier contentCopier, ArticleArchive articleArchive, ContentCommitter contentCommitter ) {
        this.cmServer = cmServer;
        this.contentCopier = contentCopier;
        this.articleArchive = articleArchive;
        this.contentCommitter = contentCommitter;
    }

    /**
     * Processes each content at most once. If the latest committed version already has an archive
     * reference, it is skipped. Reads come from that committed version, and writes go to a new
     * version created from it.
     */
    public void archiveList(ContentId contentId) throws CMException {
        VersionedContentId latestCommittedVersionId = contentId.getLatestCommittedVersionId();
        ContentRead content = cmServer.getContent(latestCommittedVersionId);
        ContentId archiveId = articleArchive.getArticleArchive(content);

        if (archiveId == null) {
            // needsCopy looks at the unfiltered list. A list whose entries all point to missing
            // content still passes and gets an archive with no entries.
            if (contentCopier.needsCopy(content)) {
                // The new version is made from the same committed version that was read, so the
                // list being rewritten matches the one just checked.
                Policy sourceContent = cmServer.createContentVersion(latestCommittedVersionId);
                int major = cmServer.getMajorByName("Content");
                Policy archiveContent = cmServer.createContent(major, null);
                ContentId archiveContentId = archiveContent.getContentId().getContentId();
                // sourceList is only read. targetList in the new source version is replaced, and
                // archiveList in the fresh archive content receives the same entries.
                ContentList sourceList = content.getContentList("articles");
                ContentList archiveList = ((Content)archiveContent).getContentList("articles");
                ContentList targetList = ((Content)sourceContent).getContentList("articles");
                
                try {
                    contentCopier.sortAndCopyContentList(sourceList, archiveList, targetList);
                    // This back-pointer, once committed, is what later runs find through
                    // getArticleArchive to skip this content.
                    articleArchive.setArticleArchive((Content)sourceContent, archiveContentId);
                } catch (CMException e) {
                    // Both new versions are aborted, as the committer does when the commit fails.
                    cmServer.abortContents(new Policy[] {sourceContent, archiveContent}, true);
                    throw e;
                }
                contentCommitter.commitOrAbortContents(sourceContent, archiveContent);
                // Reached only after a successful commit, because the committer throws otherwise.
                LOG.log(Level.INFO, "Created archive content " + archiveContentId.getContentIdString() + " for " + contentId.getContentIdString()+ ".");
            } else {
                LOG.log(Level.INFO, "Skipping " + contentId.getContentIdString() + ". No articles to archive.");
                // it has no articles
            }
        } else {
            LOG.log(Level.INFO, "Skipping " + contentId.getContentIdString() + ". Article archive already exists.");
        }
    }
    
}

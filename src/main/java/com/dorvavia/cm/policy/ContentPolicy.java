/*
 * Implements the content interface on top of this policy's underlying content, and adds helpers
 * for reading components and files. Writes, file operations and most single-value reads delegate
 * to getContentUnwrapped(). Component, reference, metadata and name lookups walk getContents() in
 * order and return the first non-null value. The name-listing methods merge the names from all
 * those contents into one array. When no content has a name, getName falls back to a descendant
 * policy whose input template external id is "p.ContentName"; that policy is found on first use
 * and cached in the three fields below.
 */
package com.dorvavia.cm.policy;

import com.dorvavia.cm.ComponentDiff;
import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReferenceDiff;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.TagInfo;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.WorkflowInfo;
import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.UserId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;

/**
 * A policy that implements {@link Content} on top of its underlying content.
 *
 * It also contains general utility methods for policies, such as {@link #getContent()},
 * {@link #getComponentNotNull(String, String, String)}, and {@link #getFileStream(String)}.
 */
@PublicApi
public class ContentPolicy extends PolicyImplBase implements Content {
    /**
     * Descendant policy that supplies the name for getName, or null when the search found none;
     * volatile so a thread that sees _hasLookedForPolicyName as true also sees the value written
     * before it.
     */
    private volatile SingleValued _namePolicy;

    /**
     * Becomes true after the first search even when nothing was found, so a policy without a name
     * child is searched only once.
     */
    private volatile boolean _hasLookedForPolicyName;

    /**
     * A zero-length array used only as the lock object that guards the one-time search.
     */
    private final Object[] _lookedForPolicyNameMutex = new Object[0];

    /**
     * Double-checked locking: the outer check skips the lock once the search is done, and the
     * inner check stops a second thread from searching again. _namePolicy is written before the
     * flag, so a reader that sees the flag also sees the policy. The result is the cached policy's
     * value, or null when there is no such policy.
     */
    private String getNameFromChild() throws CMException {
        if (!_hasLookedForPolicyName) {
            synchronized (_lookedForPolicyNameMutex) {
                if (!_hasLookedForPolicyName) {
                    _namePolicy = findContentNamePolicy(this);
                    _hasLookedForPolicyName = true;
                }
            }
        }

        return _namePolicy != null ? _namePolicy.getValue() : null;
    }

    /**
     * Depth-first search in the order of getChildPolicyNames(): a matching child is returned at
     * once, otherwise its own subtree is searched before its next sibling. The first match wins,
     * and null means no match in the whole subtree.
     */
    private SingleValued findContentNamePolicy(Policy policy)
            throws CMException {
        for (Object childName : policy.getChildPolicyNames()) {
            Policy childPolicy = policy.getChildPolicy((String) childName);
            if ("p.ContentName".equals(childPolicy.getInputTemplate().getExternalId().getExternalId())) {
                // The matching child is assumed to implement SingleValued; the cast throws
                // ClassCastException otherwise.
                return (SingleValued) childPolicy;
            } else {
               SingleValued namePolicy = findContentNamePolicy(childPolicy);
               if(namePolicy != null) {
                  return namePolicy;
               }
            }
        }
        return null;
    }

    /**
     * Locking, removal and every setter below act only on getContentUnwrapped(), unlike the
     * getters further down that consult each entry of getContents().
     */
    public void lock() throws CMException {
        getContentUnwrapped().lock();
    }

    public void lock(long expireTimeoutMillis) throws CMException {
        getContentUnwrapped().lock(expireTimeoutMillis);
    }

    public VersionedContentId[] remove() throws CMException {
        return getContentUnwrapped().remove();
    }

    public void setName(String newName) throws CMException {
        getContentUnwrapped().setName(newName);
    }

    public void createDirectory(String path, boolean createParents)
            throws CMException, IOException {
        getContentUnwrapped().createDirectory(path, createParents);
    }

    public void unlock() throws CMException {
        getContentUnwrapped().unlock();
    }

    public void deleteFile(String path) throws CMException, IOException {
        getContentUnwrapped().deleteFile(path);
    }

    public void lockMetaData() throws CMException {
        getContentUnwrapped().lockMetaData();
    }

    public void lockMetaData(long expireTimeoutMillis) throws CMException {
        getContentUnwrapped().lockMetaData(expireTimeoutMillis);
    }

    public void forcedUnlock() throws CMException {
        getContentUnwrapped().forcedUnlock();
    }

    public void setComponent(String groupName, String name, String value)
            throws CMException {
        getContentUnwrapped().setComponent(groupName, name, value);
    }

    public void setComponents(ComponentDiff diff) throws CMException {
        getContentUnwrapped().setComponents(diff);
    }

    public void setContentReference(String groupName, String name,
            ContentId ref) throws CMException {
        getContentUnwrapped().setContentReference(groupName, name, ref);
    }

    public void setContentReferences(ContentReferenceDiff diff)
            throws CMException {
        getContentUnwrapped().setContentReferences(diff);
    }

    public void deleteDirectory(String path, boolean deleteChildren)
            throws CMException, IOException {
        getContentUnwrapped().deleteDirectory(path, deleteChildren);
    }

    public void importFile(String path, InputStream data) throws CMException,
            IOException {
        getContentUnwrapped().importFile(path, data);
    }

    public void setInputTemplateId(ContentId inputTemplateId)
            throws CMException {
        getContentUnwrapped().setInputTemplateId(inputTemplateId);
    }

    public void setOutputTemplateId(String mode, ContentId outputTemplateId)
            throws CMException {
        getContentUnwrapped().setOutputTemplateId(mode, outputTemplateId);
    }

    public void setExternalId(String externalId) throws CMException {
        getContentUnwrapped().setExternalId(externalId);
    }

    public void flushCache() throws CMException {
        getContentUnwrapped().flushCache();
    }

    /**
     * The first non-null name in getContents() order wins, so an earlier content overrides later
     * ones. The child-policy fallback runs only when every content returns null, and it may also
     * yield null.
     */
    public String getName() throws CMException {
        for (Content content : getContents()) {
            String result = content.getName();

            if (result != null) {
                return result;
            }
        }

        return getNameFromChild();
    }

    public ContentFileInfo[] listFiles(String dir, boolean recursive)
            throws CMException, IOException {
        return getContentUnwrapped().listFiles(dir, recursive);
    }

    public long getContentCreationTime() {
        return getContentUnwrapped().getContentCreationTime();
    }

    public UserId getCreatedBy() {
        return getContentUnwrapped().getCreatedBy();
    }

    public LockInfo getLockInfo() {
        return getContentUnwrapped().getLockInfo();
    }

    public TagInfo[] getAllTagInfos() {
        return getContentUnwrapped().getAllTagInfos();
    }

    /**
     * Merges the names from every content. The first non-null array is kept as is, so when only
     * one content contributes, its array is returned unchanged, with its order and any duplicates.
     * Once a second non-empty array arrives, both go into a HashSet, which removes duplicates and
     * loses order. Example: contents returning ["a"], null and ["a","b"] give {a,b}. A result of
     * null means every content returned null. An empty array means at least one returned an empty
     * array and none had names.
     */
    public String[] getComponentGroupNames() throws CMException {
        HashSet<String> nameSet = null;
        String[] result = null;

        for (Content content : getContents()) {
            String[] resultPart = content.getComponentGroupNames();

            // Merge mode starts only after a non-empty result is held or a set exists. An empty
            // first array does not count, so a later non-empty array simply replaces it.
            if ((result != null && result.length > 0) || nameSet != null) {
                if (resultPart != null && resultPart.length > 0) {
                    if (nameSet == null) {
                        // The set is seeded with the names held so far, and result is cleared so
                        // that the final conversion from the set supplies the answer.
                        nameSet = new HashSet<String>(Arrays.asList(result));
                        result = null;
                    }
                    nameSet.addAll(Arrays.asList(resultPart));
                }
            } else if (resultPart != null) {
                result = resultPart;
            }
        }
        // Only a merge of two or more non-empty arrays reaches here, and the array order then
        // follows HashSet iteration, not the order of the contents.
        if (nameSet != null) {
            result = nameSet.toArray(new String[nameSet.size()]);
        }

        return result;
    }

    /**
     * Same merge as getComponentGroupNames, applied to the component names of one group. A group
     * that exists in several contents yields the union of its names.
     */
    public String[] getComponentNames(String groupName) throws CMException {
        HashSet<String> nameSet = null;
        String[] result = null;

        for (Content content : getContents()) {
            String[] resultPart = content.getComponentNames(groupName);

            if ((result != null && result.length > 0) || nameSet != null) {
                if (resultPart != null && resultPart.length > 0) {
                    if (nameSet == null) {
                        nameSet = new HashSet<String>(Arrays.asList(result));
                        result = null;
                    }
                    nameSet.addAll(Arrays.asList(resultPart));
                }
            } else if (resultPart != null) {
                result = resultPart;
            }
        }
        if (nameSet != null) {
            result = nameSet.toArray(new String[nameSet.size()]);
        }

        return result;
    }

    /**
     * The first non-null value across getContents() wins. An empty string counts as a value and
     * stops the search, because only null is skipped.
     */
    public String getComponent(String groupName, String name)
            throws CMException {
        for (Content content : getContents()) {
            String result = content.getComponent(groupName, name);

            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * Same merge as getComponentGroupNames, applied to content reference group names.
     */
    public String[] getContentReferenceGroupNames() throws CMException {
        HashSet<String> nameSet = null;
        String[] result = null;

        for (Content content : getContents()) {
            String[] resultPart = content.getContentReferenceGroupNames();

            if ((result != null && result.length > 0) || nameSet != null) {
                if (resultPart != null && resultPart.length > 0) {
                    if (nameSet == null) {
                        nameSet = new HashSet<String>(Arrays.asList(result));
                        result = null;
                    }
                    nameSet.addAll(Arrays.asList(resultPart));
                }
            } else if (resultPart != null) {
                result = resultPart;
            }
        }
        if (nameSet != null) {
            result = nameSet.toArray(new String[nameSet.size()]);
        }

        return result;
    }

    /**
     * Same merge as getComponentGroupNames, applied to the reference names within one group.
     */
    public String[] getContentReferenceNames(String groupName)
            throws CMException {
        HashSet<String> nameSet = null;
        String[] result = null;

        for (Content content : getContents()) {
            String[] resultPart = content.getContentReferenceNames(groupName);

            if ((result != null && result.length > 0) || nameSet != null) {
                if (resultPart != null && resultPart.length > 0) {
                    if (nameSet == null) {
                        nameSet = new HashSet<String>(Arrays.asList(result));
                        result = null;
                    }
                    nameSet.addAll(Arrays.asList(resultPart));
                }
            } else if (resultPart != null) {
                result = resultPart;
            }
        }
        if (nameSet != null) {
            result = nameSet.toArray(new String[nameSet.size()]);
        }

        return result;
    }

    /**
     * The first non-null reference across getContents() wins. Earlier contents shadow later ones
     * for the same group and name.
     */
    public ContentId getContentReference(String groupName, String name)
            throws CMException {
        for (Content content : getContents()) {
            ContentId result = content.getContentReference(groupName, name);

            if (result != null) {
                return result;
            }
        }

        return null;
    }

    public ContentFileInfo getFileInfo(String path) throws CMException,
            IOException {
        return getContentUnwrapped().getFileInfo(path);
    }

    public void exportFile(String path, OutputStream data)
            throws CMException, IOException {
        getContentUnwrapped().exportFile(path, data);
    }

    public ContentId getInputTemplateId() throws CMException {
        return getContentUnwrapped().getInputTemplateId();
    }

    public ContentId getOutputTemplateId(String mode) throws CMException {
        return getContentUnwrapped().getOutputTemplateId(mode);
    }

    public ExternalContentId getExternalId() throws CMException {
        return getContentUnwrapped().getExternalId();
    }

    public ContentId[] getReferringContentIds(int versionFlag, String groupName,
            String name) throws CMException {
        return getContentUnwrapped().getReferringContentIds(versionFlag, groupName, name);
    }

    public void clearCache() throws CMException {
        getContentUnwrapped().clearCache();
    }

    public VersionInfo getVersionInfo() {
        return getContentUnwrapped().getVersionInfo();
    }

    public int getLatestCommittedVersion() {
        return getContentUnwrapped().getLatestCommittedVersion();
    }

    public boolean isUnversionedContent() {
    	return getContentUnwrapped().isUnversionedContent();
    }

    /**
     * Metadata is looked up like components: the first non-null value across getContents(), where
     * an empty string counts as found.
     */
    public String getMetaDataComponent(String groupName, String name)
            throws CMException {
        for (Content content : getContents()) {
            String result = content.getMetaDataComponent(groupName, name);

            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * Same merge as getComponentGroupNames, applied to metadata component group names.
     */
    public String[] getMetaDataComponentGroupNames() throws CMException {
        HashSet<String> nameSet = null;
        String[] result = null;

        for (Content content : getContents()) {
            String[] resultPart = content.getMetaDataComponentGroupNames();

            if ((result != null && result.length > 0) || nameSet != null) {
                if (resultPart != null && resultPart.length > 0) {
                    if (nameSet == null) {
                        nameSet = new HashSet<String>(Arrays.asList(result));
                        result = null;
                    }
                    nameSet.addAll(Arrays.asList(resultPart));
                }
            } else if (resultPart != null) {
                result = resultPart;
            }
        }
        if (nameSet != null) {
            result = nameSet.toArray(new String[nameSet.size()]);
        }

        return result;
    }

    /**
     * Same merge as getComponentGroupNames, applied to the metadata component names of one group.
     */
    public String[] getMetaDataComponentNames(String groupName)
            throws CMException {
        HashSet<String> nameSet = null;
        String[] result = null;

        for (Content content : getContents()) {
            String[] resultPart = content.getMetaDataComponentNames(groupName);

            if ((result != null && result.length > 0) || nameSet != null) {
                if (resultPart != null && resultPart.length > 0) {
                    if (nameSet == null) {
                        nameSet = new HashSet<String>(Arrays.asList(result));
                        result = null;
                    }
                    nameSet.addAll(Arrays.asList(resultPart));
                }
            } else if (resultPart != null) {
                result = resultPart;
            }
        }
        if (nameSet != null) {
            result = nameSet.toArray(new String[nameSet.size()]);
        }

        return result;
    }

    public WorkflowInfo getWorkflowInfo() {
        return getContentUnwrapped().getWorkflowInfo();
    }

    public boolean checkPermission(String permission, boolean checkSessionKey) {
        return getContentUnwrapped().checkPermission(permission, checkSessionKey);
    }

    public ContentId getSecurityParentId() {
        return getContentUnwrapped().getSecurityParentId();
    }

    public AclId getAclId() {
        return getContentUnwrapped().getAclId();
    }

    public void setSecurityParentId(ContentId securityParentId)
            throws CMException {
        getContentUnwrapped().setSecurityParentId(securityParentId);
    }

    public AclId createAcl() throws CMException {
        return getContentUnwrapped().createAcl();
    }

    public void removeAcl() throws CMException {
        getContentUnwrapped().removeAcl();
    }

    /**
     * This write goes to the unwrapped content only, although metadata reads consult every
     * content.
     */
    public void setMetaDataComponent(String groupName, String name, String value)
            throws CMException {
        getContentUnwrapped().setMetaDataComponent(groupName, name, value);
    }

    /**
     * Hands the call to the parent policy when there is one. Only a policy without a parent
     * answers with itself, so nested policies resolve to what their parent returns.
     */
    public Content getContent() {
        return getParentPolicy() != null ? getParentPolicy().getContent() : this;
    }

    /**
     * Reads through getComponent, so the value comes from the first content that has it. A null
     * from that lookup is what StringUtil replaces with defaultValue.
     */
    public String getComponentNotNull(String groupName, String name,
            String defaultValue) throws CMException {
        return StringUtil.notNull(getComponent(groupName, name), defaultValue);
    }

    /**
     * The typed getters below pass the possibly null string from getComponent to StringUtil
     * together with the caller's default.
     */
    public int getComponentAsInt(String groupName, String name, int defaultValue)
            throws CMException {
        return StringUtil.toInt(getComponent(groupName, name), defaultValue);
    }

    public long getComponentAsLong(String groupName, String name,
            long defaultValue) throws CMException {
        return StringUtil.toLong(getComponent(groupName, name), defaultValue);
    }

    public double getComponentAsDouble(String groupName, String name,
            double defaultValue) throws CMException {
        return StringUtil.toDouble(getComponent(groupName, name), defaultValue);
    }

    public boolean getComponentAsBoolean(String groupName, String name,
            boolean defaultValue) throws CMException {
        return StringUtil.toBool(getComponent(groupName, name), defaultValue);
    }

    /**
     * Exports the whole file into a memory buffer, then wraps a copy of the bytes, so a large file
     * takes memory in proportion to its size. A FileNotFoundException from exportFile becomes a
     * null return, while any other IOException or a CMException reaches the caller.
     */
    public InputStream getFileStream(String path) throws CMException,
            IOException {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            exportFile(path, os);

            return new ByteArrayInputStream(os.toByteArray());
        } catch (FileNotFoundException ignore) {
            return null;
        }
    }
}

/*
 * Manages a user's stored quick-create preferences. On first use, each public list getter seeds
 * the customLinks duplicator from the defaultSource category, sets the
 * defaultPreferencesInitialized flag and, under an unversioned lock, commits the top policy. Later
 * calls see the flag and skip seeding. Available items come from the availableSource category and
 * stored entries from the duplicator, both read through a reader made in initSelf.
 */
package com.dorvavia.cm.app.quickcreator.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.quickcreator.QuickCreatorConfigurationItem;
import com.dorvavia.cm.app.quickcreator.QuickCreatorConfigurationReader;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.collections.LockReferencePool;

import java.util.List;

public class QuickCreatorPreferencesPolicy extends ContentPolicy {
    private static final String DEFAULT_PREFERENCES_INITIALIZED_COMPONENT = "defaultPreferencesInitialized";

    private QuickCreatorConfigurationReader configReader;

    /**
     * Shared by every instance and keyed by versioned content id; ensureInitialized synchronizes
     * on the object it returns for this policy's id.
     */
    private static final LockReferencePool<VersionedContentId> syncLocks = new LockReferencePool<VersionedContentId>();

    @Override
    protected void initSelf() {
        super.initSelf();

        configReader = new QuickCreatorConfigurationReader(getCMServer());
    }

    public boolean hasQuickCreatorPreferences() throws CMException {
        // A missing flag reads as false, meaning defaults have not yet been seeded.
        return getComponentAsBoolean(DEFAULT_PREFERENCES_INITIALIZED_COMPONENT, false);
    }

    /**
     * Get content list configuration for quickcreator from basic configuration
     * source.
     */
    public List<QuickCreatorConfigurationItem> getDefaultItems() throws CMException {
        // Seeding runs first even though the default list itself is read straight from the
        // category.
        ensureInitialized();
        return getDefaultItemsInternal();
    }

    public List<QuickCreatorConfigurationItem> getAvailableItems() throws CMException {
        ensureInitialized();
        ContentId availableSource = PolicyUtil.getIdParameter("availableSource", this);
        return configReader.getConfiguredItems(availableSource);
    }

    public List<QuickCreatorConfigurationItem> getQuickCreatorPreferences() throws CMException {
        ensureInitialized();
        QuickCreatorDuplicatorPolicy duplicator = getDuplicatorPolicy();
        return duplicator.getQuickCreatorConfiguration();
    }

    private QuickCreatorDuplicatorPolicy getDuplicatorPolicy() throws CMException {
        return (QuickCreatorDuplicatorPolicy) getChildPolicy("customLinks");
    }

    private void setQuickCreatorPreferencesInitalized() throws CMException {
        setComponent(DEFAULT_PREFERENCES_INITIALIZED_COMPONENT, "true");
    }

    private List<QuickCreatorConfigurationItem> getDefaultItemsInternal() throws CMException {
        ContentId defaultSource = PolicyUtil.getIdParameter("defaultSource", this);
        return configReader.getConfiguredItems(defaultSource);
    }

    private void ensureInitialized() {
        try {
            LockReferencePool.Lock lock = syncLocks.get(getContentId());
            synchronized (lock) {
                // The flag is checked again inside the lock, so a caller that waited while another
                // seeded finds it set and does not add the defaults a second time.
                if (!hasQuickCreatorPreferences()) {
                    QuickCreatorDuplicatorPolicy duplicator = getDuplicatorPolicy();
                    List<QuickCreatorConfigurationItem> defaultItems = getDefaultItemsInternal();
                    duplicator.initializeDefaultOptions(defaultItems);
                    setQuickCreatorPreferencesInitalized();

                    LockInfo lockInfo = getContent().getLockInfo();
                    // The top policy is committed here only under an unversioned lock; otherwise
                    // this method leaves the seeded changes uncommitted.
                    if (lockInfo.isUnversionedLock()) {
                        Policy topPolicy = PolicyUtil.getTopPolicy(this);
                        getCMServer().commitContent(topPolicy);
                    }
                }
            }
        } catch (CMException e) {
            // A CM failure during seeding surfaces from the calling getter as CMRuntimeException.
            throw new CMRuntimeException(e);
        }
    }

}

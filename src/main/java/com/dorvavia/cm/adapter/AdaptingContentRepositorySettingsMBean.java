/*
 * Read-only management view of AdaptingContentRepositorySettings, exposing only its getters as
 * attributes.
 */
package com.dorvavia.cm.adapter;

public interface AdaptingContentRepositorySettingsMBean {

    public int getMajorId();

    public String getMajorName();

    public boolean getRecordChanges();

    public String getSecurityParent();

    public long getChangesUpdateInterval();


}

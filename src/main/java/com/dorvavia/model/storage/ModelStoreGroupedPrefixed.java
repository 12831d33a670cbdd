/*
 * Wraps another ModelStoreGrouped and forwards every call to it, rewriting the group argument of
 * group-based calls through buildPath so they land under a fixed prefix. Calls that take no group
 * (root attributes, isChildStore, clear(), toString) are passed straight through. A null prefix is
 * stored as the empty string, so group names then pass through as given.
 */
package com.dorvavia.model.storage;

import com.dorvavia.model.ModelStoreGrouped;
import com.dorvavia.model.ModelType;

/**
 * Adds a static prefix to all group names for a ModelStoreGrouped.
 */
public class ModelStoreGroupedPrefixed implements ModelStoreGrouped {

    protected ModelStoreGrouped _modelStore;

    protected String _prefix;

    public ModelStoreGroupedPrefixed(ModelStoreGrouped modelStore, String prefix) {
        _modelStore = modelStore;
        _prefix     = (prefix != null ? prefix : "");
    }

    @Override
    public String toString() {
        return _modelStore.toString();
    }

    @Override
    public Object getAttribute(ModelType modelType, String name, ModelType valueModelType) {
        return _modelStore.getAttribute(modelType, name, valueModelType);
    }

    @Override
    public void setAttribute(ModelType modelType, String name, Object value, ModelType valueModelType) {
        _modelStore.setAttribute(modelType, name, value, valueModelType);
    }

    @Override
    public Object getAttribute(ModelType modelType, String group, String name, ModelType valueModelType) {
        String groupName = buildPath(group);

        return _modelStore.getAttribute(modelType, groupName, name, valueModelType);
    }

    @Override
    public void setAttribute(ModelType modelType, String group, String name, Object value, ModelType valueModelType) {
        String groupName = buildPath(group);

        _modelStore.setAttribute(modelType, groupName, name, value, valueModelType);
    }

    @Override
    public String[] getAttributeNames(String group) {
        String groupName = buildPath(group);

        return _modelStore.getAttributeNames(groupName);
    }

    @Override
    public boolean isChildStore() {
        return _modelStore.isChildStore();
    }

    /**
     * The whole-store clear is forwarded without a group, so no prefix limits it.
     */
    @Override
    public void clear() {
        _modelStore.clear();
    }

    @Override
    public void clear(String group) {
        String groupName = buildPath(group);

        _modelStore.clear(groupName);
    }

    /**
     * With prefix "a", a blank or whitespace-only group gives "a" and group "b" gives "a/b". With
     * a blank prefix, the group is returned as given. The group is never trimmed in the result, so
     * " b" becomes "a/ b".
     */
    private String buildPath(String group) {
        String path;
        if (group == null) {
            // Null is rejected here, whereas a blank group maps to the prefix itself.
            throw new IllegalArgumentException("Group name can not be null");
        } else {
            path = _prefix;

            if(group.trim().length() > 0) {
                if(_prefix.trim().length() > 0) {
                    path = _prefix + "/" + group;
                } else {
                    path = group;
                }
            }
        }

        return path;
    }
}

/*
 * Stores model attributes as named entries in a Content, split into groups. Each attribute is
 * either a string component or a content reference. Calls without a group, or with a null group,
 * use the default group fixed at construction. Values whose type can export to a string are
 * written as strings, and read back through that type's import. Listing names and clearing cover
 * both the component and the reference namespaces. Content errors are rethrown as unchecked
 * RuntimeExceptions.
 */
package com.dorvavia.model.storage.legacy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.model.ModelAttributeList;
import com.dorvavia.model.ModelStoreGrouped;
import com.dorvavia.model.ModelType;

import java.util.HashSet;
import java.util.Vector;

public class ModelStoreInContent implements ModelAttributeList, ModelStoreGrouped
{
    protected Content _content;
    protected String _defaultGroupName;

    public ModelStoreInContent(Content content, String defaultGroupName)
    {
        _content = content;
        // A null default group name is replaced at construction, so later group fallbacks never
        // pass null to the Content.
        _defaultGroupName =
            (defaultGroupName != null) ?  defaultGroupName : "";
    }

    public String toString()
    {
        return _defaultGroupName + " " + _content.toString();
    }

    public Content getContentData()
    {
        return _content;
    }

    public String[] getAttributeNames()
    {
        return getAttributeNames(_defaultGroupName);
    }

    public Object getAttribute(ModelType valType, String name,
                               ModelType inType)
    {
        return getAttribute(valType, _defaultGroupName, name, inType);
    }

    public void setAttribute(ModelType valType, String name, Object value,
                             ModelType inType)
    {
        setAttribute(valType, _defaultGroupName, name, value, inType);
    }

    public Object getAttribute(ModelType valType, String group,
                               String name, ModelType inType)
    {
        String groupName = (group != null) ? group : _defaultGroupName;
        
        try {
            String s = _content.getComponent(groupName, name);
            // A component takes precedence over a reference of the same name; the reference is
            // looked up only when no component string exists.
            if (s != null) {
                // Without an inType that supports string import, the raw component string is
                // returned unchanged.
                if (inType != null && inType.hasStringExportImportSupport()) {
                    Object v = inType.importFromString(s);
                    return v;
                } else {
                    return s;
                }
            } else {
                return _content.getContentReference(groupName, name);
            }
        } catch (CMException e) {
            throw new RuntimeException(e);
        }
    }

    public void setAttribute(ModelType valType, String group,
                             String name, Object b, ModelType inType)
    {
        String groupName = (group != null) ? group: _defaultGroupName;

        try {
            // The order of checks matters: ContentId values become references and String values
            // are stored as they are, both before any conversion is tried. A String is therefore
            // never passed to exportToString.
            if (b instanceof ContentId) {
                _content.setContentReference(groupName, name, (ContentId)b);
            } else if (b instanceof String) {
                _content.setComponent(groupName, name, (String)b);
            } else if (inType != null && inType.hasStringExportImportSupport()) {
                String s = inType.exportToString(b);

                _content.setComponent(groupName, name, s);
            } else {
                // Any other value without a string-capable inType is rejected here. A null value
                // with such an inType also lands here, and b.getClass() then throws
                // NullPointerException.
                throw new RuntimeException("setAttribute failed for value of " +
                                           "class " + b.getClass().getName() +
                                           " " + inType);
            }
        } catch (CMException e) {
            throw new RuntimeException(e);
        }
    }

    public String[] getAttributeNames(String group)
    {
        String groupName = group != null ? group : _defaultGroupName;
        
        try {
            String[] componentNames = _content.getComponentNames(groupName);
            String[] referenceNames = _content.getContentReferenceNames(groupName);

            // Component and reference names, without duplicates, in first-seen order
            HashSet seen = new HashSet();
            Vector names = new Vector();
            for (int i = 0; i < componentNames.length; i++) {
                String name = componentNames[i];
                if (!seen.contains(name)){
                    seen.add(name);
                    names.add(name);
                }
            }
            // Reference names are added after component names, so a name present in both keeps its
            // component position. For example, components [a, b] and references [b, c] give [a, b,
            // c].
            for (int i = 0; i < referenceNames.length; i++) {
                String name = referenceNames[i];
                if (!seen.contains(name)){
                    seen.add(name);
                    names.add(name);
                }
            }
            return (String[])names.toArray(new String[0]);

        } catch (CMException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isChildStore() {
        return false;
    }

    public void clear() {
        clear(_defaultGroupName);
    }


    /**
     * Names are collected once, before any entry is changed. Each name then has both its component
     * and its reference set to null, because a name may exist in either namespace or in both.
     */
    public void clear(String group) {
        String groupName = (group != null) ? group: _defaultGroupName;

        String[] names = getAttributeNames(groupName);
        try {
        for (int i = 0; i < names.length; i++) {
            _content.setComponent(groupName, names[i], null);
            _content.setContentReference(groupName, names[i], null);
        }
        } catch (CMException e) {
            throw new RuntimeException(e);
        }
    }
}

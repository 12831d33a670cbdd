package com.dorvavia.model.storage;

import com.dorvavia.ejb.cm.ServiceLegacyUtil;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelAttributeList;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelStoreGrouped;
import com.dorvavia.model.ModelType;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentDataRead;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * ModelStoreGrouped that stores to ContentData
 * <p/>
 * Groups & names directly map to groups & names in the CMS. The attributes of the model
 * root are stored into the group that is specified as the "group" argument in the constructor,
 * and other attributes into the group given to the getAttribute / setAttribute methods.
 * <p/>
 * The model type name of a stored value is kept in component "p.mt" of group "group/name".
 */
public class ModelStoreInServiceContent implements ModelStoreGrouped, ModelAttributeList, ModelStoreFile {

    protected ContentDataRead _contentData;

    protected String _groupName;

    protected String[] _attrNames;

    protected String[] _groupNames;

    /**
     * When false, names are re-read from the content data on every call.
     */
    protected boolean _cacheNames = true;

    private final ModelDomain _domain;

    /**
     * Create ModelStoreGrouped that stores to ContentData
     *
     * @param groupName   the group under which the models of this ModelStore are stored. If null,
     *                    the empty group name is used.
     * @param modelDomain the domain holding the model types to be used for persistence
     */
    public ModelStoreInServiceContent(ModelDomain modelDomain,
                                      ContentDataRead contentDataRead,
                                      String groupName) {
        _domain      = modelDomain;
        _contentData = contentDataRead;

        // A null group becomes "", the same group StorageInServiceContent uses.
        if (groupName == null) {
            groupName = "";
        }

        _groupName = groupName;
    }

    public void setNamesCachable(boolean namesAreCachable) {
        _cacheNames = namesAreCachable;
    }

    @Override
    public String toString() {
        return _groupName + " " + _contentData.toString();
    }

    public ContentDataRead getContentData() {
        return _contentData;
    }

    public void setContentData(ContentDataRead cdr) {
        _contentData = cdr;
        _attrNames   = null;
        _groupNames  = null;
    }

    public String getGroupName() {
        return _groupName;
    }

    public void setGroupName(String groupName) {
        _groupName = groupName;
        _attrNames = null;
    }

    @Override
    public void clear(String groupName) {
        // Always throws, so clear() throws too.
        throw new RuntimeException("clear not supported");
    }

    @Override
    public void clear() {
        clear(_groupName);
    }

    /**
     * Attribute names of this store's group; cached unless name caching is disabled.
     */
    @Override
    public String[] getAttributeNames() {
        // A cache is used only when it is set and caching is on. setAttribute resets both caches.
        if (_attrNames != null && _cacheNames) {
            return _attrNames;
        }

        _attrNames = getAttributeNames(_groupName);

        return _attrNames;
    }


    /**
     * Names of the components and content references in the group, without duplicates.
     *
     * @return the group names if groupName is null
     */
    @Override
    public String[] getAttributeNames(String groupName) {
        // A null group lists the top-level groups instead of attribute names.
        if (groupName == null) {
            return getGroupNames();

        }


        String[] compNames = _contentData.getComponentNames(groupName);
        String[] refNames  = _contentData.getContentReferenceNames(groupName);

        // The set removes duplicates and the list keeps the order: component names first, then
        // reference names not already seen. Example: components [a, b] and references [b, c] give
        // [a, b, c].
        HashSet<String> names   = new HashSet<String>();
        List<String> namesVec = new ArrayList<String>();

        for (int i = 0; i < compNames.length; i++) {
            String s = compNames[i];

            if (!names.contains(s)) {
                names.add(s);
                namesVec.add(s);
            }
        }

        for (int i = 0; i < refNames.length; i++) {
            String s = refNames[i];

            if (!names.contains(s)) {
                names.add(s);
                namesVec.add(s);
            }
        }

        String[] attrNames = namesVec.toArray(new String[0]);

        return attrNames;
    }

    /**
     * get groups that are at top level.
     */
    public String[] getGroupNames() {
        // Same merge as getAttributeNames. The result is stored even when caching is off, but it
        // is only read back when caching is on.
        if (_groupNames != null && _cacheNames) {
            return _groupNames;
        }

        String[] compNames = _contentData.getComponentGroupNames();
        String[] refNames  = _contentData.getContentReferenceGroupNames();

        HashSet<String> names   = new HashSet<String>();
        List<String> namesVec = new ArrayList<String>();

        for (int i = 0; i < compNames.length; i++) {
            String s = compNames[i];

            if (!names.contains(s)) {
                names.add(s);
                namesVec.add(s);
            }
        }

        for (int i = 0; i < refNames.length; i++) {
            String s = refNames[i];

            if (!names.contains(s)) {
                names.add(s);
                namesVec.add(s);
            }
        }

        _groupNames = namesVec.toArray(new String[0]);

        return _groupNames;
    }

    @Override
    public Object getAttribute(ModelType modelType, String name, ModelType valueModelType) {
        return getAttribute(modelType, _groupName, name, valueModelType);
    }

    @Override
    public void setAttribute(ModelType modelType, String name, Object value, ModelType valueModelType) {
        setAttribute(modelType, _groupName, name, value, valueModelType);
    }

    @Override
    public Object getAttribute(ModelType modelType, String groupName, String name, ModelType valueModelType) {
        // The component is checked before the reference, so a name stored as both reads as the
        // component.
        String s = _contentData.getComponent(groupName, name);

        // A stored model type name overrides the given value model type
        String typeName = _contentData.getComponent(groupName + "/" + name, "p.mt");

        // Without a stored type name, the caller's valueModelType is used.
        if (typeName != null) {
            valueModelType = _domain.getModelType(typeName);
        }

        // The string is imported only if the type supports string import. Otherwise it is returned
        // raw. With no component, the content reference is returned, which may be null.
        if (s != null) {
            if (valueModelType != null) {
                if (valueModelType.hasStringExportImportSupport()) {
                    Object v = valueModelType.importFromString(s);

                    return v;
                }
            }

            return s;
        }

        return _contentData.getContentReference(groupName, name);
    }

    @Override
    public void setAttribute(ModelType modelType, String groupName, String name, Object value,
                             ModelType ignoredModelType) {
        // Only a writable ContentData can be changed. A read-only view throws here.
        if (!(_contentData instanceof ContentData)) {
            throw new RuntimeException("contentData is read only");
        }

        ContentData cd = (ContentData) _contentData;
        // A write may add names, so both name caches are dropped.
        _attrNames  = null;
        _groupNames = null;
        ModelType valueModelType;

        if (value instanceof Model) {
            valueModelType = ((Model) value).getModelType();
        } else if (value != null) {
            valueModelType = _domain.getOrCreateModelTypeBean(value.getClass(), true);
        } else {
            valueModelType = null;
        }

        // Record the value's model type so that getAttribute can import it again
        if (valueModelType != null) {
            cd.setComponent(groupName + "/" + name, "p.mt", valueModelType.getName());
        }

        // Null clears both the component and the reference, so neither is left to shadow the other
        // on read. A type name stored for an earlier value is kept.
        if (value == null) {
            cd.setComponent(groupName, name, (String) value);
            cd.setContentReference(groupName, name, (ContentId) value);
        } else if (value instanceof ContentId) {
            cd.setContentReference(groupName, name, (ContentId) value);
        } else if (value instanceof String) {
            cd.setComponent(groupName, name, (String) value);
        } else {
            // Other values must support string export. When this throws, the type name component
            // has already been written.
            if (valueModelType == null || !valueModelType.hasStringExportImportSupport()) {
                throw new RuntimeException("setAttribute failed for value of class " + value.getClass().getName() +
                        " valueModelType=" + valueModelType + (valueModelType != null ?
                        ", stringExportImport=" + valueModelType.hasStringExportImportSupport() : ""));
            } else {
                String s = valueModelType.exportToString(value);

                cd.setComponent(groupName, name, s);
            }
        }
    }

    @Override
    public boolean isChildStore() {
        return false;
    }

    @Override
    public void addFile(String path)
    {
        if (!(_contentData instanceof ContentData))
            throw new RuntimeException("contentData is read only");

        ContentData cd = (ContentData) _contentData;

        try
        {
            // Files go into group "dorvavia.v9files" keyed by path. The value is a URI built from
            // the content's real id and the path. An invalid path throws RuntimeException.
            cd.setFile("dorvavia.v9files", path, ServiceLegacyUtil.createURI(cd.getRealContentId(), path).toString());
        }
        catch (URISyntaxException e)
        {
            throw new RuntimeException("Couldn't add file due to invalid path: " + e);
        }
    }
}

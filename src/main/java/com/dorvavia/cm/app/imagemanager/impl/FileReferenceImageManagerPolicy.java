/*
 * Acts as an image manager whose single image set comes from a file inside another content item.
 * The content reference named by the referenceGroup and referenceName parameters is resolved to a
 * versioned id, and the imageNamePath model path in that content gives the file path. initSelf
 * reads these parameters and calls initChilds, which builds the set and registers it as the only
 * child policy. getSelectedImage and getImages rebuild the set whenever it is missing or no longer
 * current, swapping the old child out of childPolicies and childPolicyNames.
 */
package com.dorvavia.cm.app.imagemanager.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.imagemanager.ImageManagerPolicy;
import com.dorvavia.cm.app.imagemanager.ImageSetPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policymvc.PolicyModelDomain;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelPathUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Image manager based on a content reference that is assumed to contain
 * a file.
 */
public class FileReferenceImageManagerPolicy extends ImageManagerPolicy
{
    /**
     * Group and name of the content reference on this content that points to the content holding
     * the image.
     */
    private String _referenceGroup;
    private String _referenceName;

    /*
     * The current image set, recreated when it is no longer current.
     */
    private volatile FileReferenceImageSetPolicy _image;
    
    /**
     * Model path, inside the referred content, to the image file name.
     */
    private String _modelPathToImagePath;

    /**
     * Used to read the referred content's model when looking up the image path.
     */
    private final PolicyModelDomain _policyModelDomain;
    
    public FileReferenceImageManagerPolicy(CmClient cmClient) {
        _policyModelDomain = cmClient.getPolicyModelDomain();
    }

    protected void initSelf()
    {
        super.initSelf();
        
        // Editing is always allowed for this manager.
        _allowEdit = true;
        
        _referenceGroup = PolicyUtil.getParameter("referenceGroup", this);
        _referenceName = PolicyUtil.getParameter("referenceName", this);
        _modelPathToImagePath = PolicyUtil.getParameter("imageNamePath", this);
        
        try {
            // initChilds declares CMException but initSelf cannot, so the failure is rethrown
            // unchecked.
            initChilds();
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }
    }

    @Override
    protected InputTemplate getImageSetPolicyInputTemplate() throws CMException {
        return (InputTemplate) 
                getCMServer().getPolicy(new ExternalContentId("p.FileReferenceImageSet"));
    }

    private FileReferenceImageSetPolicy createImageSet() throws CMException {
        VersionedContentId referredContentId = getReferredContentId();
        
        // Without a reference there is no image set; getSelectedImage then returns null and
        // getImages an empty array.
        if (referredContentId == null) {
            return null;
        }

        String imagePath = getImagePath(referredContentId);

        // The versioned id string and the image path, joined by a slash, are passed to
        // getNameForImageSetPolicy to name the child.
        String pathWithVersionedReferredId = referredContentId.getContentIdString() + "/" + imagePath;
        
        FileReferenceImageSetPolicy imageSet =
            (FileReferenceImageSetPolicy) createNewChildPolicy(getNameForImageSetPolicy(pathWithVersionedReferredId));

        imageSet.setReferredContentId(referredContentId);

        imageSet.setImagePath(imagePath);

        return imageSet;
    }

    private String getImagePath(ContentId referredContentId) throws CMException
    {
        // A missing model and a missing value at the model path both end in the CMException below.
        Model model = _policyModelDomain.getModel(referredContentId);

        String imagePath = null;
        
        if (model != null) {
            imagePath = (String) ModelPathUtil.get(model, _modelPathToImagePath);
        }

        if (imagePath == null) {
            throw new CMException(
                    String.format("Couldn't find image path at %s in %s", 
                                  _modelPathToImagePath, 
                                  referredContentId.getContentIdString()));
        }

        return imagePath;
    }

    /**
     * Synchronized so concurrent callers do not both rebuild the set; the result is null when no
     * reference is set.
     */
    public synchronized ImageSetPolicy getSelectedImage()
        throws CMException
    {
        if (_image == null || ! _image.isCurrent()) {
            // Passing the stale set lets refreshImage drop its child entries before the new one is
            // added.
            refreshImage(_image);
        }
        
        return _image;
    }

    private void refreshImage(FileReferenceImageSetPolicy image) throws CMException {
        if (image != null) {
            childPolicies.remove(image.getPolicyName());
            childPolicyNames.remove(image.getPolicyName());
        }
        
        FileReferenceImageSetPolicy newImage = createImageSet();

        // _image is replaced even by null, so a removed reference clears the selection.
        _image = newImage;

        if (newImage != null) {
            childPolicies.put(newImage.getPolicyName(), newImage);
            childPolicyNames.add(newImage.getPolicyName());
        }
    }
    
    public ImageSetPolicy[] getImages()
    {
        ImageSetPolicy image = null;
        
        try {
            image = getSelectedImage();
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }
        
        // The result holds zero or one entries.
        if (image == null) {
            return new ImageSetPolicy[0];
        } else {
            return new ImageSetPolicy[] { image };
        }
    }

    /**
     * Returns the image content, if set.
     */
    private VersionedContentId getReferredContentId()
        throws CMException
    {
        ContentId ref = getContent().getContentReference(_referenceGroup, _referenceName);
        
        if (ref == null) {
            return null;
        }
        
        // Resolves a symbolic reference to a versioned id, which createImageSet hands to the new
        // set.
        return getCMServer().translateSymbolicContentId(ref);
    }
    
    /**
     * (Re)initializes the child policies with the image set of the referred content.
     */
    protected synchronized void initChilds()
        throws CMException
    {
        /*
         * The child policy is the image set policy representing the image, which
         * is accessed using getSelectedImage.
         */
        this.childPolicies = new HashMapOnConcurrentHashMap();
        this.childPolicyNames = new ArrayList();
        
        // When no set can be created, _image keeps its previous value and the child collections
        // stay empty.
        FileReferenceImageSetPolicy imageSet = createImageSet();

        if (imageSet != null) {
            
            _image = imageSet;

            this.childPolicies.put(imageSet.getPolicyName(), imageSet);
            this.childPolicyNames.add(imageSet.getPolicyName());
        }
    }

    /**
     * Keeps the HashMap type while each overridden operation goes to the inner ConcurrentHashMap,
     * which rejects null keys and values; these methods never fill the HashMap's own storage.
     */
    private final class HashMapOnConcurrentHashMap extends HashMap
    {
        ConcurrentHashMap _map = new ConcurrentHashMap();
        
        public int size()
        {
            return _map.size();
        }
        
        public boolean isEmpty()
        {
            return _map.isEmpty();
        }
        
        public boolean containsKey(Object key)
        {
            return _map.containsKey(key);
        }
        
        public boolean containsValue(Object value)
        {
            return _map.containsValue(value);
        }
        
        public Object get(Object key)
        {
            return _map.get(key);
        }
        
        public Object put(Object key, Object value)
        {
            return _map.put(key, value);
        }
        
        public Object remove(Object key)
        {
            return _map.remove(key);
        }
        
        public void putAll(Map m)
        {
            _map.putAll(m);
        }
        
        public void clear()
        {
            _map.clear();
        }
        
        public Set keySet()
        {
            return _map.keySet();
        }
        
        public Collection values()
        {
            return _map.values();
        }
        
        public Set entrySet()
        {
            return _map.entrySet();
        }
        
        public HashMapOnConcurrentHashMap clone()
        {
            // super.clone copies the field reference, so the inner map is replaced with a copy to
            // make the clone independent.
            HashMapOnConcurrentHashMap clone = (HashMapOnConcurrentHashMap)super.clone();
            
            clone._map = new ConcurrentHashMap(_map);
            
            return clone;
        }
        
        public boolean equals(Object o)
        {
            // Compares the inner map's entries with o.
            return _map.equals(o);
        }
        
        public int hashCode()
        {
            return _map.hashCode();
        }
    }
}

/*
 * Model domain that keeps types in an in-memory base domain. On a miss it loads them from content
 * found by an external id built from the type name. The base domain's loader calls back into
 * loadModelType, so misses from either side reach the repository. Persisting writes a type's
 * description into an InputTemplateModelType bean through the pojo manager, then tags new content
 * with the external id. The caller set here is shared by the pojo manager and, where supported,
 * the base domain. Content-service calls use it as their subject.
 */
package com.dorvavia.model.pojo.cm.impl;

import com.dorvavia.model.Model;
import com.dorvavia.model.ModelDomainBase;
import com.dorvavia.model.ModelDomainWithCaller;
import com.dorvavia.model.ModelDomainWithPersistence;
import com.dorvavia.model.ModelStoreFactory;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypePojo;
import com.dorvavia.model.ModelTypeXMLSupport;
import com.dorvavia.model.pojo.PojoManager;
import com.dorvavia.model.pojo.cm.PojoManagerFactory;
import com.dorvavia.model.pojo.cm.PojoSettings;
import com.dorvavia.service.cm.api.CMSApplicationException;
import com.dorvavia.service.cm.api.CMSException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.server.ContentRepository;

import java.lang.reflect.Type;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModelDomainServiceContent implements ModelDomainWithPersistence
{
    protected static final String CLASS = ModelDomainServiceContent.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * For example, type "Foo" maps to the external id "p.ModelType.Foo".
     */
    public static final String TYPE_NAME_EXTID_PREFIX = "p.ModelType.";

    String _name;
    ModelDomainWithExternalLoad _baseDomain;
    ContentService _contentService;
    PojoManager _pojoManager;
    ContentTransferFilter _nothingFilter;
    ModelType _inputTemplateModelType;
    private boolean _persistTypes;
    
    
    public ModelDomainServiceContent(String name,
            ContentRepository cr, PojoSettings settings, boolean persistTypes)
    {
        _name = name;
        _persistTypes = persistTypes;
        _contentService = cr.getContentService();
        // The base domain auto-adds Java types and sends its own misses to loadModelType through
        // the loader below.
        _baseDomain = new ModelDomainWithExternalLoad(name+"_base", true);
        _baseDomain.setLoader(new ModelDomainWithExternalLoad.ModelTypeLoader() {
            @Override
            public ModelType loadModelType(String typeName)
            {
                return ModelDomainServiceContent.this.loadModelType(typeName);
            }
            
        });
        // The pojo manager is built over the base domain, not over this object.
        _pojoManager = PojoManagerFactory.createPojoManager(_baseDomain, cr, settings);
        // This filter is built with all three flags false and is used only when committing
        // external-id updates.
        _nothingFilter = _contentService.createContentTransferFilter(false, false, false);
        // Registered up front so the pojo manager can handle the beans that hold persisted type
        // descriptions.
        _inputTemplateModelType = new ModelTypePojo(_baseDomain, InputTemplateModelType.class, null, null);
        _baseDomain.addModelType(_inputTemplateModelType);
    }

    CMSubject getCMSubject()
    {
        // Throws ClassCastException if the caller set earlier is not a CMSubject.
        return (CMSubject) _pojoManager.getCaller();
    }

    public static String getExternalIdForTypeName(String typeName)
    {
        return TYPE_NAME_EXTID_PREFIX + typeName;
    }

    public final ModelType getModelType(String typeName)
    {
        // Java types are auto-added, but missing model types are not.
        return getModelType(typeName, true, false);
    }

    public final ContentId translateExternalId(String typeName) throws CMSApplicationException
    {
        return _contentService.translateExternalId(getExternalIdForTypeName(typeName), getCMSubject());
    }

    /**
     * Returns null when no content has the type's external id. Otherwise it reads the stored bean
     * and rebuilds a model type from its description within this domain. That type is then added
     * to the base domain, so later lookups of the name are served from memory.
     */
    public ModelType getModelTypeFromContent(String typeName) throws Exception
    {
        ModelType mt = null;
        ContentId cid = translateExternalId(typeName);

        if (cid != null)
        {
            InputTemplateModelType itmt = (InputTemplateModelType) _pojoManager.getPojo(cid);
            Model model = itmt.getModelTypeDescription();
            mt = ModelDomainBase.createModelTypeFromModel(model, this);
            if (mt != null)
                addModelTypeToBaseDomain(mt);
        }

        return mt;
    }

    public final ModelType getModelType(String name, boolean autoAddJavaTypes, boolean autoAddModelType)
    {
        // The repository is consulted only when the base domain returns null.
        ModelType mt = _baseDomain.getModelType(name, autoAddJavaTypes, autoAddModelType);
        if (mt == null)
            mt = loadModelType(name);
        return mt;
    }

    ModelType loadModelType(String name)
    {
        // A security refusal and any checked exception are logged and give null. Runtime
        // exceptions propagate unchanged.
        try
        {
            return getModelTypeFromContent(name);
        } catch (CMSSecurityException e) {
            logger.log(Level.SEVERE, "Not allowed to load model type from content: " + e.getMessage());
        } catch (Exception e)
        {
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;

            logger.log(Level.SEVERE, "Couldn't load model type from content due to exception", e);
        }
        return null;
    }

    public final ModelType getOrCreateModelTypeBean(Class c, boolean createMissingTypes)
    {
        // The class name is looked up first, which may load from the repository. Only if that
        // finds nothing does the base domain create a bean type.
        ModelType modelType = getModelType (c.getName());
        if (modelType == null)
            modelType = _baseDomain.getOrCreateModelTypeBean(c, createMissingTypes);
        return modelType;
    }

    public ModelType getOrCreateModelTypeBean(Type t, boolean createMissingTypes)
    {
        return _baseDomain.getOrCreateModelTypeBean(t, createMissingTypes);
    }

    public final void setExternalId(String typeName, RealContentId contentId) throws CMSApplicationException
    {
        // Commits an update that only sets the external id, sending it with the all-false filter.
        ContentTransferCommand ctc = _contentService.createContentTransferUpdateCommand(contentId, null, true, getCMSubject());
        ctc.setExternalId(getExternalIdForTypeName(typeName));
        _contentService.commit(ctc, _nothingFilter, getCMSubject());
    }

    final void addModelTypeToBaseDomain(ModelType mt)
    {
        // The field's declared type extends ModelDomainBase and is set in the constructor, so the
        // unchecked add is the branch taken.
        if (_baseDomain instanceof ModelDomainBase)
            _baseDomain.addModelTypeUnchecked(mt);
        else            
            _baseDomain.addModelType(mt);
    }

    /**
     * When the external id already resolves, the existing bean is fetched for committing;
     * otherwise a new bean is made. Either way its description is replaced and committed.
     */
    final void addModelTypeAsContent(String typeName, ModelTypeXMLSupport mtxs) throws Exception
    {
        ContentId cid = translateExternalId(typeName);

        InputTemplateModelType itmt = null;
        if (cid != null) {
            itmt = (InputTemplateModelType) _pojoManager.getCommittablePojo(cid);
            // Existing ITMT
        }
        
        if (itmt == null)
            itmt = new InputTemplateModelType();
        
        Model model = mtxs.getModelTypeAsModel();
        itmt.setModelTypeDescription(model);
        
        RealContentId newCid = (RealContentId) _pojoManager.commitPojo(itmt);
        // If tagging the new content fails, that content is removed. If the id now resolves,
        // another writer set it between the lookup and this commit, so the method recurses and
        // updates that content instead. Otherwise the failure is rethrown.
        if (cid == null) { // Set external id if ITMT is new
            try
            {
                setExternalId(typeName, newCid);
            }
            catch (CMSApplicationException e)
            {
                _contentService.removeContent(newCid, getCMSubject());
                // Check what's the state of the external id... if it's still null, abandon our try (and rethrow exception)
                if (translateExternalId(typeName) == null)
                    throw e;
                else
                    // The external id has been set meanwhile, try again
                    addModelTypeAsContent(typeName, mtxs);
            }
        }
    }

    public void addModelType(ModelType modelType)
    {
        // With persistence off, the type is held only in memory and is not written as content.
        if (_persistTypes)
        {
            persistModelType(modelType);
        }
        else
        {
            addModelTypeToBaseDomain(modelType);
        }
    }
    
    public final void persistModelType(ModelType modelType)
    {
        String typeName = modelType.getName();
        try
        {
            // Only types that can express themselves as a Model can be stored.
            if (!(modelType instanceof ModelTypeXMLSupport))
                throw new IllegalArgumentException("Can't add model type " + typeName + " of class " + modelType.getClass() + " (class doesn't implement ModelTypeXMLSupport)");

            addModelTypeAsContent(typeName, (ModelTypeXMLSupport) modelType);
            // The type is added to memory only after the content write succeeded.
            addModelTypeToBaseDomain(modelType);
        }
        catch (Exception e)
        {
            // Runtime exceptions, including the IllegalArgumentException above, pass through
            // unchanged. CMS failures become CMSServerException with the same status code, and any
            // other checked exception is wrapped as undeclared.
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;

            logger.log(Level.SEVERE, "Couldn't store model type as content", e);
            if (e instanceof CMSException)
                throw new CMSServerException(((CMSException) e).getStatusCode(), "Couldn't store model type", e);
            else
                throw new UndeclaredThrowableException(e, "BUG: unknown exception when storing model type");
        }
    }

    public synchronized String[] getModelTypeNames()
    {
        // Names come only from the base domain, so types stored in the repository but never loaded
        // are not listed.
        return _baseDomain.getModelTypeNames();
    }
    
    public final ModelStoreFactory getModelStoreFactory()
    {
        return _baseDomain.getModelStoreFactory();
    }
    
    public final ModelType createModelTypeFromModel(Model model)
    throws Exception
    {
        return ModelDomainBase.createModelTypeFromModel(model, this);
    }
    
    public final String getName()
    {
        return _name;
    }

    /**
     * Both the pojo manager and the base domain get the same subject, so repository access and
     * in-memory lookups run under one identity.
     */
    public void setCaller(Object subject)
    {
        _pojoManager.setCaller(subject);
        if (_baseDomain instanceof ModelDomainWithCaller) {
            ((ModelDomainWithCaller)_baseDomain).setCaller(subject);
        }
    }
    
    public Object getCaller()
    {
        return _pojoManager.getCaller();
    }
}

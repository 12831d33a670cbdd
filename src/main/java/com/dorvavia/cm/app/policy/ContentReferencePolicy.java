/*
 * Holds one content reference stored on the content under a reference group and name, with an
 * optional default taken from a parameter or from a path in the policy model. initSelf reads the
 * versioned flag, group and name; setReference resolves external ids and, unless versioned, drops
 * the version before storing. getReference reads the stored id and, with defaultUntilChanged on,
 * falls back to getDefaultReference, which shouldSetBeIgnored also uses to skip writes that would
 * only repeat the default. getModel exposes the reference as a model whose contentId and content
 * attributes are evaluated lazily through getReference.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.CmClientProvider;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.policy.ChildlessPolicyImplBase;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.cm.policymvc.ModelPolicy;
import com.dorvavia.cm.policymvc.PolicyCMServerModelDomain;
import com.dorvavia.cm.templatemodel.FieldDescription;
import com.dorvavia.cm.templatemodel.InputTemplateDescription;
import com.dorvavia.model.LazyEvalInvoke;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelBase;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelPathUtil;
import com.dorvavia.model.ModelStoreInMap;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypeCompound;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.model.manager.ModelProvider;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

@PublicApi
public class ContentReferencePolicy extends ChildlessPolicyImplBase implements
		SingleReference, ModelPolicy {
    public static final String CONTENT_ID_ATTR = "contentId";

    public static final String REF_METADATA_ID_ATTR = "metaId";

    public static final String CONTENT_ATTR = "content";

    public static final String REF_METADATA_ATTR = "meta";

    public final static String REFERENCE_NAME = "reference";

    /**
     * True if this is a versioned reference, otherwise the version is
     * stripped from the stored reference.
     */
    public static final String PARAMETER_VERSIONED_REFERENCE = "versioned";

    public static final boolean DEFAULT_VERSIONED_VALUE = false;

    public static final String PARAMETER_DEFAULT_REFERENCE = "default";

    /**
     * If no default value is set as a parameter you can use this parameter
     * to look for a default value in a model.
     *
     * Uses the policy root model
     */
    public static final String DEFAULT_VALUE_MODEL_PATH_PARAMETER = "defaultModelPath";
    
    /**
     * If this parameter is true then the default reference will be returned for
     * this field as long as no reference is set, and setting the reference to
     * the current default value is ignored.
     */
    public static final String USE_DEFAULT_UNTIL_SET = "defaultUntilChanged";

    /**
     * Reflective handle on getReference, looked up once at class load so the model's contentId
     * attribute can invoke it lazily; a missing method fails class loading with NoSuchMethodError.
     */
    private static final Method GET_REFERENCE_METHOD;

    private final static String PARAMETER_GROUP = "referenceGroup";
    private final static String PARAMETER_NAME = "referenceName";

    private boolean versioned;

    private String group;

    private String name;

    /**
     * One-element cache of the default read from the model path; the array lets a null result be
     * cached too, so the path is read at most once. The parameter-based default is never stored
     * here.
     */
    private ContentId[] defaultReference;

    static {
        try {
            GET_REFERENCE_METHOD = ContentReferencePolicy.class.getMethod(
                    "getReference");
        } catch (NoSuchMethodException e) {
            // shouldn't happen.
            throw new NoSuchMethodError(
                    "ModelPathContentReferencePolicy has no method getReference");
        }
    }

    @Override
    public void initSelf() {
        // versioned defaults to false, group to null (getGroup then uses the policy name) and name
        // to reference.
        versioned = PolicyUtil.getParameterAsBoolean(PARAMETER_VERSIONED_REFERENCE, DEFAULT_VERSIONED_VALUE, this);
        group = PolicyUtil.getParameter(PARAMETER_GROUP, null, this);
        name = PolicyUtil.getParameter(PARAMETER_NAME, REFERENCE_NAME, this);
    }

    public String getGroup() {
        if (group != null) {
            return group;
        } else {
            // fall back to the policy name as reference group
            return getPolicyName();
        }
    }

    /**
     * This method will handle all the conversions between the different Id's.
     *
     * @param contentId can be either an internal content id, external content
     *                  id or null value
     * @return An internal content id if input wasn't null.
     * @throws CMException if contentId was an external id and theResource does
     *                     not exist.
     */
    protected ContentId getResolvedContentId(final ContentId contentId)
            throws CMException {
        ContentId newContentId = contentId;

        // External ids are looked up on the server; an unknown one throws
        // ContentOperationFailedException instead of returning null.
        if (newContentId instanceof ExternalContentId) {
            newContentId = getCMServer().findContentIdByExternalId(
                    (ExternalContentId) newContentId);

            if (newContentId == null) {
                throw new ContentOperationFailedException(
                        "ExternalID does not exist.");
            }
        }

        // Rebuilding the id as a plain ContentId is how the version is dropped for non-versioned
        // references; null passes through unchanged.
        if (!versioned && newContentId != null) {
            newContentId = new ContentId(newContentId);
        }

        return newContentId;
    }

    public ContentId getDefaultReference() {
        if (defaultReference == null) {
            String defaultModelPath = PolicyUtil.getParameter(DEFAULT_VALUE_MODEL_PATH_PARAMETER, null, this);

            // Without defaultModelPath the default parameter is parsed on each call and not
            // cached.
            if (defaultModelPath == null) {
                return PolicyUtil.getIdParameter(PARAMETER_DEFAULT_REFERENCE, null, this);
            } else {
                if (!(getCMServer() instanceof CmClientProvider)) {
                    throw new IllegalStateException(getClass().getName() +
                            "'s PolicyCMClient is not a cm client provider, unable to look for default value in " +
                            "policy model");
                }

                // The CMException from getModel is wrapped in CMRuntimeException because this
                // method declares no checked exceptions.
                Model rootModel;
                try {
                    rootModel =
                        ((CmClientProvider) getCMServer()).getCmClient().getPolicyModelDomain().
                        getModel(getContent().getContentId());
                } catch (CMException e) {
                    throw new CMRuntimeException(e);
                }

                // The value at the dot-separated path must be a ContentId or null; anything else
                // fails the cast.
                Object object = ModelPathUtil.get(rootModel, defaultModelPath, ".");

                defaultReference = new ContentId[]{ (ContentId) object };
            }
        }

        return defaultReference[0];
    }

    /**
     * Set the value.
     *
     * @param reference an internal or external content id or null.
     */
    @Override
    public void setReference(ContentId reference) throws CMException {
    	if (shouldSetBeIgnored(reference)) {
    		return;
    	}
    	
        // The id is resolved before storing, so setting an unknown external id throws and leaves
        // the stored reference unchanged.
        getContent().setContentReference(getGroup(), name,
                getResolvedContentId(reference));
    }

	protected final boolean shouldSetBeIgnored(ContentId value) throws CMException {
		// Only applies with defaultUntilChanged on: because getReference falls back to the
		// default, cur equals def while nothing is stored. With default D and nothing stored,
		// setting D is skipped so the field keeps following D, while setting E stores E; once E is
		// stored, setting D stores D.
		if (PolicyUtil.getParameterAsBoolean(USE_DEFAULT_UNTIL_SET, false, this)) {
	        ContentId def = getDefaultReference();
	        ContentId cur = getReference();
	
	        if (def != null && def.equals(cur)) {
	        	if (value != null && value.equals(cur)) {
	        		return true;
	        	}
	        }
		}

		return false;
	}

    /**
     * Get the referenced content id, or the default reference if configured.
     *
     * @return the content id or null if empty.
     */
    @Override
    public ContentId getReference() throws CMException {
        return returnDefaultIfConfigured(getContent().getContentReference(getGroup(), name));
    }

	protected final ContentId returnDefaultIfConfigured(ContentId value) throws CMException {
        // The fallback only replaces a null stored reference and only when defaultUntilChanged is
        // on; a stored id is always returned as is.
        if (value == null && PolicyUtil.getParameterAsBoolean(USE_DEFAULT_UNTIL_SET, false, this)) {
            return getDefaultReference();
        } else {
            return value;
        }
	}

    public boolean isVersioned() {
        return versioned;
    }

    @Override
    public PrepareResult prepareSelf() throws CMException {
        PrepareResult prepareResult = new PrepareResult(PolicyUtil.getLabelOrName(this));

        // The check uses getReference, so with defaultUntilChanged on, a non-null default
        // satisfies a required field.
        if (PolicyUtil.isRequired(this) && getReference() == null) {
            prepareResult.setError(true);
            prepareResult.setLocalizeMessage("cm.policy.ValueRequired");
        }

        return prepareResult;
    }

    public static ModelType getModelType(PolicyCMServerModelDomain domain,
            InputTemplateDescription inputTemplate) {
        return getModelTypeInternal(domain, inputTemplate);
    }

    static ModelType getModelTypeInternal(ModelDomain domain, InputTemplateDescription inputTemplate) {
        String name = inputTemplate.getName();

        // A FieldDescription naming an input template uses that template's name for the type
        // instead of the field's own name.
        if (inputTemplate instanceof FieldDescription &&
                ((FieldDescription) inputTemplate).getInputTemplate() != null) {
            name = ((FieldDescription) inputTemplate).getInputTemplate();
        }

        ModelTypeCompound modelType = new ModelTypeCompound(domain, name);

        // The type has two attributes, content of any type and contentId typed as ContentId;
        // getModel fills both.
        modelType.addAttribute(CONTENT_ATTR, domain.getModelType("*"), 257L);
        modelType.addAttribute(CONTENT_ID_ATTR, domain.getModelType(
                ContentId.class.getName()), 1L);

        return modelType;
    }

    @Override
    public Model getModel(PolicyCMServerModelDomain domain, ModelType modelType,
            ModelWrite root, PolicyCMServerModelDomain.ModelBuilderState jsonState) throws CMException {
        // The root and builder state are not used; the model depends only on the domain as
        // provider and on the type.
        return getModel(domain, modelType);
    }

    Model getModel(ModelProvider provider, ModelType modelType) throws CMException {
        // The resolver obtains its id by calling getReference, including any default, rather than
        // from a value captured here.
        LazyEvalRefreshingContent resolver = new LazyEvalRefreshingContent(
                new Callable<ContentId>() {
                    @Override
                    public ContentId call() throws Exception {
                        return getReference();
                    }
                }, provider, getCMServer());

        ModelBase model = new ModelBase(modelType, new ModelStoreInMap());

        // contentId is a lazy reflective call of getReference on this policy with no arguments.
        model.setAttribute(CONTENT_ID_ATTR, new LazyEvalInvoke(
                GET_REFERENCE_METHOD, this, null, false));

        model.setAttribute(CONTENT_ATTR, resolver);

        return model;
    }
}

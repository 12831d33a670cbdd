/*
 * Builds ModelTypes for policies described by input templates. getModelType hands off to
 * getModelTypeFromPolicy, which first uses reflection to ask the policy class for a public static
 * getModelType(PolicyCMServerModelDomain, InputTemplateDescription). When no such method exists,
 * it falls back to a union of the policy's bean type and a compound of child field types. Children
 * are resolved by the same routine, so nested field descriptions recurse down the template. Each
 * type produced this way carries its describing template under the static attribute templateModel.
 */
package com.dorvavia.cm.policymvc;

import com.dorvavia.cm.templatemodel.FieldDescription;
import com.dorvavia.cm.templatemodel.InputTemplateDescription;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypeCompound;
import com.dorvavia.model.ModelTypeUnion;
import com.dorvavia.model.ModelTypeUnionLegacy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility methods for building model types for policies.
 */
@PublicApi
public class PolicyModelTypeUtil
{
    private final static Logger LOG = LogUtil.getLog();

	/**
	 * Name of the static factory method looked up on policy classes; its parameter types are given
	 * by ARGUMENTS.
	 */
	protected static final String POLICY_GET_MODEL_TYPE_METHOD = "getModelType";

	protected static final Class<?>[] ARGUMENTS =
		new Class<?>[] { PolicyCMServerModelDomain.class, InputTemplateDescription.class };

	protected static final Class<?>[] LEGACY_ARGUMENTS =
		new Class<?>[] { PolicyCMServerModelDomain.class, InputTemplateDescription.class };
    
    /**
     * Returns the bean model type of the template's policy class, or null when no class is named,
     * the class cannot be loaded, or creating the type throws anything.
     */
    public static ModelType getPolicyBeanModelType(PolicyModelDomain domain,
            InputTemplateDescription ff)
    {
        if (ff.getPolicyClassName() != null)
        {
            final Class<?> policyClass;
            try
            {
                policyClass = Class.forName(ff.getPolicyClassName());
                return domain.getOrCreateModelTypeBean(policyClass, false);
            }
            catch (ClassNotFoundException cnfe)
            {
                LOG.warning("Class " + ff.getPolicyClassName()  + 
                         " in input template " + ff.getName() + " not found. Ignoring it");
                return null;
            }
            catch (Throwable t)
            {
                LOG.log(Level.WARNING, "Caught throwable while trying to create ModelType for " + "policy "
                    		+ ff.getPolicyClassName() + " in input template " + ff.getName(), t);
                return null;
            }
        }
        return null;
    }
    
    /**
     * Builds a compound named after the template with one attribute per field whose model type
     * resolves; fields resolving to null are left out, so a template without usable fields yields
     * an empty compound.
     */
    public static ModelType getChildrenModelType(PolicyModelDomain domain, 
            InputTemplateDescription ff)
    {
        ModelTypeCompound modelType = new ModelTypeCompound(domain, ff.getName());
        
        for (int i =0 ; i < ff.getFieldDescriptions().length; i++)
        {
            FieldDescription field = ff.getFieldDescriptions()[i];
            
            ModelType childModelType = getModelTypeFromPolicy(domain, field);
            if (childModelType != null)
                modelType.addAttribute(field.getName(), childModelType);
        }
        modelType.setStaticAttribute("templateModel", ff);
        
        return modelType;
    }
    
    /**
     * Three outcomes: the type returned by the policy's own factory method; null when the class is
     * missing or anything else throws; otherwise the default union. A factory that returns null or
     * a non-ModelType also falls through to the default.
     */
    static ModelType getModelTypeFromPolicy(PolicyModelDomain domain, 
            InputTemplateDescription field)
    {
        if (field.getPolicyClassName() != null)
        {
            final Class<?> policyClass;
            try
            {
                policyClass = Class.forName(field.getPolicyClassName());
                Method method = getModelTypeMethod(policyClass);
                // Called with a null target, as a static method, passing the domain and the field
                // as its two arguments.
                Object retVal = method.invoke(null, 
                        new Object[] { domain,
                        field });
                if (retVal != null && (retVal instanceof ModelType))
                {
                    ((ModelType) retVal).setStaticAttribute("templateModel", field);
                    return (ModelType) retVal;
                }
            }
            catch (ClassNotFoundException cnfe)
            {
                LOG.warning("Class " + field.getPolicyClassName()  + 
                         " in field " + field.getName() + " not found. Ignoring it");
                return null;
            }
            catch (NoSuchMethodException nsme)
            {
               // A missing factory method is an expected case, so it is logged only at FINER and
               // control continues to the default type.
               LOG.finer("Class " + field.getPolicyClassName()  + 
                         " does not have method " +
                         POLICY_GET_MODEL_TYPE_METHOD + "(). Autowrapping as a bean");
            }
            catch (Throwable t)
            {
                LOG.log(Level.WARNING, "Caught throwable while trying to create ModelType for " + "policy " 
                    		+ field.getPolicyClassName() + " in field " + field.getName(), t);
                return null;
            }
        }
        
        return getDefaultModelTypeForPolicy(domain, field);
    }

    static Method getModelTypeMethod(Class<?> policyClass)
        throws NoSuchMethodException
    {
        Method method = policyClass.getMethod(POLICY_GET_MODEL_TYPE_METHOD,
                ARGUMENTS);
        
        return method;
    }

    /**
     * A FieldDescription with an input template set names the union after that template; for
     * example, a field named body with input template X yields a union named X, while any other
     * description keeps its own name.
     */
    static ModelType getDefaultModelTypeForPolicy(PolicyModelDomain domain,
            InputTemplateDescription inputTemplate)
    {
        String name = inputTemplate.getName();
        if (inputTemplate instanceof FieldDescription && ((FieldDescription) inputTemplate).getInputTemplate() != null)
        {
            name = ((FieldDescription) inputTemplate).getInputTemplate();
        }
        List<ModelType> types = new ArrayList<ModelType>();
        
        ModelType policyModelType = getPolicyBeanModelType(domain, inputTemplate);
        if (policyModelType != null)
            types.add(policyModelType);
        
        ModelType childModelType = getChildrenModelType(domain, inputTemplate);
        if (childModelType != null)
            types.add(childModelType);
        
        // The union holds whichever of the bean and child types exist, with the bean type first.
        ModelTypeUnion modelType = new ModelTypeUnionLegacy(domain,
                name,
                types.toArray(new ModelType[types.size()]));
        modelType.setStaticAttribute("templateModel", inputTemplate);
        return modelType;
    }

    /**
     * Public entry point; gives the same result as getModelTypeFromPolicy.
     */
    public static ModelType getModelType(PolicyModelDomain domain,
            InputTemplateDescription inputTemplate)
    {
        return getModelTypeFromPolicy(domain, inputTemplate);
    }
}

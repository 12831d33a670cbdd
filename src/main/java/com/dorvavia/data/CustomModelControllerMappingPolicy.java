/*
 * Resolves controllers, mappers, updaters and content bootstrap settings from string components
 * stored on this content, each found by a group name and a key; class names are then loaded
 * through the thread's context class loader. Each lookup walks a fixed chain from the most
 * specific key (input template or model type within the variant) to broad defaults and stops at
 * the first non-null value. At the earlier steps of a controller chain, a class that lacks the
 * required interface is skipped so the next step is tried. When no component matches, controller
 * lookups return CustomModelControllerNotFound and mapper lookups return ModelMapperNotFound.
 */
package com.dorvavia.data;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Mapping read from the components of this content: controller, mapper and updater class names
 * per input template, model type and variant, with a selection of defaults.
 */
public class CustomModelControllerMappingPolicy extends ContentPolicy implements CustomModelControllerMapping {
    private static final Logger LOG = LogUtil.getLog();

    @Override
    public CustomModelController controllerForRead(ContentId id, CustomModelContext context)
            throws CMException {
        // Starts as the not-found controller and is replaced only when a mapped class is
        // instantiated.
        CustomModelController controller = new CustomModelControllerNotFound();

        InputTemplate template = context.getPolicyCMServer().getPolicy(id).getInputTemplate();

        if (template != null) {
            // The template's external id string is the key in each group; for example, template T
            // with variant web is first looked up in group "mapping_web" under key T.
            String lookupKey = template.getExternalId().getExternalId();
            // With no variant, string concatenation makes the group "mapping_null".
            String controllerClass = getComponent("mapping_" + context.getVariant(), lookupKey);

            // checkController throws CMRuntimeException when the class cannot be loaded, so a
            // misspelled name ends the lookup instead of falling through.
            if (controllerClass != null && !checkController("it=" + lookupKey, controllerClass,
                    CustomModelController.class)) {
                // this controller class is not of the correct type, ignore it
                controllerClass = null;
            }

            // The variant's own default covers every template in that variant and is consulted
            // only when a variant is set.
            if (controllerClass == null && context.getVariant() != null) {
                controllerClass = getComponent("variant_default", context.getVariant());

                if (controllerClass != null && !checkController("it=" + lookupKey, controllerClass,
                        CustomModelController.class)) {
                    // this controller class is not of the correct type, ignore it
                    controllerClass = null;
                }
            }

            // Template default, then the single global entry "default"/"controller". Neither is
            // type-checked here; an unsuitable class makes createController return null, which
            // keeps the not-found controller.
            if (controllerClass == null) {
                controllerClass = getComponent("default_mapping", lookupKey);
            }

            if (controllerClass == null) {
                controllerClass = getComponent("default", "controller");
            }

            if (controllerClass != null) {
                CustomModelController c = createController("it=" + lookupKey, controllerClass,
                        CustomModelController.class);

                if (c != null) {
                    controller = c;
                }
                else {
                    LOG.log(Level.FINE, String.format("No mapping for input template %s, using fallback controller", lookupKey));
                }
            }
            else {
                LOG.log(Level.FINE, String.format("No mapping for input template %s, using fallback controller", lookupKey));
            }
        }
        else {
            // Content without an input template always gets the not-found controller.
            LOG.log(Level.FINE, String.format("Content %s does not have an input template, using fallback controller", id));
        }

        return controller;
    }

    @Override
    public CustomModelWriteController controllerForUpdate(ContentId id, String modelType,
            CustomModelContext context) throws CMException {
        // The content must exist to read its template; mapUpdate accepts a null template.
        Policy content = context.getPolicyCMServer().getPolicy(id);
        InputTemplate template = content.getInputTemplate();
        return mapUpdate(context.getVariant(), modelType, template);
    }

    @Override
    public CustomModelWriteController controllerForCreate(String modelType,
            CustomModelContext context) throws CMException {
        // Creation has no existing content, so only the variant and the model type drive the
        // lookup.
        return mapCreate(context.getVariant(), modelType);
    }

    private boolean checkController(String lookupKey, String className, Class<?> intrf) {
        Class<?> clazz;

        try {
            // Loading with initialize set to true runs the class's static initializers. A missing
            // class is logged as SEVERE and thrown unchecked rather than reported as false.
            clazz = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        }
        catch (ClassNotFoundException ce) {
            LOG.log(Level.SEVERE, "Invalid controller mapping for " + lookupKey, ce);
            throw new CMRuntimeException(ce);
        }

        // True when the loaded class is the interface itself or implements it.
        return intrf.isAssignableFrom(clazz);
    }

    private CustomModelWriteController mapUpdate(String variant, String modelType, InputTemplate it)
            throws CMException {
        // Stays null when the template or its external id is missing; the first lookup then uses a
        // null key and the default_mapping step is skipped.
        String template = null;

        if (it != null && it.getExternalId() != null) {
            template = it.getExternalId().getExternalId();
        }

        String controllerClass;

        // Update order: template in the variant, model type in the variant ("mapping_mt_" group),
        // variant default, template default, model type default ("default_mt_mapping"), and
        // finally the global default.
        controllerClass = getComponent("mapping_" + variant, template);

        if (controllerClass != null && !checkController("it=" + template, controllerClass,
                CustomModelWriteController.class)) {
            // this controller class is not of the correct type, ignore it
            controllerClass = null;
        }

        if (controllerClass == null) {
            controllerClass = getComponent("mapping_mt_" + variant, modelType);

            if (controllerClass != null && !checkController("mt=" + modelType, controllerClass,
                    CustomModelWriteController.class)) {
                // this controller class is not of the correct type, ignore it
                controllerClass = null;
            }
        }

        if (controllerClass == null && variant != null) {
            controllerClass = getComponent("variant_default", variant);

            if (controllerClass != null && !checkController("variant=" + variant, controllerClass,
                    CustomModelWriteController.class)) {
                // this controller class is not of the correct type, ignore it
                controllerClass = null;
            }
        }

        if (controllerClass == null && template != null) {
            controllerClass = getComponent("default_mapping", template);

            if (controllerClass != null && !checkController("it=" + template, controllerClass,
                    CustomModelWriteController.class)) {
                // this controller class is not of the correct type, ignore it
                controllerClass = null;
            }
        }

        if (controllerClass == null) {
            controllerClass = getComponent("default_mt_mapping", modelType);
        }

        if (controllerClass == null) {
            controllerClass = getComponent("default", "controller");
        }

        if (controllerClass != null) {
            // Used only in log and exception messages; for example, model type A and template T
            // give "mt=A,it=T".
            String lookupKey = "mt=" + modelType;

            if (template != null) {
                lookupKey += ",it=" + template;
            }

            CustomModelWriteController controller = createController(lookupKey, controllerClass,
                    CustomModelWriteController.class);

            if (controller != null) {
                return controller;
            }
        }

        // Reached when nothing is mapped or the last class found does not implement
        // CustomModelWriteController.
        return new CustomModelControllerNotFound();
    }

    private CustomModelWriteController mapCreate(String variant, String modelType) throws CMException {
        String controllerClass;

        // Same chain as for updates without the two template steps, since new content has no
        // template yet.
        controllerClass = getComponent("mapping_mt_" + variant, modelType);

        if (controllerClass != null && !checkController("mt=" + modelType, controllerClass,
                CustomModelWriteController.class)) {
            // this controller class is not of the correct type, ignore it
            controllerClass = null;
        }

        if (controllerClass == null && variant != null) {
            controllerClass = getComponent("variant_default", variant);

            if (controllerClass != null && !checkController("variant=" + variant, controllerClass,
                    CustomModelWriteController.class)) {
                // this controller class is not of the correct type, ignore it
                controllerClass = null;
            }
        }

        if (controllerClass == null) {
            controllerClass = getComponent("default_mt_mapping", modelType);
        }

        if (controllerClass == null) {
            controllerClass = getComponent("default", "controller");
        }

        if (controllerClass != null) {
            String lookupKey = "mt=" + modelType;

            CustomModelWriteController controller = createController(lookupKey, controllerClass,
                    CustomModelWriteController.class);
            if (controller != null) {
                return controller;
            }
        }

        LOG.log(Level.FINE, String.format("No mapping for model type %s, using fallback controller", modelType));
        return new CustomModelControllerNotFound();
    }

    /**
     * Instantiates through the no-argument constructor with Class.newInstance. Returns null rather
     * than throwing when the class does not implement controllerType. Load and instantiation
     * failures are logged as SEVERE and thrown as CMRuntimeException.
     */
    private <T> T createController(String lookupKey, String controllerClass, Class<T> controllerType) {
        try {
            Class<?> clazz = Class.forName(controllerClass, true, Thread.currentThread().
                    getContextClassLoader());

            if (controllerType.isAssignableFrom(clazz)) {
                return controllerType.cast(clazz.newInstance());
            }
        }
        catch (ClassNotFoundException e) {
            LOG.log(Level.SEVERE, "Invalid controller mapping for " + lookupKey, e);
            throw new CMRuntimeException(e);
        }
        catch (InstantiationException e) {
            LOG.log(Level.SEVERE, "Invalid controller mapping for " + lookupKey, e);
            throw new CMRuntimeException(e);
        }
        catch (IllegalAccessException e) {
            LOG.log(Level.SEVERE, "Invalid controller mapping for " + lookupKey, e);
            throw new CMRuntimeException(e);
        }

        return null;
    }

    @Override
    public ModelMapper mapperForRead(String modelTypeName, String variant) throws CMException {
        // A null variant selects group "variant_default". For example, type T with variant web
        // tries variant_web/from_T, then variant_web/default_mapper; a set variant never falls
        // back to the variant_default group.
        String variantKey = String.format("variant_%s", variant != null ? variant : "default");
        String fromKey = String.format("from_%s", modelTypeName);

        String mapperClass = getComponent(variantKey, fromKey);

        if (mapperClass == null) {
            mapperClass = getComponent(variantKey, "default_mapper");
        }

        if (mapperClass == null && variant == null) {
            mapperClass = getComponent("variant_default", fromKey);
        }

        if (mapperClass == null && variant == null) {
            mapperClass = getComponent("variant_default", "default_mapper");
        }

        if (mapperClass != null) {
            // Whatever createController yields is returned as is; the key string only labels log
            // and exception messages.
            return createController(String.format("source_%s target_%s", modelTypeName, variant),
                mapperClass,
                ModelMapper.class);
        }

        return new ModelMapperNotFound();
    }

    @Override
    public ModelUpdater mapperForUpdate(String sourceTypeName, String targetTypeName)
            throws CMException {
        // Tries source to target, any source to target, source to any target, then any to any; for
        // example, updating type S onto a policy model of type P first reads group "apply_S", key
        // "to_P".
        String sourceKey = String.format("apply_%s", sourceTypeName);
        String targetKey = String.format("to_%s", targetTypeName);

        String mapperClass = getComponent(sourceKey, targetKey);

        if (mapperClass == null) {
            mapperClass = getComponent("apply_any", targetKey);
        }

        if (mapperClass == null) {
            mapperClass = getComponent(sourceKey, "to_any");
        }

        if (mapperClass == null) {
            mapperClass = getComponent("apply_any", "to_any");
        }

        if (mapperClass != null) {
            return createController(String.format("source_%s target_%s", sourceTypeName,
                targetTypeName), mapperClass, ModelUpdater.class);
        }

        // ModelMapperNotFound also implements ModelUpdater, so it serves as the unmapped result
        // here too.
        return new ModelMapperNotFound();
    }

    @Override
    public ContentBootstrapInfo contentBootstrapInfo(String modelTypeName, String variant)
            throws CMException {
        // The three properties are resolved independently and any of them may be null.
        // AbstractStandardPolicyController replaces a null major or security parent with defaults
        // and answers a null input template with 403.
        return new ContentBootstrapInfo(computeProperty(modelTypeName, variant, "majorName"),
                computeProperty(modelTypeName, variant, "inputTemplate"),
                computeProperty(modelTypeName, variant, "defaultSecurityParent"));
    }

    /**
     * Four steps, first hit wins: for majorName, type T and variant web, it tries
     * variant_web/majorName_T, variant_web/majorName_default, variant_default/majorName_T, then
     * variant_default/majorName_default, and returns null if all of them miss.
     */
    private String computeProperty(String modelTypeName, String variant, String propertyName)
            throws CMException {
        String variantKey = String.format("variant_%s", variant != null ? variant : "default");
        String propertyKey = String.format("%s_%s", propertyName, modelTypeName);

        String propertyValue = getComponent(variantKey, propertyKey);

        if (propertyValue == null) {
            propertyValue = getComponent(variantKey, propertyName + "_default");
        }

        if (propertyValue == null) {
            propertyValue = getComponent("variant_default", propertyKey);
        }

        if (propertyValue == null) {
            propertyValue = getComponent("variant_default", propertyName + "_default");
        }

        return propertyValue;
    }
}

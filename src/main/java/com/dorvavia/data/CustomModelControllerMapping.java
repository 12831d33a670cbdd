package com.dorvavia.data;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Used to provide mapping for content to models and models to contents, and also models to models.
 */
@PublicApi
public interface CustomModelControllerMapping {
    /**
     * Finds the {@link CustomModelController} that reads the given content.
     *
     * @param id the content's ID
     * @param context the context component for ease of plumbing
     * @return whatever controller is mapped
     * @throws CMException for when something breaks badly
     */
    public CustomModelController controllerForRead(ContentId id, CustomModelContext context)
            throws CMException;

    /**
     * Finds the {@link CustomModelWriteController} that updates the given content.
     *
     * @param id the content's ID (didn't need to be a versioned one)
     * @param modelType the type of the incoming model
     * @param context the context to get what's needed to plumb everything
     * @return whatever controller is mapped
     * @throws CMException for when something breaks badly
     */
    public CustomModelWriteController controllerForUpdate(ContentId id, String modelType,
            CustomModelContext context) throws CMException;

    /**
     * Finds the {@link CustomModelWriteController} that creates a content from a model of the given type.
     *
     * @param modelType what type of model the meta-model is of.
     * @param context models and other needed runtime references is found here.
     * @return some instance that can provide a mapping
     * @throws CMException for service-related errors
     */
    CustomModelWriteController controllerForCreate(String modelType, CustomModelContext context)
            throws CMException;

    /**
     * Finds the {@link ModelMapper} that maps a model of the given type to another model.
     *
     * @param sourceModelTypeName what type of model the meta-model is of.
     * @param variant the variant the mapping was asked for
     * @return some instance that can provide a model mapping
     * @throws CMException for service-related errors
     */
    ModelMapper mapperForRead(String sourceModelTypeName, String variant) throws CMException;

    /**
     * Finds the {@link ModelUpdater} that writes a source model onto a target model.
     * <p>
     * Contrary to {@link ModelMapper#map} which renders a complete new model this updater does the work
     * by altering what's needed in the target modifiable model.
     *
     * @param sourceModelTypeName what type the source model has.
     * @param targetModelTypeName what type the to-be-updated model has.
     * @return some instance that can provide an updater
     * @throws CMException for service-related errors
     */
    ModelUpdater mapperForUpdate(String sourceModelTypeName, String targetModelTypeName)
            throws CMException;

    /**
     * Gives the information needed before the create of a new piece of content: major, input template
     * and security parent.
     *
     * @param modelType what type of model the meta-model is of.
     * @param variant the variant the content is created in.
     * @return metainformation about the context in which the creation will occur
     * @throws CMException for service-related errors
     */
    public ContentBootstrapInfo contentBootstrapInfo(String modelType, String variant) throws CMException;

    /**
     * All three fields may be null, meaning not configured. Create then falls back to the server
     * default or "p.RootDepartment" for the security parent and to "Article" for the major. A null
     * inputTemplateId makes create fail with 403.
     */
    class ContentBootstrapInfo {
        /**
         * A major name passed to getMajorByName, not a numeric id.
         */
        public final String majorName;
        /**
         * The input template as an external id string.
         */
        public final String inputTemplateId;
        /**
         * The security parent as an external id string.
         */
        public final String securityParentId;

        public ContentBootstrapInfo(String majorName, String inputTemplateId, String securityParentId) {
            this.majorName = majorName;
            this.inputTemplateId = inputTemplateId;
            this.securityParentId = securityParentId;
        }
    }
}

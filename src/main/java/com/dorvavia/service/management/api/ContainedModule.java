package com.dorvavia.service.management.api;

/**
 * A module container hierarchy is composed in this way. Some endpoints deliver the contained modules
 * but not the containers themselves, so this is an interface "in the middle"
 * 
 *
 */
public interface ContainedModule {

    /**
     * The module has been added to a container. Do what is needed to be initialized.
     * 
     * @param moduleContainer
     * @throws Exception
     */
    public void initModule(ModuleContainer moduleContainer) throws Exception;

    /**
     * The module has been removed from a container (or it is being removed from the runtime environment).
     * 
     * @param moduleContainer
     * @throws Exception
     */
    public void destroyModule(ModuleContainer moduleContainer) throws Exception;

    /**
     * Name to present the module under. This may not map to it's configured name as it
     * is, for example, not guaranteed to be unique or present.
     */
    public String getName();

    /**
     * Return contained modules. Please don't change the returned array since it may be kept by the module.
     */
    public ContainedModule[] getChildren();
}

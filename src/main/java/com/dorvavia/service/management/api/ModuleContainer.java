package com.dorvavia.service.management.api;

import com.dorvavia.management.StandardManagedBeanName;
import com.dorvavia.management.StatusChangeListener;

/**
 * A container holding a contained module, with its own module control and
 * a requested status that it works to realize.
 */
public interface ModuleContainer extends ModuleControl, ModuleControlProvider {

    /**
     * Callback so the container can init itself.
     *  
     * @param managedBeanNameRoot base managed bean name for the container
     * @param containerServices services offered to the container
     * @throws Exception
     */
    public void initContainer(StandardManagedBeanName managedBeanNameRoot, ContainerServices containerServices) throws Exception;

    /**
     * Callback so the container can destroy itself.
     * @throws Exception
     */
    public void destroyContainer() throws Exception;

    /**
     * Name container is to appear under (e.g "file:foo.conf").
     */
    public String getName();

    /**
     * Set name container is to appear under (e.g "file:foo.conf").
     */
    public void setName(String name);

    /**
     * Get base name containers can use and it's children may add to. Just add subnames to a copy of this name to create
     * properly named ones.
     */
    public StandardManagedBeanName getManagedBeanName();

    /**
     * Retrieve the root contained module.
     */
    public ContainedModule getContainedModule();

    /**
     * The requested (desired) status as a status reason mask.
     */
    public int getRequestedStatusCode();

    /**
     * Work towards the requested status.
     * @return status that has been realized after the operation
     */
    public int realizeStatus();
    
    /**
     * If the current status is realized, that is the current status code equals the requested status code.
     */
    public boolean isStatusRealized();

    /**
     * Add a listener for requested status changes.
     */
    public void addRequestedStatusChangeListener(StatusChangeListener statusChangeListener);
    
    /**
     * Remove a listener for requested status changes.
     */
    public boolean removeRequestedStatusChangeListener(StatusChangeListener statusChangeListener);

}

package com.dorvavia.statistics.support;

/**
 * Interface that can be implemented by content bean object to resolve
 * content id-s to content names or component values.
 */
public interface ContentSupport {
    /**
     * Returns the content name or content id if the name could not be found.
     * 
     * @param contentId the content id to get the name of.
     * @return the name of the content or the id if the name could not be found.
     */
    public String getName(String contentId) throws IllegalArgumentException;
    
    /**
     * Returns the content component. 
     * 
     * @param contentId the content id to get the component of.
     * @return the component value.
     */
    public String getComponent(String contentId,
                               String componentGroup,
                               String componentName) throws IllegalArgumentException;

}

package com.dorvavia.cm.servlet.dispatcher.old;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * This interface is used by the DispatcherServlet and other classes to fetch
 * OutputTemplates from content lists.
 */
@PublicApi
public interface DispatcherLogic {
    
   /** 
    * This method is used for finding the next OutputTemplate to render in a chain. 
    *  
    * @param contentIds
    *            The chain of ContentIds delivered to the DispatcherServlet.
    * @param startIndex
    *            The index to start from when looking for an OutputTemplate.
    * @param cmServer
    *            The PolicyCMServer used for accessing the Content objects.
    * @return The index of the next OutputTemplate, or a negative number if no
    *         more OutputTemplates can be found
    */
   public int getNextIndexToRender(ContentId[] contentIds,
                                   int startIndex,
                                   PolicyCMServer cmServer) throws CMException;
   
   /** 
    * Returns the OutputTemplate for the specified index, or <code>null</code> if no
    * OutputTemplate can be found.
    * 
    * @see #getNextIndexToRender
    * 
    * @param contentIds
    *         The chain of ContentIds delivered to the DispatcherServlet.
    * @param index
    *         The index to get the OutputTemplate for.
    * @param cmServer
    *         The PolicyCMServer used for accessing the Content objects.
    */
   public OutputTemplate getOutputTemplateForIndex(ContentId[] contentIds,
                                                   int index,
                                                   PolicyCMServer cmServer) throws CMException;

   /**
    * Sets the path builder and the output template mode. The mode selects which output template
    * reference of a content is used. DefaultDispatcherLogic's no-argument constructor leaves both
    * null until this is called.
    */
   public void init(ContentFilePathBuilder pathBuilder, String outputTemplateMode);
   
}

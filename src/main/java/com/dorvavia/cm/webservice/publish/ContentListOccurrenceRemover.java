/*
 * Removes every entry of a content list whose reference points at a given content id. It first
 * scans the list by index and collects matching positions in ascending order. It then converts
 * them to an int array and hands them all to the list's index-array remove in one call.
 */
package com.dorvavia.cm.webservice.publish;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContentListOccurrenceRemover
{
    public void removeAllOccurrences(ContentList list,
            ContentId contentIdToRemove) throws CMException
    {
        List indicesForTheArgumentList = findIndicesOfAllOccurrences(list,
                contentIdToRemove);
        
        int[] indicesArray = convertToIndicesArray(indicesForTheArgumentList);
        
        // All matching indices reach the list together; when nothing matches, the array is empty.
        list.remove(indicesArray);
    }

    private List findIndicesOfAllOccurrences(
            ContentList list, ContentId contentIdToRemove) throws CMException
    {
        List indicesForTheArgumentList = new ArrayList();
        
        int contentListSize = list.size();

        for (int i = 0; i < contentListSize; i++)
        {
            ContentReference ref = list.getEntry(i);
            
            // The requested id's equals is called, so a reference with a null referred id is
            // simply skipped. For example, ids A, B, A yield indices 0 and 2.
            if (contentIdToRemove.equals(ref.getReferredContentId()))
            {
                indicesForTheArgumentList.add(new Integer(i));
            }
        }
        return indicesForTheArgumentList;
    }

    private int[] convertToIndicesArray(List indicesForTheArgumentList)
    {
        int[] indicesArray = new int[indicesForTheArgumentList.size()];
        
        int arrayIteration = 0;
        
        for (Iterator i = indicesForTheArgumentList.iterator(); i.hasNext();)
        {
            Integer index = (Integer) i.next();
            
            indicesArray[arrayIteration] = index.intValue();
            
            arrayIteration++;
        }
        return indicesArray;
    }
}

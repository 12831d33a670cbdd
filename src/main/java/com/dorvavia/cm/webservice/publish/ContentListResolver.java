/*
 * Looks up content lists on a content by name, treating the name default as the content's unnamed
 * main list. hasContentList checks a name against the content's available list names.
 * getContentList runs that check before fetching the list. Both a failed check and a fetch error
 * become ContentListNotFoundException.
 */
package com.dorvavia.cm.webservice.publish;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentList;

public class ContentListResolver
{
    public boolean hasContentList(ContentRead content, String contentListName)
    {
        boolean hasContentList = false;
        
        String[] names = new String[0];
        
        // The name default is accepted without asking the content, so it is always reported as
        // present.
        if (!"default".equals(contentListName))
        {
            try
            {
                // If reading the names fails, names stays the empty array and the loop below
                // reports false instead of passing the error on.
                names = content.getAvailableContentListNames();
            }
            catch (CMException e)
            {
              // allow going on with no names
            }
            
            for (int i = 0; i < names.length; i++)
            {
                if (names[i].equals(contentListName))
                {
                    hasContentList = true;
                    break;
                }
            }
        }
        else
        {
            hasContentList = true;
        }
        
        return hasContentList;
    }
    
    public ContentList getContentList(ContentRead content, String contentListName) throws ContentListNotFoundException
    {
        ContentList contentList;
        
        if (hasContentList(content, contentListName))
        {
            try
            {
                if ("default".equals(contentListName))
                {
                    contentList = content.getContentList();
                }
                else
                {
                    contentList = content.getContentList(contentListName);
                }
            }
            catch (CMException e)
            {
                // A lookup error after a successful check is reported as not found, the same as a
                // missing name.
                throw createContentListNotFoundException(content, contentListName);
            }
        }
        else
        {
            throw createContentListNotFoundException(content, contentListName);
        }
        return contentList;
    }

    private ContentListNotFoundException createContentListNotFoundException(ContentRead content, String contentListName)
    {
        return new ContentListNotFoundException(
            "Content list " + contentListName + " not found on content" + content.getContentId() + ".");
    }
}

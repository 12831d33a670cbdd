/*
 * Immutable holder pairing two content list names; both are set once in the constructor, read back
 * through getters and never checked for null.
 */
package com.dorvavia.cm.app.widget.impl;

public class AutoInsertInfo
{
    private final String _contentListName;
    private final String _contentListForCreatorWidgetName;
    
    public AutoInsertInfo(String contentListName, String contentListForCreatorWidgetName)
    {
        _contentListName = contentListName;
        _contentListForCreatorWidgetName = contentListForCreatorWidgetName;
    }
    
    public String getContentListName()
    {
        return _contentListName;
    }
    
    public String getContentListForCreatorWidgetName()
    {
        return _contentListForCreatorWidgetName;
    }
    
    @Override
    public String toString()
    {
        // Prints the creator-widget list name before the plain list name, the reverse of the
        // constructor's argument order.
        return String.format("<contentListForCreatorWidgetName='%s', contentListName='%s>",
                             _contentListForCreatorWidgetName, _contentListName);
    }
}

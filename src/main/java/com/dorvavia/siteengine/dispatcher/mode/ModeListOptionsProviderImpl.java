/*
 * Exposes a list of mode strings as options whose labels and values are one shared array, copied
 * at construction; an element that is not a String makes the cast fail.
 */
package com.dorvavia.siteengine.dispatcher.mode;

import com.dorvavia.siteengine.layout.OptionsProvider;

import java.util.List;

public class ModeListOptionsProviderImpl implements OptionsProvider
{
    private final String[] _modes;
    
    public ModeListOptionsProviderImpl(List modeList)
    {
        _modes = new String[modeList.size()];
        
        for (int i = 0; i < _modes.length; i++)
        {
            _modes[i] = (String) modeList.get(i);
        }
    }

    public String[] getLabels()
    {
        return _modes;
    }

    public Object[] getValues()
    {
        return _modes;
    }
}

/*
 * Reads the autosave frequency once in initSelf from the child policy autosaveFrequency and caches
 * it; a missing, empty or non-numeric value falls back to 60.
 */
package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;

import java.util.logging.Level;

public class AutoSaveConfigPolicy extends ContentPolicy
{
    private static final String AUTOSAVE_FREQUENCY = "autosaveFrequency";
    
    private int autosaveFrequency;
    
    @Override
    protected void initSelf()
    {
        super.initSelf();
        
        try
        {
            this.autosaveFrequency = getAutosaveFrequencyInternal();
        }
        catch (CMException e)
        {
            // On CMException the field keeps the int default of 0, not 60, so getAutosaveFrequency
            // returns 0.
            logger.logp(Level.WARNING, CLASS, "initSelf", "Could not initialize", e);
        }
    }

    public int getAutosaveFrequency()
    {
        return autosaveFrequency;
    }

    private int getAutosaveFrequencyInternal()
        throws CMException
    {
        try
        {
            // The child must implement SingleValued; otherwise the cast throws ClassCastException,
            // which is not caught here.
            SingleValued child = (SingleValued) getChildPolicy(AUTOSAVE_FREQUENCY);
            if (child == null || child.getValue() == null || child.getValue().length() <= 0)
            {
                return 60;
            }
            else
            {
                // For example "30" yields 30, while " 30" with a leading space throws
                // NumberFormatException and falls back to 60.
                return Integer.parseInt(child.getValue());
            }
        }
        catch (NumberFormatException e)
        {
            logger.log(Level.WARNING, "Error while converting autosave frequency component to number.", e);
            
            return 60;
        }
    }
}

package com.dorvavia.service.management.standard;

import com.dorvavia.management.AbstractServiceControl;
import com.dorvavia.service.management.api.ModuleControl;
import com.dorvavia.service.management.api.ModuleControlMBean;

import java.util.logging.Logger;

/**
 * Base class for {@link ModuleControlMBean} implementations. Maintains module
 * status and implements constant methods, while leaving the status changing
 * operations {@link #connect()}, {@link #disconnect()},
 * {@link #startServing()} and {@link #stopServing()} to concrete subclasses.
 */
public abstract class AbstractModuleControl extends AbstractServiceControl implements ModuleControl,
        ModuleControlMBean
{
    private final static String CLASS = AbstractModuleControl.class.getName();
    private final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Creates a new AbstractModuleControl with the given initial status.
     * 
     * @param initialStatus
     *            Initial value for {@link #getStatusCode() statusCode}.
     */
    public AbstractModuleControl(int initialStatus)
    {
        // initialStatus is passed through as is; no bits are checked or masked here.
        super(initialStatus);
    }

    /**
     * Creates a new AbstractModuleControl with a default initial value for
     * {@link #getStatusCode() statusCode} that is connected and serving.
     */
    public AbstractModuleControl()
    {
        // 0x001 = connected, 0x100 = serving
        super(257);
    }

    
    /**
     * Tests only bit 0x001, so the serving bit has no effect here; a status of 0x100 reads as
     * serving but not connected.
     */
    public boolean isConnected()
    {
        return ((getStatusCode() & 1) != 0x0);
    }

    public boolean isServing()
    {
        return ((getStatusCode() & 0x100) != 0x0);
    }

    public String getStatusString()
    {
        return ModuleStatusUtil.toString(getStatusCode());
    }

    /**
     * Returns an empty string, never null; subclasses override this to give a real description.
     */
    public String getDescription()
    {
        return "";
    }
}

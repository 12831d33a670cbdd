/*
 * Base for service controls that inherits all status tracking and listener notification; the
 * no-argument constructor starts with no status bits set.
 */
package com.dorvavia.management;

import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Logger;

/**
 * Controls the state of a service.
 */
public abstract class AbstractServiceControl extends AbstractControl
    implements ServiceControl
{
    @SuppressWarnings("unused")
    private final static Logger LOG = LogUtil.getLog();

    protected AbstractServiceControl(int initialStatus) {
        super(initialStatus);
    }
    
    protected AbstractServiceControl()
    {
        this(0);
    }
}

/*
 * Module control that limits connect attempts: after a failed attempt, calls within COOLDOWN
 * milliseconds return the current status without trying again.
 */
package com.dorvavia.pear.impl;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.service.management.api.ModuleControlStatusTransitionCallbacks;
import com.dorvavia.service.management.standard.AggregatingStatusTransitionCallbacks;
import com.dorvavia.service.management.standard.BasicModuleControl;
import com.dorvavia.service.management.standard.ModuleStatusUtil;

public class PEARModuleControl extends BasicModuleControl {
    /**
     * Time to wait before allowing new connect attempt, in milliseconds.
     */
    public static final int COOLDOWN = 5000;
    
    /**
     * Long.MIN_VALUE means no cooldown; the >= 0 test in connect skips it.
     */
    private long nextAllowedConnectTime = Long.MIN_VALUE;
    
    public PEARModuleControl(ConfigRead config) throws Exception {
        super(new AggregatingStatusTransitionCallbacks());
    }
    
    /**
     * @param callback callback to add
     */
    public void addCallback(ModuleControlStatusTransitionCallbacks callback) {
        // Adds under the _callbacks lock; the cast requires _callbacks to be an
        // AggregatingStatusTransitionCallbacks.
        synchronized(_callbacks) {
            ((AggregatingStatusTransitionCallbacks)_callbacks).addCallback(callback);
        }
    }

    @Override
    public int connect() {
        // Example: a failed connect at time 1000 sets the limit to 6000, so a call at 3000 returns
        // getStatusCode() and a call at 6000 tries again.
        synchronized(this) {
            if (nextAllowedConnectTime >= 0 &&
                    System.currentTimeMillis() < nextAllowedConnectTime) {
                // cooling down
                return getStatusCode();
            }
        }
        
        // Called outside the lock, so a slow connect does not block threads that check or update
        // the cooldown.
        int result = super.connect();
        
        synchronized(this) {
            if (ModuleStatusUtil.isConnected(result)) {
                nextAllowedConnectTime = Long.MIN_VALUE;
            } else {
                nextAllowedConnectTime = System.currentTimeMillis() + COOLDOWN;
            }
        }
        
        return result;
    }


}

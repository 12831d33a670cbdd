package com.dorvavia.cm.app.impl.state;

/**
  * Interface for log-aware objects with state.
  */
public interface LogAware {
    
    /**
     * Whether this object's activity should be written to the log.
     */
    public boolean isShouldLog();
}

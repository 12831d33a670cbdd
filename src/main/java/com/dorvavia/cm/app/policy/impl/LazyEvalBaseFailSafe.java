/*
 * Wraps another LazyEvalBase so evaluation does not throw an Exception: doEval delegates and, on
 * failure, logs and returns null.
 */
package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.client.impl.exceptions.EJBFinderException;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.LazyEvalBase;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapper for a LazyEvalBase which logs exceptions instead of throwing them.
 * 
 */
public class LazyEvalBaseFailSafe extends LazyEvalBase {
    private final static Logger LOG = LogUtil.getLog();

    private final LazyEvalBase _lazyEval;

    public LazyEvalBaseFailSafe(LazyEvalBase lazyEval) {
        if (lazyEval == null) {
            throw new IllegalArgumentException("Delegate can not be null");
        }
        _lazyEval = lazyEval;
    }

    @Override
    public Object doEval() {
        try {
            return _lazyEval.doEval();
        } catch (Exception e) {
            // The cause, not the caught exception, is inspected and logged, so a finder failure
            // wrapped by the delegate is recognized; an exception without a cause is logged with
            // no throwable attached.
            Throwable cause = e.getCause();
            if (cause instanceof EJBFinderException) {
                // Finder failures are logged on fine level only.
                LOG.log(Level.FINE, "Lazy eval failed", cause);
            } else {
                LOG.log(Level.WARNING, "Lazy eval failed", cause);
            }
            return null;
        }
    }

}

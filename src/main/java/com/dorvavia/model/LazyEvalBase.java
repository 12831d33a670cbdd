package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Evaluates eval only once, unless told not to remember the value.
 * <p>
 * The rememberValue variable decides whether to keep the last evaluated value
 * (the default) or to release it and evaluate it again next time.
 * <p>
 * The class is not threadsafe. In case more than one thread calls eval and
 * get it is undefined which value will be returned.
 */
@PublicApi
public abstract class LazyEvalBase
    implements LazyEval
{
    protected boolean _hasStats = true;

    protected long evalTime = 0;

    protected boolean _hasTried = false;

    protected Object _value;

    protected boolean rememberValue = true;

    /**
     * @param rememberValue should we keep the last evaluated value?
     */
    public LazyEvalBase(boolean rememberValue)
    {
        setRememberEvalValue(rememberValue);
    }

    public LazyEvalBase()
    {
        this(true);
    }

    public boolean isRememberEvalValue()
    {
        return rememberValue;
    }

    public void setRememberEvalValue(boolean rememberValue)
    {
        this.rememberValue = rememberValue;
    }

    /**
     * Parse something to produce a value. Override me.
     */
    abstract public Object doEval();

    public void eval()
    {
        // Reruns doEval on every call when rememberValue is false, otherwise only on the first
        // call. A null result still counts as evaluated.
        if (!_hasTried || !isRememberEvalValue()) {
            // evalTime holds the time the latest evaluation started, not how long it took.
            if (_hasStats)
                evalTime = System.currentTimeMillis();
            _value = doEval();
            // Set only after doEval returns, so if doEval throws, the next eval tries again.
            _hasTried = true;
        }
    }

    /**
     * Evaluates the expression and returns the value. Next time get is
     * called the expression will only be reevaluated if rememberValue is
     * not set.
     */
    public Object get()
    {
        eval();
        return _value;
    }
}

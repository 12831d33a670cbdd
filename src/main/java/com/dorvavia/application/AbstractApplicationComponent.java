package com.dorvavia.application;

/**
 * A skeleton implementation for an {@link ApplicationComponent}, delegating all calls to an injected
 * {@link ApplicationComponentImpl}.
 *
 *
 */
public abstract class AbstractApplicationComponent
{
    /**
     *
     * The ApplicationComponentImpl object that keeps this ApplicationComponent alive.
     *
     */
    private ApplicationComponentImpl _impl = null;

    /**
     *
     * The mutex to synchronize the useImpl() method with itself.
     *
     */
    private final Object[] _useImplMutex = new Object[0];

    protected AbstractApplicationComponent()
    {
        // empty
    }

    /**
     *
     * Injects an ApplicationComponentImpl object into this ApplicationComponent class. Should always
     * be done in the constructor.
     *
     */
    protected void useImpl(ApplicationComponentImpl impl)
    {
        // The check and the assignment run under one lock, so two concurrent calls cannot both
        // install an impl. A second call, or a null argument, throws.
        synchronized (_useImplMutex) {
            if (null == impl || null != _impl) {
                throw new RuntimeException("This is a bug, method "
                        + "should only be called once " + "and parms should not be null.");
            }

            _impl = impl;
        }
    }

    /**
     * Every delegating method below dereferences _impl, so each throws NullPointerException until
     * useImpl() has run.
     */
    public
            String getModuleName()
    {
        return _impl.getModuleName();
    }

    public
            String getComponentName()
    {
        return _impl.getComponentName();
    }

    public
            String getCompoundName()
    {
        return _impl.getCompoundName();
    }

    public
            boolean
            init(Application application) throws InitFailedException, IllegalArgumentException
    {
        if (application == null) {
            throw new IllegalArgumentException("Null application not allowed.");
        }

        // This is an identity check. The application must map this compound name to this very
        // object, not to an equal one.
        if (application.getApplicationComponent(getCompoundName()) != this) {
            throw new IllegalArgumentException("Application does not contain "
                    + "this ApplicationComponent ('" + this + "').");
        }

        return _impl.init(application);

    }

    public
            boolean destroy()
    {
        return _impl.destroy();
    }

    public
            ApplicationComponentControl getServiceControl()
    {
        // The impl object is itself the control.
        return _impl;
    }

    @Override
    public
            String toString()
    {
        // This delegates to _impl, so it also fails before useImpl().
        return _impl.getCompoundName();
    }

}

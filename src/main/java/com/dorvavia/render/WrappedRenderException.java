package com.dorvavia.render;

/**
 * Wraps exceptions of types that are not {@link RenderException}.
 */
class WrappedRenderException extends RenderException
{
    private static final long serialVersionUID = 2437893343738755210L;

    /**
     * Keeps the original throwable as the cause, so callers catching RenderException can still
     * reach it.
     */
    public WrappedRenderException (String message, Throwable th)
    {
        super (message, th);
    }
}

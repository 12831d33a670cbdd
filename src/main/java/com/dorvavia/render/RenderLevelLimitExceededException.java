package com.dorvavia.render;

/**
 * Exception thrown when render level limit is exceeded. Use the factory {@link RenderLevelLimitExceededExceptionFactory} to create.
 */
public class RenderLevelLimitExceededException extends RenderException
{
    /**
     * Created through the factory, which builds the message from the level, the request and the
     * stats.
     */
    public RenderLevelLimitExceededException(String message)
    {
        super(message);
    }
}

/*
 * Builds a RenderLevelLimitExceededException whose message joins three space-separated parts: the
 * configured limit, the request URI and query, and a short summary of the root render stats.
 */
package com.dorvavia.render;

/**
 * Factory for the RenderLevel exception.
 */
public class RenderLevelLimitExceededExceptionFactory
{
    /**
     * renderLevel and request must be non-null, as both are read; renderStats may be null.
     */
    public RenderLevelLimitExceededException createException(RenderLevel renderLevel, RenderStats renderStats, RenderRequest request)
    {
        String messageFromRenderLevel = createMessageFromRenderLevel(renderLevel);
        String messageFromRequest = createMessageFromRequest(request);
        String messageFromRenderStats = createMessageFromRenderStats(renderStats);

        // With null stats the last part is empty, leaving the message with a trailing space.
        String exceptionMessage =
            messageFromRenderLevel + " " + messageFromRequest + " " + messageFromRenderStats;

        RenderLevelLimitExceededException exception =
            createExceptionWithMessage(exceptionMessage);

        return exception;
    }

    String createMessageFromRequest(RenderRequest request)
    {
        StringBuffer sb = new StringBuffer();

        sb.append("Request URI: ").append(request.getRequestURI());
        sb.append(", ");
        // If getQueryString returns null, StringBuffer appends the text null.
        sb.append("Request Query: ").append(request.getQueryString());

        return sb.toString();
    }

    String createMessageFromRenderStats(RenderStats renderStats)
    {
        String message;

        if (hasRenderStats(renderStats))
        {
            RenderStats renderStatsAtTopLevel = getRenderStatsAtTopLevel(renderStats);
            message = "RenderStats: " + renderStatsAtTopLevel.toShortString();
        }
        else
        {
            message = "";
        }

        return message;
    }

    RenderLevelLimitExceededException createExceptionWithMessage(String message)
    {
        return new RenderLevelLimitExceededException(message);
    }

    boolean hasRenderStats(RenderStats renderStats)
    {
        return renderStats != null;
    }

    /**
     * Follows getParent recursively until a stats object with no parent is reached and returns it,
     * so the summary comes from the top of the chain rather than the level passed in.
     */
    RenderStats getRenderStatsAtTopLevel(RenderStats renderStats)
    {
        RenderStats parent = renderStats.getParent();

        if (parent == null)
        {
            return renderStats;
        }
        else
        {
            return getRenderStatsAtTopLevel(parent);
        }
    }

    String createMessageFromRenderLevel(RenderLevel renderLevel)
    {
        // The message reports the limit, not the current depth.
        int level = renderLevel.getLevelLimit();
        return "Render depth exceeds max level " + level + ", probably caused by endless recursion when rendering.";
    }
}

package com.dorvavia.render;

import java.io.IOException;

/**
 * Collects contents of current render response.
 */
public interface RenderResponseCollector extends RenderResponseWrapper
{
    /**
     * Return collected response.
     */
    public RenderResponseHolder getRenderResponseHolder();

    /**
     * Stop listening to incoming request literals.
     */
    public void stopListening() throws IOException;

    /**
     * Start listening to incoming request literals again.
     */
    public void startListening() throws IOException;

    /**
     * Called when overall processing has finished and the collector is no longer neeed.
     * Normally does nothing.
     */
    public void close() throws IOException;

    /**
     * Return true if the collector is listening to incoming data.
     */
    public boolean isListening();
}

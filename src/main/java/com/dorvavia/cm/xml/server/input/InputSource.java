package com.dorvavia.cm.xml.server.input;

import com.dorvavia.cm.xml.server.InputData;
import com.dorvavia.cm.xml.server.InputNode;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * {@link InputNode} implementation, serving as a superclass for input sources.
 * 
 */
@PublicApi
public abstract class InputSource implements InputNode
{
    /**
     * The stop() method is declared in {@link InputNode}. It has an empty
     * implementation here.
     */
    public void stop()
    {
    }

    /**
     * Fetches an {@link InputData} instance from the input queue.
     */
    abstract public InputData getData();
}

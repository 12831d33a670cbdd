package com.dorvavia.cm.xml.server.translate;

import com.dorvavia.cm.xml.server.InputData;
import com.dorvavia.cm.xml.server.InputNode;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A translator in a channel's input chain: reads each packet from the node before it and hands
 * on the translated packet. Subclasses need a public (ConfigRead, InputNode) constructor.
 */
@PublicApi
public abstract class InBetween implements InputNode
{
    protected final ConfigRead config;
    protected final InputNode input;

    public InBetween(ConfigRead config, InputNode input)
    {
        this.config = config;
        this.input = input;
    }

    public InputData getData()
    {
        return translate(input.getData());
    }

    /**
     * Translates one packet read from the preceding node.
     */
    protected abstract InputData translate(InputData data);

    public void stop()
    {
        input.stop();
    }
}

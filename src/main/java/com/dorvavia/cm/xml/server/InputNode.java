package com.dorvavia.cm.xml.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * One stage of a channel's input chain; worker threads call getData for each packet.
 */
@PublicApi
public interface InputNode {

    /**
     * Gets a new packet of data to process
     */
    InputData getData();

    /**
     * Stop the InputNode
     */
    void stop();

}

/*
 * Signals an unknown channel name; the name itself becomes the exception message.
 */
package com.dorvavia.cm.xml.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class NoSuchChannelException extends XMLServerException {

    public NoSuchChannelException(String channelName) {
        super(channelName);
    }
}

package com.dorvavia.siteengine.dispatcher.mode;

import java.net.URI;

/**
 * Represents a mode target, which consists of a URL and a mode.
 *
 */
public class ModeAndUrl {
    private final URI _url;
    private final String _mode;

    /**
     * Either value may be null; nothing is checked here.
     */
    public ModeAndUrl(URI url, String mode) {
        _url = url;
        _mode = mode;
    }

    public URI getUrl() {
        return _url;
    }

    public String getMode() {
        return _mode;
    }
}

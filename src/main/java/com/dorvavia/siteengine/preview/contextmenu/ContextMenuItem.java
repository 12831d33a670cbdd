package com.dorvavia.siteengine.preview.contextmenu;

/**
 * One entry of a preview context menu: the label shown and the URL it opens.
 */
public class ContextMenuItem {
    private final String label;

    private final String url;

    public ContextMenuItem(String label, String url) {
        this.label = label;
        this.url = url;
    }

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }
}

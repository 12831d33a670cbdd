/*
 * Holds one service URL as a mutable bean that starts from a localhost default; both the string
 * and copy constructors go through setUrl, which rejects null through ConfigUtil.
 */
package com.dorvavia.textmining;

import com.dorvavia.config.ConfigUtil;

public class TextMiningServiceUrl {
    public static final String DEFAULT_URL = "http://localhost:8080/resources/metadata";

    /**
     * Kept only when the no-arg constructor is used and setUrl is never called.
     */
    private String url = DEFAULT_URL;

    public TextMiningServiceUrl() {
    }

    public TextMiningServiceUrl(TextMiningServiceUrl textMiningServiceUrl)
            throws IllegalArgumentException {
        // Copies the other instance's url; a null argument throws NullPointerException before
        // setUrl runs.
        this(textMiningServiceUrl.url);
    }

    public TextMiningServiceUrl(String url) {
        setUrl(url);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) throws IllegalArgumentException {
        ConfigUtil.checkNotNullParam(url, "url");
        this.url = url;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("<");
        sb.append("url='");
        sb.append(url);
        sb.append('\'');
        sb.append('>');

        return sb.toString();
    }
}

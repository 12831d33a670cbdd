package com.dorvavia.html.linkrewriter;

/**
 * A Rewriter is used to transform a link, for example by an HTMLFilter.
 */
public interface Rewriter
{
    /**
     * Transform the given url in whatever way it should be transformed.
     * @param url The url to be transformed.
     * @param base The base for the rewriter.
     */
    public String rewrite(String url, String base);
}

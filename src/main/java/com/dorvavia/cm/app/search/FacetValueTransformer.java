/*
 * Maps a raw facet value to display text; NULL_TRANSFORMER returns its input unchanged, null
 * included.
 */
package com.dorvavia.cm.app.search;

public interface FacetValueTransformer {
    public static final FacetValueTransformer NULL_TRANSFORMER = new NullTransformer();
    
    static class NullTransformer implements FacetValueTransformer {
        public String transform(String input) {
            return input;
        }
    }
    
    public String transform(String input);
}

package com.dorvavia.siteengine.field;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the text of a model path input field: paths separated by line breaks, commas or white
 * space, e.g. "m/local/content/contentId, m/request/view".
 */
public class ModelPathInputUtil {
    /**
     * Returns the model paths in the input in their order; none for a null or blank input.
     */
    public static String[] getModelPathsFromInput(String input) {
        List<String> paths = new ArrayList<String>();

        if (input != null) {
            for (String path : input.split("[,\\s]+")) {
                if (path.length() > 0) {
                    paths.add(path);
                }
            }
        }

        return paths.toArray(new String[paths.size()]);
    }
}

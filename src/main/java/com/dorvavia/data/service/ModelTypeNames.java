package com.dorvavia.data.service;

/**
 * Constants for model types defined in the data API.
 */
public class ModelTypeNames {
    /**
     * These must equal the names ModelTypeAdder gives its compound types.
     */
    public static final String META = "DataApiType.Meta";
    public static final String JSON = "DataApiType.json";
    public static final String XML = "DataApiType.xml";
}

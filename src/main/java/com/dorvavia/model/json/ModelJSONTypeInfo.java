/*
 * Amount of type information written to JSON: none, minimal, all.
 */
package com.dorvavia.model.json;

public enum ModelJSONTypeInfo
{
    NONE,
    MIN,
    ALL
    

}

package com.dorvavia.cm.servlet.taglib;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import javax.servlet.jsp.tagext.Tag;

/**
 * Implemented by tags which allows the adding of parameters.
 */
@PublicApi
public interface ParameterTag
    extends Tag
{

    /**
     * Adds a parameter.
     */
    void addParameter(String name, Object value);
    
}

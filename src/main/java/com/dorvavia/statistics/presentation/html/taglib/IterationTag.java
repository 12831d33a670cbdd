package com.dorvavia.statistics.presentation.html.taglib;

import javax.servlet.jsp.jstl.core.LoopTag;

/**
 * A JSTL loop tag that can also report which value should be marked selected.
 */
public interface IterationTag extends LoopTag
{
    /**
     * Return the currently selected value, if the iteration is a part of a select tag.
     @return selectedValue
    */
    String getSelectedValue ();
}

/*
 * Implementers supply, as a string, the text mining plan to apply.
 */
package com.dorvavia.textmining;

public interface AtexTextMiningAware {
    public String getTextMiningPlan();
}

package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.event.SubmitEventTrigger;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Common methods for all widgets that can be pressed.
 */
@PublicApi
public interface OTriggerLink
                        extends SubmitEventTrigger, OWidget {
    /**
     * Gets the label.
     * @return (the label).
     */
    public String getLabel();

    /** 
     * Sets the label.
     * @param label
     */
    public void setLabel(String label);

    /**
     * Sets the access key.
     * @param key
     */
    public void setAccessKey(char key);

    public void setTitle(String title);

    /**
     * OTabbedPaneHandler disables the active pane's chooser through this on each render and
     * re-enables the others.
     */
    public void setEnabled(boolean enabled);

    public boolean isEnabled();
}

/*
 * Specializes the slider edit action so that its command is always the literal brightness.
 */
package com.dorvavia.cm.app.imagemanager.applet;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

@PublicApi
@SuppressWarnings("serial")
public class BrightnessEditImageAppletAction extends SliderEditImageAppletAction {
    /**
     * The params map is ignored, so no parameter can change the name.
     */
    @Override
    protected String initCommand(Map params) throws Exception {
        return "brightness";
    }
}

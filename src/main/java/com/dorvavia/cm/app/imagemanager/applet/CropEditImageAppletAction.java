/*
 * Turns the area selection into a crop by fixing the command prefix.
 */
package com.dorvavia.cm.app.imagemanager.applet;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

@PublicApi
@SuppressWarnings("serial")
public class CropEditImageAppletAction extends AreaEditImageAppletAction {
    /**
     * Area (10,5)-(80,45) in a 100x60 image yields cropl10r20t5b15.
     */
    @Override
    protected String initCommand(Map params) throws Exception {
        return "crop";
    }
}

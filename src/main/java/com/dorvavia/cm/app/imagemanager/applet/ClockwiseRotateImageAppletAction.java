/*
 * Specializes the rotate action with a fixed angle of 90, whatever the params hold.
 */
package com.dorvavia.cm.app.imagemanager.applet;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

@PublicApi
@SuppressWarnings("serial")
public class ClockwiseRotateImageAppletAction extends RotateImageAppletAction {
    /**
     * The counter-clockwise subclass returns -90 here instead.
     */
    @Override
    protected int initAngle(Map params) throws Exception {
        return 90;
    }
}

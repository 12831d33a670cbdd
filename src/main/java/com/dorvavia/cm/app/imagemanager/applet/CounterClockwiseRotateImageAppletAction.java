/*
 * Specializes the rotate action with a fixed angle of -90, whatever the params hold.
 */
package com.dorvavia.cm.app.imagemanager.applet;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

@PublicApi
@SuppressWarnings("serial")
public class CounterClockwiseRotateImageAppletAction extends RotateImageAppletAction {
    /**
     * This is the negation of the clockwise subclass's 90.
     */
    @Override
    protected int initAngle(Map params) throws Exception {
        return -90;
    }
}

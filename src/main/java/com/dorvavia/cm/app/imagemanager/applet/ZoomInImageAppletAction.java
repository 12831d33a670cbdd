/*
 * Zooms in by a fixed factor of 2.0, ignoring any zoomFactor parameter.
 */
package com.dorvavia.cm.app.imagemanager.applet;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

@PublicApi
public class ZoomInImageAppletAction extends ZoomImageAppletAction
{
    protected double initZoomFactor(Map params)
    {
        return 2.0;
    }
}

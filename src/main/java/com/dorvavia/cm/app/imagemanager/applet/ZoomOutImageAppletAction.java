/*
 * Zooms out by a fixed factor of 0.5, ignoring any zoomFactor parameter.
 */
package com.dorvavia.cm.app.imagemanager.applet;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

@PublicApi
public class ZoomOutImageAppletAction extends ZoomImageAppletAction
{
    protected double initZoomFactor(Map params)
    {
        return 0.5;
    }
}

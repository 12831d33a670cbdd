/*
 * Fixes the mirror action's axes so it flips vertically only: initHorizontal always returns false
 * and initVertical always returns true.
 */
package com.dorvavia.cm.app.imagemanager.applet;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

@PublicApi
public class VerticalMirrorImageAppletAction
    extends MirrorImageAppletAction
{

    protected boolean initHorizontal(Map params)
        throws Exception
    {
        return false;
    }
    
    protected boolean initVertical(Map params)
        throws Exception
    {
        return true;
    }
}

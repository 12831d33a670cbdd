/*
 * Fixes the mirror direction to horizontal only, so the inherited initCommand yields "mirrorh"
 * whatever the params say.
 */
package com.dorvavia.cm.app.imagemanager.applet;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

@PublicApi
public class HorizontalMirrorImageAppletAction extends
        MirrorImageAppletAction {
    protected boolean initHorizontal(Map params) throws Exception {
        return true;
    }

    protected boolean initVertical(Map params) throws Exception {
        return false;
    }
}

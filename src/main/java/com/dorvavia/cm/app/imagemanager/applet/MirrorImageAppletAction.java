/*
 * Builds a mirror command from the "horizontal" and "vertical" params, each enabled only when its
 * value is exactly the string "true". Subclasses override initHorizontal or initVertical to fix a
 * direction.
 */
package com.dorvavia.cm.app.imagemanager.applet;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

@PublicApi
public class MirrorImageAppletAction extends CommandImageAppletAction {
    protected String initCommand(Map params) throws Exception {
        boolean horizontal = initHorizontal(params);
        boolean vertical = initVertical(params);

        // Example: both flags give "mirrorhv", and neither gives just "mirror".
        return "mirror" + (horizontal ? "h" : "") + (vertical ? "v" : "");
    }

    protected boolean initHorizontal(Map params) throws Exception {
        return "true".equals((params.get("horizontal")));
    }

    protected boolean initVertical(Map params) throws Exception {
        return "true".equals((params.get("vertical")));
    }
}

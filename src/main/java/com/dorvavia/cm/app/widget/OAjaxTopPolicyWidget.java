/*
 * Top policy widget whose only change is reporting itself as an Ajax top widget.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class OAjaxTopPolicyWidget extends OTopPolicyWidget {
    @Override
    public boolean isAjaxTopWidget() { return true; }
}

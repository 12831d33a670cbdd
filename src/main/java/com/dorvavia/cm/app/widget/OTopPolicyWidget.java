/*
 * A complex policy widget that serves as both editor and viewer and adds no behavior to its
 * parent.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class OTopPolicyWidget extends OComplexPolicyWidget implements Editor, Viewer 
{
    private static final long serialVersionUID = 5855592948142777771L;
}

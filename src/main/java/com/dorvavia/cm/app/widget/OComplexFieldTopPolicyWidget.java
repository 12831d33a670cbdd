package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 *
 * Renders complex editor or viewer for a complex field. However this does not
 * render the wrapper for the field.
 *
 */
@PublicApi
public class OComplexFieldTopPolicyWidget extends OComplexFieldPolicyWidget implements Editor, Viewer
{

}

/*
 * A policy widget whose editor and viewer output is just a settable message line, or nothing at
 * all.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

@PublicApi
public class OEmptyPolicyWidget extends OAbstractPolicyWidget
    implements Editor, Viewer
{
    private String message;
    
    public void setMessage(String message)
    {
        this.message = message;
    }
    
    public void localRender(OrchidContext oc) throws IOException
    {
        // With no message set, nothing is rendered.
        if (message != null) {
            oc.getDevice().println(message);
        }
    }
}

/*
 * Supplies the pieces a page needs to show a place: a fixed script path, a name/source pair for an
 * onload function, and getPlaceHTML. getPlaceHTML asks the PlaceManager for a renderer matching
 * domain, layout path, content path, mode and user id. It then captures that renderer's output
 * into a string.
 */
package com.dorvavia.cm.place.impl;

import com.dorvavia.cm.place.PlaceLayout;
import com.dorvavia.cm.place.PlaceManager;
import com.dorvavia.cm.place.PlaceRenderer;
import com.dorvavia.cm.place.PlaceUser;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PlaceUtil
{
    public static String[] getScriptSrcs(PlaceManager placeManager)
    {
        return new String[] { 
            "script/place/place.js"
        };
    }
    
    /**
     * Element 0 is the function name and element 1 its source; the function body is empty.
     */
    public static String[] getOnLoadFunction(PlaceManager placeManager)
    {
        return new String[] { "onLoadPlace", "function onLoadPlace() {}" };
    }

    public static String getPlaceHTML(PlaceManager placeManager, String domain, String layoutPath, String contentPath, String mode, PlaceUser user)
    {
        // Stays empty when the manager has no renderer for these arguments.
        String retVal = "";
        String userId = user.getUserId();

        PlaceRenderer renderer = placeManager.getPlaceRenderer(domain, layoutPath, contentPath, mode, userId);

        if (renderer != null) {
            // Fixed values: never full frame, and width and height of 0 go into both the
            // PlaceLayout and the render call.
            boolean isFullFrame = false;
            int width = 0;
            int height = 0;

            StringWriter buffer = new StringWriter();
            PrintWriter out = new PrintWriter(buffer);
            PlaceLayout layout = new PlaceLayout(layoutPath, width, height);
            
            renderer.render(domain, contentPath, layout, user, mode, isFullFrame, width, height, out);
            
            // Closing flushes everything printed into the StringWriter before its text is read.
            out.close();
            retVal = buffer.toString();
        }

        return retVal;
    }
}

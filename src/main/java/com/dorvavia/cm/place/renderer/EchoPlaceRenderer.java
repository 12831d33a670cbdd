/*
 * Diagnostic renderer that prints its own render arguments as an HTML table: domain, layout path,
 * content path and mode, then the full-frame flag, width, height and user id. Text values are
 * HTML-escaped. Its layout answers are fixed (own frame, vertical scroll only, no table cell), and
 * it takes no configuration, so getConstructorArgs returns null.
 */
package com.dorvavia.cm.place.renderer;

import com.dorvavia.cm.place.PlaceLayout;
import com.dorvavia.cm.place.PlaceRenderer;
import com.dorvavia.cm.place.PlaceUser;

import java.io.PrintWriter;

public class EchoPlaceRenderer implements PlaceRenderer
{
    public EchoPlaceRenderer()
    {
    }
    
    public String getConstructorArgs()
    {
        return null;
    }

    public boolean wantOwnFrame()
    {
        return true;
    }

    public boolean wantVerticalScroll()
    {
        return true;
    }
    
    public boolean wantTableCell()
    {
        return false;
    }

    public boolean wantHorizontalScroll()
    {
        return false;
    }
        
    public void render(String domain, String contentPath, PlaceLayout layout, PlaceUser user, String mode, boolean isFullFrame, int width, int height, PrintWriter out)
    {
        out.println("EchoPlaceRenderer<br>");

        out.println("<table style=\"border: 1px solid #666666;\"><tr><th>Domain</th><th>Layout Path</th><th>Content Path</th><th>Mode</th></tr><tr><td>");
        out.println(escapeHtml(domain));
        out.println("</td><td>");
        // A null layout or user is printed as null instead of being dereferenced.
        out.println(layout == null ? "null" : escapeHtml(layout.getLayoutPath()));
        out.println("</td><td>");
        out.println(escapeHtml(contentPath));
        out.println("</td><td>");
        out.println(escapeHtml(mode));

        out.println("</td><tr></tr><th>Is full frame</th><th>Width</th><th>Height</th><th>UserId</th></tr><tr><td>");
        // Booleans and ints are printed directly; they contain no characters needing escapes.
        out.println(isFullFrame);
        out.println("</td><td>");
        out.println(width);
        out.println("</td><td>");
        out.println(height);
        out.println("</td><td>");
        out.println(user == null ? "null" : escapeHtml(user.getUserId()));

        out.println("</td></tr></table>");
    }

    /**
     * Same escaping as the other renderers: the five HTML-special characters become entities, and
     * null becomes the text null.
     */
    private static String escapeHtml(String s)
    {
        if (s == null) {
            return "null";
        }

        StringBuffer sb = new StringBuffer(s.length());

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }

        return sb.toString();
    }
}

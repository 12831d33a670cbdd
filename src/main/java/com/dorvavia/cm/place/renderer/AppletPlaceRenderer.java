/*
 * Writes applet markup: the open tag, then PARAM elements for each configured parameter followed
 * by cpath, lpath and domain, then the close tag. It reuses StaticPlaceRenderer's frame and scroll
 * answers. It passes null text and overrides render, so that text is never printed. Each parameter
 * is written twice, once under its own name and once as an indexed paramN carrying "key=value".
 */
package com.dorvavia.cm.place.renderer;

import com.dorvavia.cm.place.PlaceLayout;
import com.dorvavia.cm.place.PlaceUser;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

public class AppletPlaceRenderer extends StaticPlaceRenderer
{
    protected String appletOpenTag;
    protected String appletCloseTag;
    protected Map params;
    /**
     * These fields hide the same-named fields of StaticPlaceRenderer; the inherited want* methods
     * read the superclass copies, which the super call sets to the same values.
     */
    protected boolean wantOwnFrame;
    protected boolean wantScroll;

    public AppletPlaceRenderer(String appletOpenTag, String appletCloseTag, Map params, boolean wantOwnFrame, boolean wantScroll)
    {
        super(null, wantOwnFrame, wantScroll);

        this.appletOpenTag = appletOpenTag;
        this.appletCloseTag = appletCloseTag;
        this.params = params;
        this.wantOwnFrame = wantOwnFrame;
        this.wantScroll = wantScroll;
    }

    public void render(String domain, String cPath, PlaceLayout layout, PlaceUser user, String mode, boolean isFullFrame, int width, int height, PrintWriter out)
    {
        out.print(appletOpenTag);

        // Indexes start at 0 and follow the map's iteration order; with two configured params,
        // cpath becomes param2, lpath param3 and domain param4.
        int cnt = 0;
        Iterator i = params.keySet().iterator();

        while (i.hasNext()) {
            String key = (String)i.next();
            // Keys and values are cast to String, so a value of any other type throws
            // ClassCastException.
            String value = (String)params.get(key);
            printParam(out, key, value, cnt++);
        }

        printParam(out, "cpath", cPath, cnt++);
        printParam(out, "lpath", layout.getLayoutPath(), cnt++);
        printParam(out, "domain", domain, cnt++);

        out.print(appletCloseTag);
    }

    protected void printParam(PrintWriter out, String key, String value, int i)
    {
        out.print("<PARAM NAME=\"" + escapeHtml(key) + "\" VALUE=\"" + escapeHtml(value) + "\">");
        // same parameter again as an indexed "key=value" pair
        out.print("<PARAM NAME=\"param" + i + "\" VALUE=\"" + escapeHtml(key) + "=" + escapeHtml(value) + "\">");
    }

    /**
     * Escapes &, <, >, " and ' so values stay inside the quoted attribute; for example a"b becomes
     * a&quot;b, and null is written as the text null.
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

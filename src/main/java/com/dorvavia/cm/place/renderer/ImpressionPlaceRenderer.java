/*
 * Renders view counts for a content item. It looks up the module registered as
 * "StatisticsThinManager", takes its "article" analyzer context, and reads field int0 for the key
 * "//" plus the content path at three time resolutions, printing them in a table inside a div. Its
 * configuration is two booleans: getConstructorArgs writes them and the String constructor reads
 * them back in the same order. The own-frame flag sets the frame and table-cell answers, and the
 * scroll flag sets both scroll answers.
 */
package com.dorvavia.cm.place.renderer;

import com.dorvavia.cm.place.PlaceLayout;
import com.dorvavia.cm.place.PlaceRenderer;
import com.dorvavia.cm.place.PlaceUser;
import com.dorvavia.cm.place.impl.StringToQuote;
import com.dorvavia.cm.place.impl.StringToUnquote;
import com.dorvavia.pear.Application;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeResolution;

import java.io.PrintWriter;
import java.text.ParseException;

public class ImpressionPlaceRenderer implements PlaceRenderer
{
    protected boolean wantOwnFrame;
    protected boolean wantScroll;

    public ImpressionPlaceRenderer(boolean wantOwnFrame, boolean wantScroll)
    {
        this.wantOwnFrame = wantOwnFrame;
        this.wantScroll = wantScroll;
    }

    /**
     * For example 'true','false' gives wantOwnFrame true and wantScroll false; verifyEmpty then
     * rejects any extra value.
     */
    public ImpressionPlaceRenderer(String configString) throws ParseException
    {
        StringToUnquote buffer = new StringToUnquote(configString);
        this.wantOwnFrame = buffer.getboolean();
        this.wantScroll = buffer.getboolean();
        buffer.verifyEmpty();
    }
    
    public String getConstructorArgs()
    {
        StringToQuote buffer = new StringToQuote();
        buffer.quote(wantOwnFrame);
        buffer.quote(wantScroll);
        return buffer.toString();
    }

    public boolean wantOwnFrame()
    {
        return wantOwnFrame;
    }

    public boolean wantTableCell()
    {
        // A table cell is wanted exactly when an own frame is not.
        return !wantOwnFrame;
    }
    
    public boolean wantVerticalScroll()
    {
        return wantScroll;
    }

    public boolean wantHorizontalScroll()
    {
        // One flag drives both scroll directions.
        return wantScroll;
    }
    
    public void render(String domain, String contentPath, PlaceLayout layout, PlaceUser user, String mode, boolean isFullFrame, int width, int height, PrintWriter out)
    {
        // With no content path nothing is written, not even the surrounding div.
        if (contentPath == null) {
            return;
        }

        out.println("<div class='place'>");
        getStatistics(out, contentPath);
        out.println("</div>");
    }

    void getStatistics(PrintWriter out, String contentPath)
    {
        ThinManager thinManager = getThinManager();

        // Without the statistics module the output is only an HTML comment, and no table is
        // written.
        if (thinManager == null) {
            out.println("<!-- No statistics server available -->");
            return;
        }
        
        String analyzerName = "article";
        ThinAnalyzerContext context = thinManager.getThinAnalyzerContext(analyzerName);

        // Without the analyzer context the escaped content path follows a short notice instead of
        // the table.
        if (context == null) {
            out.println("No statistics for ");
            out.println(escapeHtml(contentPath));
            return;
        }
        
        TimeResolution timeResolution = new TimeResolution(6, thinManager.getCalendar());

        // Content path news/a gives the key //news/a; each of the three lookups uses the same key
        // and field.
        String hour = getLatestValue(context, timeResolution, "//" + contentPath, "int0");
        String day = getLatestValue(context, new TimeResolution(TimeResolution.DAY, thinManager.getCalendar()), "//" + contentPath, "int0");
        String month = getLatestValue(context, new TimeResolution(TimeResolution.MONTH, thinManager.getCalendar()), "//" + contentPath, "int0");

        out.println("Statistics<br>");

        out.println("<table style=\"border: 1px solid #666666;\"><tr><th>Hour</th><th>Day</th><th>Month</th></tr><tr><td>");
        out.println(hour);
        out.println("</td><td>");
        out.println(day);
        out.println("</td><td>");
        out.println(month);
        out.println("</td></tr></table>");
    }

    /**
     * Checks the module names before calling getModule and returns null when the module is not
     * registered; the module is cast to ThinManager.
     */
    ThinManager getThinManager()
    {
        ThinManager thinManager = null;
        Application application = ApplicationFactory.getApplication();
        String name = "StatisticsThinManager";

        if (application.getModuleNames().contains(name)) {
            thinManager = (ThinManager)application.getModule(name);
        }

        return thinManager;
    }
    
    /**
     * Falls back to "0" when the context, the latest bin group or the bin for the key is missing;
     * a present bin returns whatever getField gives.
     */
    String getLatestValue(ThinAnalyzerContext context, TimeResolution resolution, String key, String fieldName)
    {
        String retVal = "0";
        ThinTimeBinGroup tbg = null;

        if (context != null) {
            tbg = context.getLatestThinTimeBinGroup(resolution, false);
        }

        ThinTimeBin bin = null;

        if (tbg != null) {
            bin = tbg.getThinTimeBin(key);
        }

        if (bin != null) {
            retVal = bin.getField(fieldName);
        }

        return retVal;
    }

    /**
     * Escapes the five HTML-special characters; null becomes the text null.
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

/*
 * Renders an HTML page for browsing statistics step by step. First comes a list of analyzers, then
 * resolution links for the chosen analyzer, then links to the time bin groups available at that
 * resolution, and last a table of the chosen group's bins. `init` looks up the shared
 * `ThinManager` once: first from the application framework's "statistics_client" component, and if
 * the application name is not found, from the PEAR module "StatisticsThinManager". `service` reads
 * the `analyzer`, `resolution` and `timeselection` query parameters, and each deeper level of
 * links repeats the parameters chosen so far, so every click adds one more. The table takes its
 * columns from the sorted field names of one bin and its rows from the sorted keys of the group.
 */
package com.dorvavia.examples.statistics;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationComponent;
import com.dorvavia.application.servlet.ApplicationNameNotFoundException;
import com.dorvavia.application.servlet.ApplicationServletUtil;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.statistics.client.StatisticsClient;
import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@PublicApi
public class ThinClientSocketServletExample extends HttpServlet
{
    protected final static String CLASS = ThinClientSocketExample.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);
    
    /**
     * Assigned in `init` and read by every request; `service` dereferences it right away, so
     * `init` must have run first.
     */
    ThinManager manager;
    
    /**
     * Resolution names offered as links, added in `init` from finest to coarsest; the chosen name
     * is later turned into a `TimeResolution` by `TimeResolution.parseResolutionName`.
     */
    List<String> resolutions = new ArrayList<String>();

    /**
     * The cast to `StatisticsClient` assumes the "statistics_client" component is one; only
     * `ApplicationNameNotFoundException` triggers the PEAR fallback, so any other failure escapes
     * `init`.
     */
    public void init(ServletConfig servletConfig)
    {
        resolutions.add("HOUR");
        resolutions.add("DAY");
        resolutions.add("WEEK");
        resolutions.add("MONTH");
        resolutions.add("YEAR");

        try {
            Application application = 
                ApplicationServletUtil.getApplication(servletConfig.getServletContext());
            ApplicationComponent socketClientComp =
                 application.getApplicationComponent("statistics_client");
            manager = ((StatisticsClient)socketClientComp).getThinManager();
        } catch(ApplicationNameNotFoundException e) {
            logger.info("Could not get thin manager with the Dorvavia Application Framework trying with PEAR.");
            manager = (ThinManager)ApplicationFactory.getApplication().getModule("StatisticsThinManager");
        }
        
        
    }
    
    /**
     * Encodes a query parameter value as UTF-8 form data, so a name such as "a b&c" becomes
     * "a+b%26c" and stays one parameter. UTF-8 is a charset every Java platform must support, so
     * the wrapped exception is not expected.
     */
    public String urlEncode(String text) throws ServletException
    {
        try
        {
            return URLEncoder.encode(text, "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            throw new ServletException(e);
        }
    }
    
    /**
     * Escapes the five HTML-significant characters so analyzer names, keys and field values cannot
     * change the page markup. For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. A null text
     * is written as the string "null".
     */
    private static String escapeHtml(String text)
    {
        String s = String.valueOf(text);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Writes one link per entry in `resolutions`, each carrying the current analyzer. The selected
     * one is bolded by exact, case-sensitive string equality, so a request with "hour" highlights
     * nothing.
     */
    public void printResolutionList(ThinAnalyzerContext context, 
            String selectedResolution, final Writer out) 
        throws IOException, ServletException
    {
        out.write("<p>Resolutions: ");
        Iterator<String> resolutionIter = resolutions.iterator();
        while (resolutionIter.hasNext()) {
            String resolution = resolutionIter.next();
            out.write("<a href=\"?analyzer=" 
                + urlEncode(context.getName()) + "&resolution=" + resolution + "\">");
            if (resolution.equals(selectedResolution))
                out.write("<strong>" + resolution + "</strong>");
            else
                out.write(resolution);
            out.write("</a> ");
        }
    }
    
    /**
     * A null analyzer array aborts the request with a `ServletException` before anything is
     * written, while an empty array writes just the label. Link targets are URL-encoded and link
     * text is HTML-escaped.
     */
    public void printAnalyzerList(ThinManager manager, String selectedAnalyzer, 
        final Writer out) 
        throws IOException, ServletException
    {
        String analyzers[] = manager.listAnalyzers();
        if (analyzers == null) {
            throw new ServletException("No analyzers found");
        }
        
        out.write("<p>Analyzers: ");
        for (int i = 0; i < analyzers.length; i++) {
            out.write("<a href=\"?analyzer=" + urlEncode(analyzers[i]) + "\">");
            String analyzer = analyzers[i];
            if (analyzer.equals(selectedAnalyzer))
                out.write("<strong>" + escapeHtml(analyzer) + "</strong>");
            else
                out.write(escapeHtml(analyzer));
            out.write("</a> ");
        }
        out.write("</p>");
    }
    
    /**
     * Writes nothing when the analyzer has no groups at this resolution. Otherwise it walks from
     * `getLast` backwards through `getPrevious` until null, so links appear in reverse of the
     * selection's order, each carrying analyzer, resolution and the selection's string form.
     */
    public void printAvailableTimeBinGroupList(TimeResolution resolution, 
            TimeSelection selectedTime, ThinAnalyzerContext context,
            Writer out) 
        throws IOException, ServletException
    {
        TimeMultiSelection available = context.getAvailableTimeBinGroups(resolution);
        
        if (available != null) {
            out.write("<br>Time selections: ");
            for (TimeSelection current = available.getLast(); current != null; 
                 current = available.getPrevious(current))
            {
                out.write("<a href=\"?analyzer=" + urlEncode(context.getName()) 
                    + "&resolution=" + resolution.getResolutionName() 
                    + "&timeselection="
                    + urlEncode(current.toString()) + "\">");
                    // The bold marker depends on `TimeSelection.equals`, so a selection parsed
                    // from the request must compare equal to the listed one to be highlighted.
                    if (current.equals(selectedTime))
                        out.write("<strong>" + escapeHtml(String.valueOf(current)) + "</strong>");
                    else
                        out.write(escapeHtml(current.toString()));
                out.write("</a> ");
            }
        }
    }
    
    /**
     * Returns null when the request has no `timeselection` parameter; otherwise it parses the text
     * with the manager's calendar, the same calendar used for the resolution.
     */
    public TimeSelection getSelectedTimeSelection(HttpServletRequest request, 
        ThinManager manager)
    {
        String timeSelectionStr = request.getParameter("timeselection");
        
        TimeSelection timeSelection = null;
        
        if (timeSelectionStr != null)
            timeSelection = TimeSelection.createTimeSelection(timeSelectionStr,
                manager.getCalendar());
      
        return timeSelection;
    }
    
    /**
     * A null selection means "no choice yet", and the latest group at the resolution is shown.
     * With a selection the group is looked up by the selection alone, and the resolution argument
     * is not used.
     */
    ThinTimeBinGroup getTimeBinGroup(ThinAnalyzerContext context, TimeSelection selection, TimeResolution resolution)
    {
        ThinTimeBinGroup group = null;
        
        if (selection == null) {
            group = context.getLatestThinTimeBinGroup(
                resolution, false);
        }
        else {
            group = context.getThinTimeBinGroup(selection);
        }
        
        return group;
    }

    /**
     * Column names come only from the bin of the first enumerated key, so the group must have at
     * least one key; `service` checks `getKeyCount` for this. The names are sorted and returned so
     * every row writes its cells in the same order as the header.
     */
    public String[] printTableHeader(ThinTimeBinGroup group, Writer out) 
        throws IOException, ServletException
    {
        ThinTimeBin bin = group.getThinTimeBin(
            (String)group.enumerateKeys().nextElement());
        String fieldNames[] = bin.getFieldNames();
        Arrays.sort(fieldNames);
        out.write("<table><tr>");
        out.write("<th>Key</th>");
        for(int field = 0; field < fieldNames.length; field++) {
            out.write("<th>" + escapeHtml(fieldNames[field]) + "</th>");
        }
        out.write("</tr>");

        return fieldNames;
    }
    
    /**
     * Keys are copied out of the enumeration and sorted into natural String order, e.g. "b", "A",
     * "a" gives "A", "a", "b". Storing into a `String[]` requires every key to be a String.
     */
    public void printTableRows(ThinTimeBinGroup group, String[] fieldNames, Writer out) 
        throws IOException
    {
        Enumeration<Object> keyEnum = group.enumerateKeys();
        List<Object> keyList = new ArrayList<Object>(group.getKeyCount());
        
        while(keyEnum.hasMoreElements()) {
            keyList.add(keyEnum.nextElement());
        }
        
        String[] keys = keyList.toArray(new String[0]);
        
        Arrays.sort(keys);
        
        for (int i = 0; i < keys.length; i++) {
            printTableRow(keys[i], group, fieldNames, out);
        }
    }

    /**
     * One cell per header field, in header order; a field the bin lacks comes back from `getField`
     * as whatever value it returns, and a null is written as the text "null" by `escapeHtml`.
     */
    public void printTableRow(String key, ThinTimeBinGroup group, String[] fieldNames, Writer out) 
        throws IOException 
    {                    
        out.write("<tr><td>" + escapeHtml(key) + "</td>");

        ThinTimeBin bin = group.getThinTimeBin(key);

        for(int field = 0; field < fieldNames.length; field++) {
            String value = bin.getField(fieldNames[field]);
            out.write("<td>" + escapeHtml(value) + "</td>");
        }
        out.write("</tr>");
    }
    
    /**
     * Each level is printed only when the previous parameter is present and non-empty: analyzers
     * always, then resolutions, then time selections plus the table.
     */
    public void service(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        response.setContentType("text/html");
        final Writer out = response.getWriter();
        
        String analyzer = request.getParameter("analyzer");
        
        printAnalyzerList(manager, analyzer, out);
        
        if (analyzer != null && analyzer.length() > 0)
        {
            ThinAnalyzerContext context = manager.getThinAnalyzerContext(
                analyzer);
            // For an analyzer name the manager does not know, the page ends after the analyzer
            // list.
            if (context == null)
                return;
            
            String resolutionStr = request.getParameter("resolution");
            
            printResolutionList(context, resolutionStr, out);
            
            if (resolutionStr != null && resolutionStr.length() > 0)
            {
                TimeSelection timeSelection = getSelectedTimeSelection(request, 
                    manager);
                
                // An unrecognised resolution name is handled by `parseResolutionName`; its
                // behaviour there decides whether the request fails.
                TimeResolution resolution = new TimeResolution(
                    TimeResolution.parseResolutionName(resolutionStr),
                    manager.getCalendar());
                
                printAvailableTimeBinGroupList(resolution, timeSelection, context, out);
                
                ThinTimeBinGroup group = getTimeBinGroup(context, timeSelection,
                     resolution);
                
                // The table is written only for a non-empty group, since `printTableHeader` needs
                // a first key to read column names.
                if (group != null) {
                    if (group != null && group.getKeyCount() > 0)
                    {
                        String[] fieldNames = printTableHeader(group, out);
                        
                        printTableRows(group, fieldNames, out);
                        
                        out.write("</table>");
                    }
                }
            }
        }
    }
}

/*
 * Serves stuck-thread reports over HTTP GET. A request without a uuid parameter gets an HTML page
 * with a link that carries an identifier. With a uuid, the servlet takes the TraceHolder stored in
 * the servlet context for that uuid, runs a fresh detection against it and stores the new holder
 * back. The first request for a uuid therefore reports nothing, and each later request compares
 * against the one before it. The result is written as a JSON array or as plain dumps, depending on
 * the Accept header.
 */
package com.dorvavia.management.troubleshooting.thread;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.dorvavia.management.troubleshooting.Troubleshooter;
import com.dorvavia.management.troubleshooting.thread.StackTraceCollector.StuckThread;
import com.dorvavia.management.troubleshooting.thread.StackTraceCollector.TraceHolder;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StuckThreadsServlet extends HttpServlet
{
    private static final long serialVersionUID = 5934002794058773767L;

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        String uuid = request.getParameter("uuid");
        PrintWriter out = response.getWriter();

        if (uuid == null) {
            response.setContentType("text/html; charset=UTF-8");
            out.println("You must provide a unique identifier so we can separate your thread dumps " +
                    "from others using this service.<br/>");
            String link = "stuckthreads?uuid=" + Troubleshooter.getUniqueIdentifier();
            out.println("Use this link: <a href=\"" + link + "\">" + link + "</a>");
            return;
        }

        // A 16-frame minimum applies here, one more than the collector's default.
        StackTraceCollector detector = new StackTraceCollector(16);

        // Keying the attribute by uuid keeps each client's chain of snapshots apart; the
        // instanceof check turns a missing or foreign attribute into null, which starts a new
        // chain.
        String attributeName = StuckThreadsServlet.class.getName() + "." + uuid;
        Object previous = getServletContext().getAttribute(attributeName);
        TraceHolder traceHolder = detector.detectStuckThreads(
                previous instanceof TraceHolder ? (TraceHolder) previous : null);
        // Replacing the stored holder makes the next request for this uuid compare against this
        // snapshot.
        getServletContext().setAttribute(attributeName, traceHolder);

        String acceptHeader = request.getHeader("Accept");
        // Any Accept value containing "json", such as "application/json", selects JSON; otherwise
        // the raw dumps are printed without a content type being set here.
        if( acceptHeader!=null && acceptHeader.contains("json") ){
            response.setContentType("application/json; charset=UTF-8");

            JsonArray arr = new JsonArray();
            for (StuckThread st : traceHolder.getStuckThreads()) {
               arr.add(st.toJSONString());
            }
            out.println(new Gson().toJson(arr));
        } else {
            for (StuckThread thread : traceHolder.getStuckThreads()) {
                out.println(thread.getDump());
            }
        }
    }
}

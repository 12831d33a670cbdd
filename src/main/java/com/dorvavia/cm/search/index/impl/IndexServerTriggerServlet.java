/*
 * Servlet that feeds content ids to the RemoteIndexServer module as index triggers. PUT reads ids
 * from the request body and, depending on the synchronous parameter, either indexes them before
 * replying or queues them. GET builds a range of ids from the major and minor parameters, queues
 * them and lists them. Both reply in plain text and wrap any failure in a ServletException after
 * printing its stack trace.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.pear.Application;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.util.StringUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IndexServerTriggerServlet extends HttpServlet {

    Application application;
    
    PolicyCMServer cmServer;

    IndexServer indexServer;
    
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        application = ApplicationFactory.getApplication();
        // The module is looked up once at init and cast. A module of another type makes init fail
        // with a ClassCastException.
        indexServer = (IndexServer) application.getModule("RemoteIndexServer");
    }
    
    public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        try {
            response.setContentType("text/plain; charset=ISO-8859-1");

            InputStream is = request.getInputStream();
            
            List idList = ContentIdIndexExtractor.readContentIds(is);
            
            // Only the exact value "true" selects synchronous indexing; a missing or different
            // value queues the ids.
            if ("true".equals(request.getParameter("synchronous"))) {
                indexServer.indexTrigger(idList);
            } else {
                indexServer.queueTrigger(idList);
            }
            
            // The reply says "Queued" on the synchronous path too.
            response.getWriter().write("Queued " + idList.size() + " ids");
        } catch (Exception e) {
            e.printStackTrace();

            throw new ServletException("Exception while queuing indexserver triggers", e);
        }
    }
    
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        try {
            response.setContentType("text/plain; charset=ISO-8859-1");
            
            // -1 is the fallback value, and the checks below reject it for the major and both
            // minors.
            int major = StringUtil.toInt(request.getParameter("major"), -1);
            int startMinor = StringUtil.toInt(request.getParameter("startMinor"), -1);
            int stopMinor = StringUtil.toInt(request.getParameter("stopMinor"), -1);
            
            if (startMinor < 0) {
                response.getWriter().write("Invalid arguments, startMinor must be greater than 0\r\n");
                return;
            }

            if (stopMinor < 0) {
                response.getWriter().write("Invalid arguments, stopMinor must be greater than 0\r\n");
                return;
            }
            
            // Equal bounds are rejected as well, so a valid range always holds at least two ids.
            if (startMinor >= stopMinor) {
                response.getWriter().write("Invalid arguments, startMinor must not be greater than stopMinor\r\n");
                return;
            }
            
            // Only majors 1 and 2 are accepted.
            if (major != 1 && major != 2) {
                response.getWriter().write("Invalid major\r\n");
                return;
            }

            List list = sendTriggers(major, startMinor, stopMinor,
                    indexServer);

            response.getWriter().write("Queued " + list.size() + " content ids for indexing. \r\n");
            
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                ContentId id = (ContentId) iter.next();
                
                response.getWriter().write(id.getContentIdString() + "\r\n");
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServletException("Exception while queuing indexserver triggers", e);
        }
    }

    /**
     * Does not check its bounds. If startMinor is greater than stopMinor, the list is empty and an
     * empty trigger list is still queued.
     */
    public static List sendTriggers(int major, int startMinor, int stopMinor,
            IndexServer indexServer) throws Exception {
        List idList = new ArrayList();
                
        // Counts down, so the list and the GET reply run from the highest minor to the lowest. For
        // example, major 1 with minors 3 to 5 gives (1,5), (1,4), (1,3), both bounds included.
        for (int i = stopMinor; i >= startMinor; i--) {
            idList.add(new ContentId(major, i));
        }

        indexServer.queueTrigger(idList);
        
        return idList;
    }
}

/*
 * Servlet filter that times each request passing through it and reports the time to a
 * MetricsReporter created under a configurable name. Filters sharing a name cooperate through one
 * request attribute: each stores its total duration there, and the enclosing filter subtracts that
 * figure so it reports only its own share. The outermost filter of a name also reports requests
 * slower than the configured limit, keyed by request URI, to a second reporter named with a
 * "-misc" suffix. init must run before doFilter, since it creates both reporters.
 */
package com.dorvavia.metrics.impl;

import com.dorvavia.metrics.MetricsReporter;
import com.dorvavia.metrics.MetricsReporterServer;
import com.dorvavia.metrics.MetricsReporterServerManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class MetricsFilter implements Filter
{
    /**
     * Prefix of the request attribute; the filter name is appended so filters with different names
     * keep separate totals.
     */
    private static String DURATION = "com.dorvavia.metrics.MetricsFilter.DURATION";
    
    private String _name;

    private String _op;

    private String _key;

    /**
     * Milliseconds; stays -1, which turns slow logging off, when "slowlimit" is absent or not an
     * integer.
     */
    private long _slowLimit = -1;

    private MetricsReporterServer _server;

    private MetricsReporter _metricsReporter;
    private MetricsReporter _metricsReporterGeneral;

    /**
     * When set, a request is logged only if this attribute is present once the chain returns.
     */
    private String _requiredRequestAttribute;
    
    public void init(FilterConfig filterConfig) throws ServletException
    {
        _name = filterConfig.getInitParameter("metrics-name");
        if (_name == null) {
            _name = "filter";
        }
        
        _op = filterConfig.getInitParameter("metrics-op");
        if (_op == null) {
            _op = "delta";
        }
        
        _key = filterConfig.getInitParameter("key");
        
        // The key falls back to the filter name, then to "p".
        if (_key == null) {
            _key = filterConfig.getFilterName();
        }
        
        if (_key == null) {
            _key = "p";
        }
        
        _requiredRequestAttribute = filterConfig.getInitParameter("required-request-attribute");
        
        String slowStr = filterConfig.getInitParameter("slowlimit");
        
        if (slowStr != null) {
            try {
                _slowLimit = Integer.parseInt(slowStr);
            }
            catch (Exception e) {
                // ignore
            }
        }
        
        _server = MetricsReporterServerManager.getMetricsReporterServer();

        _metricsReporter = _server.createMetricsReporter(_name);        
        _metricsReporterGeneral = _server.createMetricsReporter(_name + "-misc");
    }

    public void destroy()
    {
    }
    
    /**
     * Based on nanoTime, so durations ignore wall-clock changes; only differences between readings
     * are meaningful.
     */
    private long getTimerMilliSeconds() 
    {
        return System.nanoTime()/1000000L;
    }    

    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException
    {
        long before = getTimerMilliSeconds();
        
        boolean firstFilter = false;
        
        // The first filter of this name on a request finds no attribute and seeds it with 0, which
        // marks it as outermost.
        if (request.getAttribute(DURATION + _name) == null) {
            firstFilter = true;
            request.setAttribute(DURATION + _name, new Long(0));
        }
        
        try {
            chain.doFilter(request, response);
        } catch (Exception e) {
            // exceptions from the rest of the chain are passed on to the container
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            if (e instanceof ServletException) {
                throw (ServletException) e;
            }
            throw (RuntimeException) e;
        } finally {
            // When the required request attribute is missing after the chain, nothing is logged
            // and no duration is stored. No return here, so an exception from the chain still
            // reaches the container.
            if (_requiredRequestAttribute == null
                    || request.getAttribute(_requiredRequestAttribute) != null) {
                logDuration(request, before, firstFilter);
            }
        }
    }

    private void logDuration(ServletRequest request, long before, boolean firstFilter)
    {
        String durationAttrName = DURATION + _name;
        
        long after = getTimerMilliSeconds();
        
        long duration = after - before;
        
        // Example: if the outer filter takes 100 ms in total and an inner filter of the same name
        // stored 70, the outer reports 30. The innermost filter saw the seeded 0 and reports its
        // full time.
        Long childDuration = (Long) request.getAttribute(durationAttrName);
        long nextFilterDuration = duration;
        
        if (childDuration != null) {
            nextFilterDuration -= childDuration;
        }
        
        // Stores this filter's total rather than its own share, so the next enclosing filter
        // subtracts everything nested inside it.
        request.setAttribute(durationAttrName, new Long(duration));
        
        _metricsReporter.logDuration(_op, _key, nextFilterDuration);
        
        if (firstFilter) {  
            if (_slowLimit > 0) {
                // Compares the total time, nested filters included; requests that are not HTTP
                // requests are never reported as slow.
                if (duration > _slowLimit) {
                    String path = null;
                    if (request instanceof HttpServletRequest) {
                      HttpServletRequest httpReq = (HttpServletRequest) request;
                      path = httpReq.getRequestURI();                              
                      _metricsReporterGeneral.logDuration("slow", path, duration);
                    }
                }
            }
        }
    }
}

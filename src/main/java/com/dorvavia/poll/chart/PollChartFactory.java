package com.dorvavia.poll.chart;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.poll.policy.SinglePollArticlePolicy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * A PollChartFactory is used by the PollChartServlet
 * to retrieve PollChart instances for use.
 */
@PublicApi
public abstract class PollChartFactory
{
    /** Configuration object passed into factory constructor
     */
    protected  Properties config;
    
    /**
     * Subclasses must declare a public constructor taking only a Properties object.
     * PollChartServlet creates the factory by reflection through exactly this signature, and init
     * fails without it.
     */
    public PollChartFactory(Properties config)
    {
        // Holds every init parameter of the servlet, including chartFactory and the cache
        // settings.
        this.config = config;
    }
    
    /**
     * Creates a new PollChart instance for the specified 
     * HttpServletRequest and SinglePollArticlePolicy
     * 
     * @param req Request to apply chart to
     * @param pollPolicy The poll policy the chart represents
     * @return a newly created PollChart
     * @throws CMException if chart creation fails as a result of CM problems
     */
    public abstract PollChart createChart(HttpServletRequest req,
        SinglePollArticlePolicy pollPolicy) throws CMException;
}

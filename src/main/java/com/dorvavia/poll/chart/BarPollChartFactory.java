package com.dorvavia.poll.chart;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.poll.policy.SinglePollArticlePolicy;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Makes a BarPollChart of the poll of a poll article, of the size that PollChartServlet's init
 * parameters chartWidth and chartHeight give (400 by 300 pixels if unset).
 */
public class BarPollChartFactory extends PollChartFactory
{
    public BarPollChartFactory(Properties config)
    {
        super(config);
    }

    @Override
    public PollChart createChart(HttpServletRequest req, SinglePollArticlePolicy pollPolicy) throws CMException
    {
        return new BarPollChart(pollPolicy.getSinglePoll().getPollId(),
            Integer.parseInt(config.getProperty("chartWidth", "400")),
            Integer.parseInt(config.getProperty("chartHeight", "300")));
    }
}

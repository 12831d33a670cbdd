package com.dorvavia.poll.chart;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.poll.policy.QuestionPolicy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

/**
 * A PollChart manages an image of a chart representing the state of a poll.
 */
@PublicApi
public interface PollChart
{

    /**
     * This method will be called to set the data of the chart
     * 
     * @param chartPolicy
     *            the question policy holding the data of the chart
     * 
     * @throws CMException
     *             if the data of the question could not be collected
     */
    public void updateDataFromPolicy(QuestionPolicy chartPolicy)
        throws CMException;

    /**
     * This method will be called to get the current image of the chart
     * <br>
     * image should be in png format
     * 
     * @return a byte array of the chart image
     * @throws IOException if image could not be formed for some reason
     */
    public byte[] getCurrentImage()
        throws IOException;
}

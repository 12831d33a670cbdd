/*
 * Keeps a snapshot of one poll question's results and draws it on demand as a fixed-size PNG
 * horizontal bar chart. updateDataFromPolicy replaces the title and dataset, and getCurrentImage
 * renders whichever snapshot is current; both hold the instance lock, so a render never mixes old
 * and new data.
 */
package com.dorvavia.poll.chart;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.poll.policy.QuestionPolicy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * A horizontal bar chart (JFreeChart) of the votes, offsets included, that each answer option of a
 * poll's question has.
 */
public class BarPollChart implements PollChart
{
    private final String pollId;

    private final int width;

    private final int height;

    private String title;

    /**
     * Empty until the first update, so an image made before it has no bars and no title.
     */
    private DefaultCategoryDataset votes = new DefaultCategoryDataset();

    public BarPollChart(String pollId, int width, int height)
    {
        this.pollId = pollId;
        this.width = width;
        this.height = height;
    }

    public synchronized void updateDataFromPolicy(QuestionPolicy question) throws CMException
    {
        // Filled as a fresh dataset and swapped in at the end, so an exception from getResults
        // leaves the previous snapshot in place; null results give an empty chart.
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        QuestionPolicy.Value[] results = question.getResults(pollId);

        for (int i = 0; results != null && i < results.length; i++) {
            dataset.addValue(results[i].getValue(), "votes", results[i].getLabel());
        }

        title = question.getQuestion();
        votes = dataset;
    }

    public synchronized byte[] getCurrentImage() throws IOException
    {
        JFreeChart chart = ChartFactory.createBarChart(title, null, null, votes, PlotOrientation.HORIZONTAL,
            false, false, false);
        ByteArrayOutputStream png = new ByteArrayOutputStream();

        ChartUtilities.writeChartAsPNG(png, chart, width, height);

        return png.toByteArray();
    }
}

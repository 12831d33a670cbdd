/*
 * Mocks a question with two options, renders a BarPollChart for poll.1 at 320 by 200, and decodes
 * the bytes with ImageIO to check the size. It then changes the mocked results and checks that the
 * next image differs byte for byte.
 */
package com.dorvavia.poll.chart;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dorvavia.poll.policy.QuestionPolicy;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import junit.framework.TestCase;

/**
 * The poll's result chart: the votes of a poll's question as a PNG of the configured size, drawn
 * anew after the votes change.
 */
public class BarPollChartTest extends TestCase
{
    public void testTheChartIsAPngOfTheVotesOfThePoll() throws Exception
    {
        QuestionPolicy question = mock(QuestionPolicy.class);
        when(question.getQuestion()).thenReturn("Tea or coffee?");
        // Stubbed for 'poll.1', the same id the chart is built with below; any other id would get
        // no results.
        when(question.getResults("poll.1")).thenReturn(new QuestionPolicy.Value[] {
            new QuestionPolicy.Value(new QuestionPolicy.Option("Tea", "1"), 3, 4),
            new QuestionPolicy.Value(new QuestionPolicy.Option("Coffee", "2"), 1, 4) });

        BarPollChart chart = new BarPollChart("poll.1", 320, 200);
        chart.updateDataFromPolicy(question);
        byte[] before = chart.getCurrentImage();
        // ImageIO.read returns null for bytes it can't decode, so the size checks would fail if
        // this were not a readable image.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(before));
        assertEquals(320, image.getWidth());
        assertEquals(200, image.getHeight());

        when(question.getResults("poll.1")).thenReturn(new QuestionPolicy.Value[] {
            new QuestionPolicy.Value(new QuestionPolicy.Option("Tea", "1"), 3, 9),
            new QuestionPolicy.Value(new QuestionPolicy.Option("Coffee", "2"), 6, 9) });
        chart.updateDataFromPolicy(question);
        // Only a second updateDataFromPolicy picks up the new counts, and the image bytes must
        // change with them.
        assertFalse(java.util.Arrays.equals(before, chart.getCurrentImage()));
    }
}

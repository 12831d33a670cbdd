/*
 * Checks that ImpressionPlaceRenderer.getStatistics prints one table cell per time resolution,
 * each taken from the latest bin group of that resolution. ThinManager and its analyzer context
 * are mocks, injected by overriding getThinManager in an anonymous subclass.
 */
package com.dorvavia.cm.place.renderer;

import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeResolution;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

import junit.framework.TestCase;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The impression statistics that the place renderer shows for a content path.
 */
public class ImpressionPlaceRendererTest extends TestCase
{
    public void testEachColumnShowsTheCountOfItsOwnResolution() throws Exception
    {
        Calendar calendar = Calendar.getInstance();
        final ThinManager thinManager = mock(ThinManager.class);
        ThinAnalyzerContext context = mock(ThinAnalyzerContext.class);
        when(thinManager.getCalendar()).thenReturn(calendar);
        when(thinManager.getThinAnalyzerContext("article")).thenReturn(context);
        // Bin i counts 3 + i * 10, so hour, day and month give 3, 13 and 23; distinct counts make
        // a column that shows another resolution's value fail.
        int[] resolutions = { TimeResolution.HOUR, TimeResolution.DAY, TimeResolution.MONTH };
        for (int i = 0; i < resolutions.length; i++) {
            ThinTimeBinGroup group = mock(ThinTimeBinGroup.class);
            ThinTimeBin bin = mock(ThinTimeBin.class);
            // Stubbed with a freshly built TimeResolution, so the match relies on TimeResolution's
            // equals.
            when(context.getLatestThinTimeBinGroup(new TimeResolution(resolutions[i], calendar), false)).thenReturn(group);
            // The bin is looked up by "//" followed by the content id given to getStatistics.
            when(group.getThinTimeBin("//1.2")).thenReturn(bin);
            when(bin.getField("int0")).thenReturn(String.valueOf(3 + i * 10));
        }

        StringWriter out = new StringWriter();
        new ImpressionPlaceRenderer(false, false) {
            ThinManager getThinManager()
            {
                return thinManager;
            }
        }.getStatistics(new PrintWriter(out, true), "1.2");
        // All whitespace is removed so formatting doesn't matter; the three cells must appear next
        // to each other in hour, day, month order.
        assertTrue(out.toString(), out.toString().replaceAll("\\s", "").contains("<td>3</td><td>13</td><td>23</td>"));
    }
}

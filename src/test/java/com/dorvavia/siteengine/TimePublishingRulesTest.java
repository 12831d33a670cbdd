/*
 * Checks time publishing with Mockito mocks. at() fixes the TimeStateFilter's clock by overriding
 * getFilterTime, and content mocks return the onTime and offTime components. entry() wires a
 * mocked PolicyCMServer in a chain: the reference meta data id leads to a metadata policy, its
 * "timestate" child leads to one child policy per periodicity, and each of those returns a date
 * format and date spans. PeriodicalTimeStateFilter then reads that chain for each entry of a
 * mocked ContentList and keeps the entries whose periodicities hold at the given date.
 */
package com.dorvavia.siteengine;

import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.client.filter.TimeStateFilter;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.siteengine.collection.publishingqueue.timefiltered.PeriodicalTimeStateFilter;
import com.dorvavia.siteengine.timepublishing.DateSpan;
import com.dorvavia.siteengine.timepublishing.PeriodicalTimeStatePolicy;
import com.dorvavia.siteengine.timepublishing.PeriodicityPolicy;
import com.dorvavia.siteengine.timepublishing.SimpleDateSpan;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import junit.framework.TestCase;

/**
 * The rules of time publishing: a content's on and off times bound its window, both included; a
 * publishing queue lists an entry only when each of its periodicities (yearly, monthly, weekly,
 * daily) holds now, an entry without spans for a periodicity being free in it.
 */
public class TimePublishingRulesTest extends TestCase
{
    public void testTheOnAndOffTimesBoundTheWindowBothIncluded() throws Exception
    {
        ContentRead content = mock(ContentRead.class);
        // The bounds are strings of epoch milliseconds in the "dorvavia.TimeState" component
        // group.
        when(content.getComponent("dorvavia.TimeState", "onTime")).thenReturn("1000");
        when(content.getComponent("dorvavia.TimeState", "offTime")).thenReturn("2000");
        // Trace of the window: 999 lies before onTime and is rejected, 1000 and 2000 are the two
        // bounds and both pass, and 2001 lies after offTime.
        assertFalse(at(999).accept(null, content));
        assertTrue(at(1000).accept(null, content));
        assertTrue(at(2000).accept(null, content));
        assertFalse(at(2001).accept(null, content));

        // an unreadable bound restricts nothing
        ContentRead unparsable = mock(ContentRead.class);
        // Only onTime is stubbed, with text that is not a number, and offTime is left unset. The
        // content is still accepted at time 0.
        when(unparsable.getComponent("dorvavia.TimeState", "onTime")).thenReturn("tomorrow");
        assertTrue(at(0).accept(null, unparsable));
    }

    public void testAQueueListsAnEntryOnlyWhenEachPeriodicityHolds() throws Exception
    {
        PolicyCMServer cmServer = mock(PolicyCMServer.class);
        // The first entry has a yearly span from 24/12 to 26/12 and a daily span from 10:00 to
        // 11:00. The second entry has no spans at all.
        ContentReference season = entry(cmServer, 1, span("dd/MM", "24/12", "26/12"), span("HH:mm", "10:00", "11:00"));
        ContentReference always = entry(cmServer, 2, null, null);
        ContentList list = mock(ContentList.class);
        when(list.size()).thenReturn(2);
        when(list.getListIterator()).thenReturn(Arrays.asList(season, always).listIterator());
        PeriodicalTimeStateFilter filter = new PeriodicalTimeStateFilter(cmServer, list);

        // This format and span() both use the default time zone, so the dates and the span bounds
        // are read in the same zone.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        assertEquals(2, filter.filter(format.parse("25/12/2026 10:30")).size());
        // 26/12 at 11:00 sits exactly on both stop bounds and is still listed.
        assertEquals(2, filter.filter(format.parse("26/12/2026 11:00")).size());
        // 11:01 is past the daily stop, so only the entry without spans remains.
        assertEquals(Collections.singletonList(always), toList(filter, format.parse("25/12/2026 11:01")));
        // 15/12 lies outside the yearly span, even though the time of day is inside the daily
        // span.
        assertEquals(Collections.singletonList(always), toList(filter, format.parse("15/12/2026 10:30")));
    }

    /**
     * The overridden getFilterTime ignores its server argument, which lets the tests pass null to
     * accept.
     */
    private static TimeStateFilter at(final long time)
    {
        return new TimeStateFilter() {
            @Override
            protected Date getFilterTime(ReadOnlyCMServer cmServer)
            {
                return new Date(time);
            }
        };
    }

    /**
     * Returns a one-element list when exactly one entry passes, and null otherwise. A result with
     * zero or two entries therefore fails the assertEquals.
     */
    private static List<ContentReference> toList(PeriodicalTimeStateFilter filter, Date date) throws Exception
    {
        ContentList list = filter.filter(date);
        return list.size() == 1 ? Collections.singletonList(list.getEntry(0)) : null;
    }

    /**
     * Fields that the pattern leaves out take SimpleDateFormat's defaults, so "24/12" parses to 24
     * December 1970 at 00:00.
     */
    private static List<DateSpan> span(String format, String start, String stop) throws Exception
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return Collections.<DateSpan>singletonList(new SimpleDateSpan(dateFormat.parse(start), dateFormat.parse(stop)));
    }

    /** A queue entry whose reference meta data has yearly and daily spans (null: none). */
    private static ContentReference entry(PolicyCMServer cmServer, int minor, List<DateSpan> yearly, List<DateSpan> daily)
        throws Exception
    {
        // The minor number keeps the entries apart: content 1.minor with reference meta data
        // 7.minor, each with its own policy stubs.
        ContentReference reference = new ContentReference(new ContentId(1, minor), new ContentId(7, minor));
        Policy metadata = mock(Policy.class);
        PeriodicalTimeStatePolicy timeState = mock(PeriodicalTimeStatePolicy.class);
        when(cmServer.getPolicy(reference.getReferenceMetaDataId())).thenReturn(metadata);
        when(metadata.getChildPolicy("timestate")).thenReturn(timeState);
        // Each periodicity's child policy name, paired with the date format that the filter reads
        // from it.
        String[][] periodicities = { { "yearly", "dd/MM" }, { "monthly", "dd" }, { "weekly", "EEE" }, { "daily", "HH:mm" } };
        for (String[] periodicity : periodicities) {
            PeriodicityPolicy policy = mock(PeriodicityPolicy.class);
            when(policy.getDateFormat()).thenReturn(periodicity[1]);
            // Only yearly and daily get spans. Monthly and weekly get null, which leaves the entry
            // free in those periodicities.
            List<DateSpan> spans = "yearly".equals(periodicity[0]) ? yearly : "daily".equals(periodicity[0]) ? daily : null;
            doReturn(spans).when(policy).getDateSpans();
            when(timeState.getChildPolicy(periodicity[0])).thenReturn(policy);
        }
        return reference;
    }
}

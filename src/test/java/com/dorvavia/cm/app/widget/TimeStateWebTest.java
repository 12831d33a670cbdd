/*
 * Sets a department's on time and clears its online checkbox through its edit form, saves, and
 * reads the stored content back through the client's time-state and online filters. A second edit
 * then checks the online box again, to show the stored state can still change after being set
 * once.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.test.common.GuiPages;
import com.dorvavia.test.common.AdminGuiTestBase;

import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.filter.state.OnlineState;
import com.dorvavia.cm.client.filter.TimeStateFilter;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A department's publishing schedule and online state are set in its form and saved.
 */
public class TimeStateWebTest extends AdminGuiTestBase
{
    public void testScheduleAndOnlineState() throws Exception
    {
        GuiPages work = openGui();
        String security = department("Security root");
        String page = workAction("view", security);
        page = _gui.sendAction(_frames.get("work"), page, "edit", security);
        assertTrue(page, page.contains("checked='checked' /></fieldset>"));

        // on from 2030-06-20 10:15, offline
        String schedule = page.substring(page.indexOf("class='field timeState'"));
        // The first five selects of the schedule field, in page order, are taken as year, month,
        // day, hour and minute of the on time.
        Matcher select = Pattern.compile("<select name='([^']*)'").matcher(schedule);
        String[] on = new String[5];
        for (int i = 0; i < on.length; i++) {
            assertTrue(schedule, select.find());
            on[i] = select.group(1);
        }
        // The radio button with value true whose onclick calls _onDate turns the dated on time on.
        String useOn = GuiPages.find(schedule, "name='([^']*)' value='true'  id='[^']*' onclick='[^']*_onDate");
        String online = GuiPages.find(page,
            "class='field online'[^>]*>\\s*<h2>[^<]*</h2>\\s*<input type='checkbox' name='([^']*)'");
        // The online checkbox is sent as null, so it is left unchecked and the content is saved
        // offline.
        page = work.submit(page, online, null, useOn, "true", on[0], "2030", on[1], "5", on[2], "20", on[3], "10", on[4], "15");
        page = work.act(page, "saveAndView");
        assertTrue(page, page.contains("title=\"Offline\""));
        ContentRead saved = GuiPages.content(_gui, security);
        Calendar time = Calendar.getInstance();
        time.setTime(TimeStateFilter.getOnTime(saved));
        // Calendar.MONTH counts from zero, so the June date reads back as month 5, and the string
        // is built unpadded, giving "2030-5-20 10:15".
        assertEquals("2030-5-20 10:15", time.get(Calendar.YEAR) + "-" + time.get(Calendar.MONTH) + "-"
            + time.get(Calendar.DAY_OF_MONTH) + " " + time.get(Calendar.HOUR_OF_DAY) + ":" + time.get(Calendar.MINUTE));
        // Only the on time was set, so no off time is stored.
        assertNull(TimeStateFilter.getOffTime(saved));
        assertFalse(new OnlineState().isOnline(saved));

        // set once, the state changes again: no other field of the form writes the stored one back
        page = _gui.sendAction(_frames.get("work"), page, "edit", security);
        // The checkbox's name is looked up again on the new edit page rather than reused from the
        // first one.
        online = GuiPages.find(page, "class='field online'[^>]*>\\s*<h2>[^<]*</h2>\\s*<input type='checkbox' name='([^']*)'");
        work.act(work.submit(page, online, "true"), "saveAndView");
        assertTrue(new OnlineState().isOnline(GuiPages.content(_gui, security)));
    }
}

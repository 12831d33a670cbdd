package com.dorvavia.examples.orchid;

import com.dorvavia.cm.client.ContentRepositoryHttp;
import com.dorvavia.test.common.AdminGuiTestBase;

import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * db-install imports the shipped example content after the GUI's; a logged-in user opens the GUI's
 * content window (p.ShortcutsWorkFrame), views example.orchid.Hello in its work pane, which shows OHelloEvent,
 * and submits a name to be greeted; a form sent incompletely is not applied.
 */
public class OHelloEventWebTest extends AdminGuiTestBase
{
    public void testTheContentWindowGreetsTheSubmittedName() throws Exception
    {
        HttpURLConnection c = _gui.login();
        assertEquals(302, c.getResponseCode());
        String hello = new ContentRepositoryHttp(new DefaultHttpClient(), _gui.getHub().getContentHubUrl())
            .getContentService().translateExternalId("example.orchid.Hello", null).getContentIdString();

        // the first visit opens the window, whose work pane then views the example
        String page = _gui.get("/cm/content");
        Matcher window = Pattern.compile("'(content\\?owid=[0-9]+)'").matcher(page);
        assertTrue(page, window.find());
        page = _gui.get("/cm/" + window.group(1));
        page = _gui.sendAction("/cm/content", page, "view", hello);
        assertTrue(page, page.contains("What is your name? "));
        assertFalse(page, page.contains("Hello Orchid"));

        // the form posts the text input and the OK button back
        Matcher input = Pattern.compile("<input[^>]*type=['\"]text['\"][^>]*name=['\"]([^'\"]*)['\"]"
            + "|<input[^>]*name=['\"]([^'\"]*)['\"][^>]*type=['\"]text['\"]").matcher(page);
        assertTrue(page, input.find());
        Matcher ok = Pattern.compile("<input[^>]*type=['\"]submit['\"][^>]*name=['\"]([^'\"]*)['\"][^>]*value=['\"]([^'\"]*)['\"]"
            + "|<input[^>]*name=['\"]([^'\"]*)['\"][^>]*type=['\"]submit['\"][^>]*value=['\"]([^'\"]*)['\"]").matcher(page);
        assertTrue(page, ok.find());
        String name = input.group(1) != null ? input.group(1) : input.group(2);
        String button = ok.group(1) != null ? ok.group(1) : ok.group(3);
        String label = ok.group(1) != null ? ok.group(2) : ok.group(4);
        // the orchid lifecycle: a form sent incompletely (ofs without ofc) is rendered again, not applied
        String incomplete = _gui.submit("/cm/content", page, name, "Orchid", button, label, "ofs", "true", "ofc", "false");
        assertTrue(incomplete, incomplete.contains("The form was not sent completely") && !incomplete.contains("Hello Orchid"));
        page = _gui.submit("/cm/content", incomplete, name, "Orchid", button, label);
        assertTrue(page, page.contains("Hello Orchid"));
    }
}

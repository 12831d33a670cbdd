package com.dorvavia.test.common;

import com.dorvavia.cm.client.ContentRepositoryHttp;

import java.util.Map;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A test of the admin GUI: each test gets its own hub with the system content installed and the dorvavia web
 * application over it (AdminGui), started before and stopped after it.
 */
public abstract class AdminGuiTestBase extends TestBase
{
    protected AdminGui _gui;
    /** The window's frames (AdminGui.openWindow's), once openGui opened them. */
    protected Map<String, String> _frames;
    /** The nav frame's page (the content tree), once openGui opened it. */
    protected String _nav;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        _gui = new AdminGui(getTempDir());
        _gui.start();
    }

    @Override
    protected void tearDown() throws Exception
    {
        _gui.stop();
        super.tearDown();
    }

    /**
     * Logs in and opens the window (its frames in _frames, the nav frame's page in _nav); the work frame's pages.
     */
    protected GuiPages openGui() throws Exception
    {
        _gui.login();
        _frames = _gui.openWindow();
        _nav = _gui.get(_frames.get("nav"));
        return new GuiPages(_gui, _frames.get("work"));
    }

    /**
     * The id of the department named name in the nav frame's tree.
     */
    protected String department(String name)
    {
        return GuiPages.find(_nav, "\\$contentId:(?:'|&#39;|\\\\')([0-9.A-Z]+)[^>]*>" + name + "<");
    }

    /**
     * The work frame's page after the action (view, edit, ...) on id, sent from the frame's page as it is.
     */
    protected String workAction(String action, String id) throws Exception
    {
        return _gui.sendAction(_frames.get("work"), _gui.get(_frames.get("work")), action, id);
    }

    /**
     * The hub's content id of an external id, as its content service translates it.
     */
    protected String contentId(String externalId) throws Exception
    {
        return new ContentRepositoryHttp(new DefaultHttpClient(), _gui.getHub().getContentHubUrl())
            .getContentService().translateExternalId(externalId, null).getContentIdString();
    }
}

package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.policy.impl.PlaceManagerPolicy;
import com.dorvavia.cm.place.PlaceManager;
import com.dorvavia.test.common.AdminGuiTestBase;
import com.dorvavia.test.common.GuiPages;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A layout and a renderer inserted in the place manager's fields are saved in its content, and the
 * place of the GUI (domain orchid, mode view) shows the new renderer; the policy removes a renderer set to null.
 */
public class PlaceManagerWebTest extends AdminGuiTestBase
{
    public void testInsertAndRemovePlace() throws Exception
    {
        GuiPages work = openGui();
        String page = workAction("view", "p.PlaceManagerContent");
        page = work.act(page, "edit");
        List<String> in = inputs(page);
        page = work.press(page, "Insert", 0, in.get(0), "orchid", in.get(1), "/top", in.get(2), "468", in.get(3), "60");
        in = inputs(page);
        page = work.press(page, "Insert", 1, in.get(4), "orchid", in.get(7), "view", in.get(8),
            "com.dorvavia.cm.place.renderer.StaticPlaceRenderer('<b>Today\\'s offer</b>','false','false')");
        page = work.act(page, "saveAndView");
        assertTrue(page, page.contains("/top") && page.contains("468") && page.contains("<b>Today's offer</b>"));
        String id = GuiPages.find(page, "data-id='([0-9.]+)'>Place manager");
        assertEquals("'com.dorvavia.cm.place.renderer.StaticPlaceRenderer(\\'<b>Today\\\\\\'s offer</b>\\',\\'false\\',\\'false\\')'",
            GuiPages.content(_gui, id).getComponent("dorvavia.rendererDefinition", "'orchid',null,null,'view',null"));

        // a null renderer removes the place's renderer from the content; its layout stays
        _gui.getHub().withClient(cmServer -> {
            PlaceManagerPolicy places = (PlaceManagerPolicy) cmServer.createContentVersion(
                cmServer.getPolicy(PlaceManagerPolicy.CONTENT_ID).getContentId());
            places.setPlaceRenderer("orchid", null, null, "view", null, null);
            cmServer.commitContent(places);
            PlaceManager committed = ((PlaceManagerPolicy) cmServer.getPolicy(places.getContentId()
                .getLatestCommittedVersionId())).getPlaceManager();
            assertNull(committed.getPlaceRenderer("orchid", null, null, "view", null));
            assertEquals(468, committed.getPlaceLayout("orchid", "/top").getWidth());
            return null;
        });
    }

    /** A layout inserted with its width and height left blank is saved with the size 0. */
    public void testInsertLayoutWithBlankSize() throws Exception
    {
        GuiPages work = openGui();
        String page = work.act(workAction("view", "p.PlaceManagerContent"), "edit");
        List<String> in = inputs(page);
        page = work.press(page, "Insert", 0, in.get(0), "orchid", in.get(1), "/side", in.get(2), "", in.get(3), "");
        page = work.act(page, "saveAndView");
        assertTrue(page, page.contains("/side"));
        _gui.getHub().withClient(cmServer -> {
            assertEquals(0, ((PlaceManagerPolicy) cmServer.getPolicy(PlaceManagerPolicy.CONTENT_ID)).getPlaceManager()
                .getPlaceLayout("orchid", "/side").getHeight());
            return null;
        });
    }

    /** The names of the text inputs of the place manager's fields: the layout's four, the renderer's five. */
    private static List<String> inputs(String page)
    {
        List<String> names = new ArrayList<String>();
        Matcher input = Pattern.compile("<input type='text' name='([a-z_0-9]+)'[^>]* size='(?:8|10|32)'").matcher(page);
        while (input.find()) {
            names.add(input.group(1));
        }
        return names;
    }
}

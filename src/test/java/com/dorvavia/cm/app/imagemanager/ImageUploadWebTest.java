package com.dorvavia.cm.app.imagemanager;

import com.dorvavia.test.common.AdminGuiTestBase;
import com.dorvavia.test.common.GuiPages;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * An image (p.Image) created in the root department gets an uploaded file, whose derived sizes (the
 * applet state's thumbnail and wide) the content file servlet serves once saved; an image crop (p.ImageCrop)
 * refers to it (the paste of its reference) and its wide size is made from the crop set in the editor. A file
 * that is no image is refused with the image manager's message.
 */
public class ImageUploadWebTest extends AdminGuiTestBase
{
    public void testUploadDerivedSizesAndCrop() throws Exception
    {
        GuiPages pages = openGui();
        String work = _frames.get("work");
        String root = contentId("p.RootDepartment");
        String page = create(work, workAction("view", root), "Image");
        String file = GuiPages.find(page, "<input type=['\"]file['\"] name=['\"]([a-z_0-9]+)");
        String upload = GuiPages.find(page, "document\\.mainform\\.([a-z_0-9]+)\\.value=(?:&quot;|\")Upload");

        page = _gui.upload(work, page, file, "notes.jpg", "no image".getBytes("UTF-8"), upload, "Upload");
        assertTrue(page, page.contains("The file is not an image in a known format."));

        BufferedImage photo = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        photo.setRGB(400, 300, Color.WHITE.getRGB());
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(photo, "jpg", jpg);
        page = _gui.upload(work, page, file, "photo.jpg", jpg.toByteArray(), upload, "Upload");
        Matcher uploaded = Pattern.compile("dorvavia_fs/([0-9.]+)!/images/([0-9]+\\.jpg)_gen/thumbnails/100x100/").matcher(page);
        assertTrue(page, uploaded.find());
        // the image manager's Edit writes the applet through the script it names (script/applet.js), with its texts
        page = _gui.submit(work, page, GuiPages.find(page, "document\\.mainform\\.([a-z_0-9]+)\\.value=(?:&quot;|\")Edit"), "Edit");
        String applet = _gui.get("/cm/" + GuiPages.find(page, "\"(script/applet\\.js)\""));
        assertTrue(applet, page.contains("insert_applet(\"#image-applet-") && applet.startsWith("200 ")
            && applet.contains("function insert_applet(") && applet.contains("function waitForImageAppletSize("));
        String texts = _gui.get(URLDecoder.decode(GuiPages.find(page, "langStringUrl: \"%2Fdorvavia([^\"]*)\""), "UTF-8"));
        assertTrue(texts, texts.contains("Undo=Undo"));
        page = pages.act(page, "saveAndView");
        assertTrue(page, page.contains("The content was saved"));
        String image = uploaded.group(1);
        String derived = "/dorvavia_fs/" + image + "!/images/" + uploaded.group(2) + "_gen/derivatives/";
        assertSize(derived + "thumbnail/" + uploaded.group(2), 120, 90);
        assertSize(derived + "wide/" + uploaded.group(2), 480, 360);

        page = create(work, _gui.sendAction(work, page, "view", root), "Image crop");
        String clip = GuiPages.find(page, "JSContentSelectWidget\\(\\), 'work', '[a-z_0-9]+', 'image', '[a-z_0-9]+', '[a-z_0-9]+', null, \\[ '([a-z_0-9]+)'");
        page = pages.act(page, "saveAndView", clip, "contentId=" + image + "&resourceType=contentId");
        String crop = GuiPages.find(page, "setActiveContentId\\('([0-9.]+)'");
        page = pages.act(page, "edit");
        // the editor starts from the whole picture; a drag sets the wide size's crop in the original's pixels
        assertTrue(page, page.contains("class=\"imageeditor\"") && page.matches("(?s).*value=['\"]800['\"].*"));
        page = pages.act(page, "saveAndView", crop(page, "xInput"), "200", crop(page, "yInput"), "100",
            crop(page, "widthInput"), "400", crop(page, "heightInput"), "200");
        assertTrue(page, page.contains("The content was saved"));
        assertSize("/dorvavia_fs/" + crop + "!/image/wide/" + image + ".jpg", 480, 240);
    }

    private void assertSize(String path, int width, int height) throws Exception
    {
        HttpURLConnection c = _gui.request(path, null);
        assertEquals(path, 200, c.getResponseCode());
        BufferedImage image = ImageIO.read(c.getInputStream());
        assertEquals(path, width + "x" + height, image.getWidth() + "x" + image.getHeight());
    }

    /** The quick creator's link of the template labelled label. */
    private String create(String work, String page, String label) throws Exception
    {
        String link = GuiPages.find(page, "name=['\"]([a-z]+_[0-9]+)['\"] value ?=['\"]['\"] ?/?><a id=['\"]\\1['\"][^>]*>(?:<[^>]*>)*"
            + label + "<");
        return _gui.submit(work, page, link, "x");
    }

    private static String crop(String page, String role)
    {
        return GuiPages.find(page, "<span class='" + role + " wide hidden'><input type=['\"]hidden['\"] name=['\"]([a-z_0-9]+)");
    }
}

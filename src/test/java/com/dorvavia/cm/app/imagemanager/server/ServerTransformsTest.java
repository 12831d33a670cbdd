package com.dorvavia.cm.app.imagemanager.server;

import com.dorvavia.test.common.TestBase;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * The image applet's edits, as the commands its actions send ("cropl..r..t..b..", "rotate90", ...),
 * applied to an image by the server side's transforms (browsers no longer run the applet itself).
 */
public class ServerTransformsTest extends TestBase
{
    private static byte[] png(int width, int height) throws Exception
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 20, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static BufferedImage apply(byte[] image, String... commands) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Server.getServer(null).apply(new ByteArrayInputStream(image), out, Arrays.asList(commands), 0.9f);
        return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    }

    public void testCropRotateResizeInOrder() throws Exception
    {
        // the crop area's left and top, and its distances from the right and bottom edges
        BufferedImage cropped = apply(png(800, 600), "cropl10r200t20b100");
        assertEquals(590, cropped.getWidth());
        assertEquals(480, cropped.getHeight());
        assertEquals("the area's top left pixel", 0xff0000, cropped.getRGB(0, 0) & 0xffffff);

        BufferedImage rotated = apply(png(800, 600), "cropl10r200t20b100", "rotate90");
        assertEquals(480, rotated.getWidth());
        assertEquals(590, rotated.getHeight());

        BufferedImage resized = apply(png(800, 600), "rotate90", "resizew300h400");
        assertEquals(300, resized.getWidth());
        assertEquals(400, resized.getHeight());
    }

    public void testUnknownOrIncompleteCommandsLeaveTheImage() throws Exception
    {
        BufferedImage image = apply(png(80, 60), "rotate45", "mirror", "crop", "unknown");
        assertEquals(80, image.getWidth());
        assertEquals(60, image.getHeight());
    }
}

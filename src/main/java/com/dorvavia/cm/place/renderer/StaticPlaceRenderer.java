/*
 * Renderer whose output is a fixed text printed verbatim. It can be built directly or from a
 * configuration string of the text and two booleans. getConstructorArgs writes text, wantOwnFrame
 * and wantScroll in the same order that the String constructor reads them, so the two round-trip.
 * The own-frame flag sets the frame and table-cell answers, and the scroll flag sets both scroll
 * answers. AppletPlaceRenderer extends it and replaces render.
 */
package com.dorvavia.cm.place.renderer;

import com.dorvavia.cm.place.PlaceLayout;
import com.dorvavia.cm.place.PlaceRenderer;
import com.dorvavia.cm.place.PlaceUser;
import com.dorvavia.cm.place.impl.StringToQuote;
import com.dorvavia.cm.place.impl.StringToUnquote;

import java.io.PrintWriter;
import java.text.ParseException;

public class StaticPlaceRenderer implements PlaceRenderer
{
    protected String text;
    protected boolean wantOwnFrame;
    protected boolean wantScroll;

    public StaticPlaceRenderer(String text, boolean wantOwnFrame, boolean wantScroll)
    {
        this.text = text;
        this.wantOwnFrame = wantOwnFrame;
        this.wantScroll = wantScroll;
    }

    public StaticPlaceRenderer(String configString) throws ParseException
    {
        StringToUnquote buffer = new StringToUnquote(configString);
        // A leading null token gives null text; the read order here must match the write order in
        // getConstructorArgs.
        this.text = buffer.getString();
        this.wantOwnFrame = buffer.getboolean();
        this.wantScroll = buffer.getboolean();
        buffer.verifyEmpty();
    }
    
    public String getConstructorArgs()
    {
        StringToQuote buffer = new StringToQuote();
        buffer.quote(text);
        buffer.quote(wantOwnFrame);
        buffer.quote(wantScroll);
        return buffer.toString();
    }

    public boolean wantOwnFrame()
    {
        return wantOwnFrame;
    }

    public boolean wantTableCell()
    {
        // A table cell is wanted exactly when an own frame is not.
        return !wantOwnFrame;
    }
    
    public boolean wantVerticalScroll()
    {
        return wantScroll;
    }

    public boolean wantHorizontalScroll()
    {
        return wantScroll;
    }
    
    public void render(String domain, String cPath, PlaceLayout layout, PlaceUser user, String mode, boolean isFullFrame, int width, int height, PrintWriter out)
    {
        // PrintWriter.print writes the word null when text is null.
        out.print(text);
    }
}

package com.dorvavia.html.simpleparser;

/**
 * A non-tag section of the HTML/SGML source, optionally a CDATA section.
 */
public class TextPart extends Part
{
    /**
     * The text stored in this part.
     */
    String text;

    /**
     * When true, text holds only the inner content, and getHTML wraps it in CDATA markers.
     */
    boolean isCData;

    public TextPart (Parser parser, String text)
    {
        this(parser, text, false);
    }

    public TextPart (Parser parser, String text, boolean isCData)
    {
        super (parser);
        this.text = text;
        this.isCData = isCData;
    }

    public boolean isCData()
    {
        return isCData;
    }

    public String getHTML()
    {
        if(isCData) {
            return "<![CDATA[" + getText() + "]]>";
        }
        else {
            return getText();
        }
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }
}

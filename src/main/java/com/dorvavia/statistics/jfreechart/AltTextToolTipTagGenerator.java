/*
 * Gives JFreeChart image-map areas their tooltip text as an escaped ALT attribute.
 */
package com.dorvavia.statistics.jfreechart;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import org.jfree.chart.imagemap.ToolTipTagFragmentGenerator;

@PublicApi
public class AltTextToolTipTagGenerator implements ToolTipTagFragmentGenerator
{
    public AltTextToolTipTagGenerator()
    {
    }

    public String generateToolTipFragment(String toolTipText)
    {
        // For example, the text a"b yields ALT="a&quot;b" with a leading space.
        return " ALT=\"" + escapeAttribute(toolTipText) + "\"";
    }

    // Escapes the text for use inside a double-quoted HTML attribute.
    private static String escapeAttribute(String text)
    {
        if (text == null)
            return null;
        // Ampersands go first; otherwise the entities added by later replacements would be escaped
        // again.
        return text.replace("&", "&amp;")
                   .replace("\"", "&quot;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;");
    }

}

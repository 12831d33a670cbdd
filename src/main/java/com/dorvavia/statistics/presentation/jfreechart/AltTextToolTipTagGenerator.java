package com.dorvavia.statistics.presentation.jfreechart;

import org.jfree.chart.imagemap.ToolTipTagFragmentGenerator;

/** 
 * Put any text in the alt tag.
 */

public class AltTextToolTipTagGenerator implements ToolTipTagFragmentGenerator {
	public String generateToolTipFragment (String toolTipText) {
		return " ALT=\""+escapeAttribute(toolTipText)+"\"";
	}

	// Keeps the tooltip text from breaking out of the attribute value
	private static String escapeAttribute (String text) {
		if (text == null) return null;
		// Ampersands are replaced first; replacing them later would re-escape the entities
		// produced by the other replacements.
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

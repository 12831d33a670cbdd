package com.dorvavia.cm.app.orchid.widget;

/**
 * This interface defines if a widget could be included in a auto save chain of events or not..
 */
public interface AutoSavable {
	/**
	 * Invoked when the widget takes part in an auto-save chain.
	 */
	void autoSave();
}

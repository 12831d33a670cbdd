package com.dorvavia.siteengine.layout;

/**
 *	Relation Labels/Values dynamic provider, to be used for customized select widgets
 */
public interface OptionsProvider {
	/**
	 * Labels and values are matched by index, so both arrays need the same length.
	 */
	String [] getLabels ();

	Object [] getValues ();
}

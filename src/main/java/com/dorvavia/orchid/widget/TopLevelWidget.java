package com.dorvavia.orchid.widget;

/**
 * Top level widget are heads in orchid pages.
 *
 */
public interface TopLevelWidget {

}

/*
 * String keys naming the header, hub, navigation, work, search-control and search areas of the
 * frame layout.
 */
package com.dorvavia.gui.orchid.widget.impl;

public class FrameLayout {
    public static String HEADER = "header";
    public static String HUB = "hub";
    public static String NAVIGATION = "nav";
    public static String WORK = "work";
    public static String SEARCH_CONTROL = "searchc";
    public static String SEARCH = "search";
}

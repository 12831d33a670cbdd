package com.dorvavia.cm.place;

import java.io.PrintWriter;

/**
 * Renderers built from config strings are created by reflection. An implementation needs a public
 * no-argument constructor or a public constructor taking one String.
 */
public interface PlaceRenderer {
	
	public static final String WANT_OWN_FRAME_NAME = "wantOwnFrame";

	public static final String WANT_SCROLL = "wantScroll";

	/** 
     * Render the content at the given place to the writer.
     */
	public void render(String domain, String layoutPath, PlaceLayout layout, PlaceUser user, String contentPath, boolean table, int width, int height, PrintWriter out);
	
    /** Get the constructor arguments for this PlaceRenderer. */
	public String getConstructorArgs();

	/** Does this PlaceRenderer want to decide all of the rendering of the URL? Typically
     * this would be the case for renderers for marking of content.
     */
	public boolean wantOwnFrame();
    
    /** Does this PlaceRenderer want to decide rendering on a table cell level? Default,
     * return false. If it returns true, page decoding will probably not work well.
	 */
	public boolean wantTableCell();

    /** Does this PlaceRenderer want to say whether the layout container will enforce
     * the size, or if it should not? If it returns false, CSS-styles will probably
     * not work well.
	 * @return true if scrolling should be allowed in this event. false if
     * scrolling is solved in another way (as when for example using tables for page layout)
	 */
	public boolean wantVerticalScroll();

    /** Does this PlaceRenderer want to say whether the layout container will enforce
     * the size, or if it should not? If it returns false, CSS-styles will probably
     * not work well.
	 * @return true if scrolling should be allowed in this event. false if
     * scrolling is solved in another way (as when for example using tables for page layout)
	 */
	public boolean wantHorizontalScroll();
	
}

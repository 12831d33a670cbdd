package com.dorvavia.cm.place;

/**
 * <p>
 * {@link PlaceModeSelector} selects a place mode based on domain, layout, user and
 * PlaceLayout object.
 * </p>
 * 
 * <p>
 * Examples:
 * </p>
 * 
 * <li>mode: "live" gives {@link PlaceRenderer}s that render the published version of a
 * site</li>
 * <li>mode: "work" gives {@link PlaceRenderer}s that render the latest version of a
 * site</li>
 * <li>mode: "edit" gives {@link PlaceRenderer}s that render the content of a
 * site as links into working versions of content that may be edited</li>
 * </p>
 */
public interface PlaceModeSelector {
	
	/**
     * <p>
     * Select a mode for the domain, layoutPath, layout and user. Mode should be
     * selected to enable the correct set of {@link PlaceRenderer}s.
     * </p>
     * 
     * @param domain Domain in request. Can be null, but should then not be used for mode selection.
     * @param layoutPath path of the layout in question.
     * @param layout Layout with a particular name, in page resolution. Can be null, but should then not be used for mode selection.
     * @param user The current user. Can be null, but should then not be used for mode selection.
     * @return A name for the mode, or null.
     */
    public String getMode(String domain, String layoutPath, PlaceLayout layout, PlaceUser user); 
}

package com.dorvavia.cm.app.search.categorization.dimension;

import com.dorvavia.cm.app.search.CategorizedSearchEntry;
import com.dorvavia.cm.app.search.categorization.Dimension;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;

/**
 * A track policy for input for a category dimension.
 * Classes that extend this are meant to present a widget (user interface) capable
 * of manipulating a portion of a category dimension policy. Not necessarily
 * every possible value should be editable from such inputs, e.g. if you want to
 * present a tree selector in order for a user to select one category among many
 * you might still want to store additional category dimension values, such as 
 * the id of the person that assigned the category etc.
 */
public interface CategoryDimensionInputPolicy extends Policy {

    /**
     * Must be set before getCategorization, which takes the dimension's id and name from it.
     */
    public void setCategoryDimension(CategoryDimension categoryDimension);

    /**
     * @return a search entry filled in with data from this input.
     */
    public CategorizedSearchEntry getSearchEntry();

    public CategoryDimension getCategoryDimension();

	/**
	 * Stores the given dimension value in this input; getCategorization reads it back.
	 */
	public void setCategorizationForDimension(Dimension categorization) throws CMException;

	public Dimension getCategorization() throws CMException;

}

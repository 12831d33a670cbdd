package com.dorvavia.orchid.render;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.model.TreeEntry;
import com.dorvavia.orchid.widget.OTree;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

/**
 * Renders the contents of a single tree entry for a <code>TreeRenderer</code>.
 */
@PublicApi
public interface TreeRendererHelper
{
	/**
	 * @param oc the context for the current request.
	 * @param entry the TreeEntry to be rendered.
	 * @param w the OTree widget where the current entry is shown.
	 * @exception IOException if an I/O error occurs.
	 */
	public abstract void renderEntry(OrchidContext oc,
									 TreeEntry entry,
									 OTree w)
					  throws OrchidException, java.io.IOException;
}

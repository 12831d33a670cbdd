/*
 * Exposes the widget package's ContentStateRenderHelper in this package, passing the content
 * straight to its constructor.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.client.Content;

public class ContentStateRenderHelper extends
		com.dorvavia.cm.app.orchid.widget.ContentStateRenderHelper
{
	public ContentStateRenderHelper(Content content)
	{
		super(content);
	}
}

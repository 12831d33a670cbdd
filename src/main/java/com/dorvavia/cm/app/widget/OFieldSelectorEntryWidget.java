/*
 * Widget contract for one field selector entry: it holds a field name, gives a label, and receives
 * the FieldSelector through setTemplateSelector.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.policy.FieldSelector;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface OFieldSelectorEntryWidget extends OWidget {

	public String getFieldName();

	public void setFieldName(String s);

	public String getFieldLabel();

	public void setTemplateSelector(FieldSelector s);

}

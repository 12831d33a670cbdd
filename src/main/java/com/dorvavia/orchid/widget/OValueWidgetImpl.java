/*
 * Holds the request values of a form input widget as a string array and fills it during decode.
 * When the widget is enabled, decodeSelf fetches every parameter value sent under the widget's
 * compound id. It passes them through the checkValues hook and stores them only if the hook
 * accepts. The same name also builds the JavaScript path through the tree's registered main form,
 * so both decoding and scripting need a tree.
 */
package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.impl.OForm;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public abstract class OValueWidgetImpl extends OWidgetBase implements
        OValueWidget {

    /**
     * Null until set or decoded; a multi-valued parameter keeps all its entries here.
     */
    private String[] values;

    public abstract boolean isEnabled();

    public void setValues(String[] values) {
        this.values = values;
    }

    public void setValue(String value) {
        // Wraps the single value in a one-element array so getValue returns it; a null value
        // becomes a one-element array holding null.
        String[] valueArray = { value };
        this.values = valueArray;
    }

    private void setAndCheckValues(OrchidContext oc, String[] values) {
        boolean setValue = true;

        // Values rejected by checkValues leave the previously stored array in place.
        setValue = checkValues(oc, values);

        if (setValue) {
            setValues(values);
        }
    }

    public String getValue() {
        // Returns null both for no values and for multi-valued input, e.g. ["a", "b"] gives null;
        // getValues returns such arrays whole.
        if (values == null || values.length != 1) {
            return null;
        }

        return values[0];
    }

    public String[] getValues() {
        return values;
    }

    /**
     * Hook for subclasses to veto decoded values; this default accepts anything, including null.
     */
    public boolean checkValues(OrchidContext oc, String[] values) {
        return true;
    }

    public String getName() throws OrchidException {
        return getCompoundId();
    }

    /**
     * Creates a label targeting this widget. The widget must have a tree.
     *
     * @throws OrchidException
     */
    public OLabel createLabel(String labelText) throws OrchidException {
        // The tree is required because the label target is the compound id, which is built from
        // the tree id.
        if (getTree() == null) {
            throw new OrchidException("This widget has not been assigned a tree yet");
        }

        OLabel label = new OLabel();

        label.setText(labelText);
        label.setTargetId(getName());

        return label;
    }

    public void decodeSelf(OrchidContext oc) throws OrchidException {
        if (isEnabled()) {
            Device device = oc.getDevice();
            String name = getName();
            // The lookup key is getName, the compound id, so the rendered input must use the same
            // name for its values to come back here.
            String[] values = device.getParameterValues(name);

            setAndCheckValues(oc, values);
        }
    }


    @Override
    public String getJSValue() throws OrchidException {
        return getJSElementId() + ".value";
    }

    /**
     * Get the javascript widget id.
     * This defaults to "document.{formId}.{formElementName}"
     * @throws com.dorvavia.orchid.OrchidException
     *
     */
    public String getJSElementId() throws OrchidException {
        // Needs a tree with a widget registered under PUBLIC_ID_FORM that is an OForm. Example:
        // form public id "f" and name "t_3" give "document.f.t_3", so getJSValue returns
        // "document.f.t_3.value".
        OForm form = (OForm) getTree().getWidget(OrchidTree.PUBLIC_ID_FORM);

        return "document." + form.getPublicId() + "." + getName();
    }
}

/*
 * Client-side delete button for one entry of a resource field. It shows a delete icon and starts
 * the JS widget JSResourceDeleteButton, loaded from script/resources.js, with the owning field
 * widget's compound id and the index of the resource to remove.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.widget.OImage;
import com.dorvavia.orchid.widget.impl.OAbstractJSButton;

/**
 * A button that will remove a resource from a resource field.
 * <br><br>
 * The resource index tells the JS widget which resource to remove.
 */
public class OResourceDeleteJSButton extends OAbstractJSButton {
    /**
     * Position of the resource within the field, passed to the JS widget by getInitParams; it is 0
     * until setResourceIndex is called.
     */
    private int _resourceIndex;

    public OResourceDeleteJSButton() {
        super();
    }

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);
        OImage image = new OImage();
        // The icon path is built from the image directory of the context's path handler.
        image.setSrc(oc.getPathHandler().getImageDirPath()+"/icons/delete.png");
        setImage(oc, image);
    }


    @Override
    public String getJSWidgetClassName() throws OrchidException {
        return "JSResourceDeleteButton";
    }

    @Override
    public String[] getJSScriptDependencies() {
        return new String[] {"script/resources.js"};
    }

    @Override
    public String[] getInitParams() throws OrchidException {
        // The field id goes through JSWidgetUtil.toJSString, or is null when no field widget is
        // set; the index is sent as decimal text, e.g. index 3 becomes "3".
        return new String[] {
                _fieldWidget != null? JSWidgetUtil.toJSString(_fieldWidget.getCompoundId()) : null,
                String.valueOf(_resourceIndex)
        };
    }
    
    public int getResourceIndex() {
        return _resourceIndex;
    }
    
    public void setResourceIndex(int newResourceIndex) {
        _resourceIndex = newResourceIndex;
    }
}

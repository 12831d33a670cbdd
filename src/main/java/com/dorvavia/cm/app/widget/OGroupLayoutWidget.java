/*
 * Renders a group of child policy widgets inside a div, optionally wrapped in a fieldset with a
 * heading. A submit button lets the user collapse or expand the group. initSelf reads the layout
 * parameters and creates the button, postInit gives it its first label, and each submit flips
 * childrenVisible and relabels it. validate records when a collapsed group hides a failing
 * descendant, so localRender can mark the fieldset and name that field, because renderChildren
 * skips all children while the group is collapsed.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.util.LayoutUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

@PublicApi
public class OGroupLayoutWidget
    extends OLayoutWidget
{
    /**
     * Read from the "hideable" layout parameter; only when true is the toggle button rendered and
     * a hidden error reported by validate.
     */
    private boolean hideable;
    /**
     * Starts from the "visible" parameter and is flipped by each press of the toggle button.
     */
    private boolean childrenVisible;
    private OSubmitButton hideButton;
    /**
     * Set by validate when the group is collapsed yet a descendant failed; it swaps the fieldset
     * class for errorField and adds the error message.
     */
    private boolean treeError;
    private String errorField;
    private boolean showFieldset = true;
    private boolean showLabel = true;
    /**
     * Also the default passed to the layout lookup in initSelf, so a value set before init (as the
     * horizontal subclass does in its constructor) survives unless the layout overrides it.
     */
    private String fieldsetClass = "group";
    private String cssClass;
    
    @Override
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        hideable = 
            LayoutUtil.getLayoutParameterAsBoolean("hideable", false, getLayoutDefinition(), getPolicy());
        childrenVisible =
            LayoutUtil.getLayoutParameterAsBoolean("visible", true, getLayoutDefinition(), getPolicy());
        fieldsetClass =
            LayoutUtil.getLayoutParameter("fieldsetClass", fieldsetClass, getLayoutDefinition(), getPolicy());        
        showFieldset =
            LayoutUtil.getLayoutParameterAsBoolean("showFieldset", true, getLayoutDefinition(), getPolicy());
        showLabel =
            LayoutUtil.getLayoutParameterAsBoolean("showLabel", true, getLayoutDefinition(), getPolicy());
        
        // The button is created and wired even when the group is not hideable; it is simply never
        // rendered then.
        hideButton = new OSubmitButton();
        addAndInitChild(oc, hideButton);
        hideButton.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext orchidContext, OrchidEvent oe)
            {
                toggleVisibility(orchidContext);
            }
        });
        
        // The default joins "p-group" with the layout name, so layout "main" gives "p-group main".
        cssClass = LayoutUtil.getLayoutParameter("cssClass", "p-group " +
        		getLayoutName(), getLayoutDefinition(), getPolicy());
    }
    
    public void setFieldsetClass(String fieldsetClass) {
    	this.fieldsetClass = fieldsetClass;
    }

    public void postInit(OrchidContext oc)
    {
        updateHideButtonLabel(oc);
    }
    
    private void updateHideButtonLabel(OrchidContext oc)
    {
        if (childrenVisible) {
            hideButton.setLabel(
                LocaleUtil.format("cm.field.group.Hide",
                    oc.getMessageBundle()));
        } else {
            hideButton.setLabel(
                LocaleUtil.format("cm.field.group.Show",
                    oc.getMessageBundle()));
        }        
    }
    
    private void toggleVisibility(OrchidContext oc)
    {
        childrenVisible = !childrenVisible;
        updateHideButtonLabel(oc);
    }
    
    public PrepareResult validate()
        throws CMException
    {
        // Reset on every call so an error from an earlier validation does not linger once fixed.
        treeError = false;

        PrepareResult valRes = super.validate();

        if (valRes.isTreeError() && hideable && !childrenVisible) {
            treeError = true;
            
            PrepareResult res = valRes;

            // Descends from the top result, taking at each level the first child with a tree
            // error, until it reaches a result that is itself in error; that result's policy label
            // is what the user is shown.
            while (!res.isError()) {
                List children = res.getChildResults();

                for (int i = 0; i < children.size(); i++) {
                    PrepareResult child = (PrepareResult) children.get(i);

                    if (child.isTreeError()) {
                        res = child;
                        break;
                    }
                }
            }

            errorField = res.getPolicyLabel();       
        }
        
        return valRes;
    }
    
    
    public void localRender(OrchidContext oc)
        throws OrchidException, IOException
    {
        if (isHidden()) {
            return;
        }
        
        Device device = oc.getDevice();
        
        String label = getLocalizedLabel();

        device.print("<div class='");
        device.print(cssClass);
        device.println("'>");
        if (showFieldset) {
            device.print("<fieldset id='" + getCompoundId() + "' ");
            if(treeError) {
            	device.print(" class='errorField'");
            } else {
            	device.print(" class='" + fieldsetClass + "'");
            }
            device.println(">");

            if(treeError) {
	            device.print("<div>");
	            device.printLocalized("cm.field.Group.ErrorInField");
	            device.print(" ");
	            device.printLocalized(errorField);
	            device.println("<br /></div>");
            }
        }
        
        if(showLabel && !StringUtil.isEmpty(label)) {
            device.println("<h2>" + label + "</h2>");
        }
        
        if(hideable) {
            hideButton.render(oc);
        }
        
        renderChildren(oc);

        if (showFieldset) {
            device.println("</fieldset>");
        }
        
        device.println("</div>");
    }

	
	/**
	 * While the group is collapsed no child is rendered; otherwise only children that report
	 * themselves visible are.
	 */
	protected void renderChildren(OrchidContext oc)
		throws OrchidException, IOException
	{
		Iterator children = getChildPolicyWidgets();
		
		while(children.hasNext()) {
			OPolicyWidget child = (OPolicyWidget)children.next();
			
			if(childrenVisible &&
				child.isVisible()) {
				child.render(oc);
			}
		}
	}
}

package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.impl.SubmitJSFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Will display a group of links in a small drop-down list. The drop-down list is toggled by clicking the
 * split button. The first link in the group is selected by default.
 */
public class OSplitSubmitLink extends OInput
{
    private SubmitJSFactory jsFactory = new SubmitJSFactory();

    /**
     * Links render in the drop-down in the order they were added, and the first one added becomes
     * the selected link.
     */
    private List<OSubmitLink> subLinks = new ArrayList<OSubmitLink>();
    private OSubmitLink selectedSubLink;
    private String label;
    
    public OSplitSubmitLink()
    {
    }

    /**
     * Add a sub link to the collection. The added links will be rendered in the order they are added under the
     * selected link.
     * 
     * @param submitLink the link to add
     */
    public void addSubLink(final OSubmitLink submitLink)
    {
        subLinks.add(submitLink);
        
        // Only the first link added is selected automatically. Later additions leave the selection
        // as it is.
        if(subLinks.size() == 1)
            setSelectedSubLink(submitLink);
    }
    
    public OSubmitLink getSelectedSubLink()
    {
        return selectedSubLink;
    }

    /**
     * Select the link to be set to default.
     * 
     * @param submitLink the link to make selected.
     */
    public void setSelectedSubLink(final OSubmitLink submitLink)
    {
        this.selectedSubLink = submitLink;
        
        // The link must already be in subLinks, otherwise IllegalArgumentException is thrown.
        if(!subLinks.contains(submitLink))
            throw new IllegalArgumentException(
                    "The selected link must be added before it is set as selected");
    }
    
    /**
     * Sets the label for the drop-down.
     * 
     * @param label
     *          label for the drop-down.
     */
    public void setLabel(String label)
    {
        this.label = label;
    }

    /**
     * Gets the label of the drop-down.
     * 
     * @return String the label
     */
    public String getLabel()
    {
        return label;
    }
    
    /**
     * Renders the HTML for this widget.
     */
    public void localRender(OrchidContext oc) throws IOException, OrchidException
    {
        // With no links nothing is rendered. With one link, it renders alone, and this widget's
        // label, title and class replace the link's own wherever they are non-null.
        if(subLinks.size() == 0)
            return;
        else if(subLinks.size() == 1)
        {
            if(label != null)
                selectedSubLink.setLabel(label);
            
            if(getTitle() != null)
                selectedSubLink.setTitle(getTitle());
            
            if(getStylesheetClass() != null)
                selectedSubLink.setStylesheetClass(getStylesheetClass());
            
            selectedSubLink.render(oc);
        }
        else
        {
            // With several links, the main anchor falls back to the selected link's label and
            // title. The label fallback applies to this render only.
            String label = this.label;
            if(label == null)
                label = selectedSubLink.getLabel();

            String title = getTitle();
            
            if(title == null)
                title = selectedSubLink.getTitle();
            
            // Clicking the main anchor submits as the selected link.
            String submitFunction = jsFactory.createSubmitFunction(selectedSubLink);
        
            String stylesheetClass = getStylesheetClass();
        
            Device device = oc.getDevice();
            
            // Adds javascript needed for toggling the drop-down
            device.println("<script type='text/javascript'>"+
                           "  $(function(){"+
                           "    $('#dropbtn_"+getWidgetId()+"').click(function(){"+
                           "      $('#dropdown_"+getWidgetId()+"').slideToggle(100);"+
                           "      return false;"+
                           "    });"+
                           "    $('body').click(function(){"+
                           "      $('#dropdown_"+getWidgetId()+"').slideUp(100);"+
                           "    });"+
                           "  });"+
                           "</script>");


            device.println("<a href='javascript:"+submitFunction+"'"+
                           (title != null ? " title='"+title.replace("'", "&#39;")+"'" : "")+
                           " class='"+(stylesheetClass == null ? "" : stylesheetClass)+"'>"+label+"</a>");

            // The dropbtn_ and dropdown_ ids carry the widget id so they match the selectors in
            // the toggle script above.
            device.println("<a id='dropbtn_"+getWidgetId()+"' href='#' class='split' href='#'><span class='arrow'></span></a>");
        
            device.println("<div class='dropdown' id='dropdown_"+getWidgetId()+"'><ul>");
            
            for (OSubmitLink subLink : subLinks)
            {
                // Every link, including the selected one, is listed, and the selected one gets
                // class 'selected'.
                device.println("<li"+(subLink == selectedSubLink ? " class='selected'" : "")+">");
                
                subLink.render(oc);
                
                device.println("</li>");
            }
            
            device.println("</ul></div>");
        }
    }
}

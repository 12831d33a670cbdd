package com.dorvavia.cm.app.formbuilder.field.group;

/**
 * Class that returns a <fieldset> html tag. Used when
 * the form is rendered and a group field controller decides a 
 * group should be created.
 */
public class FieldSetGroup implements Group
{
    private String label =  null;
    
    /** {@inheritDoc} */
    public String getStartTag()
    {
        StringBuffer startTag = new StringBuffer("<fieldset class=\"group\">");
        appendLegend(startTag);                  
        
        return startTag.toString();
    }
    
    private void appendLegend(StringBuffer stringBuffer)
    {
        // A legend is written only for a non-empty label, so a null or "" label yields just the
        // fieldset start tag.
        if (label != null && label.length() > 0) {
            stringBuffer.append("<legend>");
            stringBuffer.append(label);
            stringBuffer.append("</legend>");
        }

    }

    /** {@inheritDoc} */
    public String getEndTag()
    {
        return "</fieldset>";
    }
    
    public void setLabel(String label) 
    {
        this.label = label;
    }

}

package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

/**
 * Input component for radio buttons. Set the name for all inputs 
 * that should belong to the same group.
 */
@PublicApi
public class ORadioButtonInput extends OInput {
    private String label, img;
    private String value;
    private boolean checked = false;
    private String name;
    
    public ORadioButtonInput(){
    }
    
    /**
     * Constructor
     * @param label the label of the radiobutton
     * @param value the value of the radiobutton
     * @param name the name of the radiobutton. This must be shared between
     *  all the buttons of one group.
     * @param checked whether this button is checked
     */    
    public ORadioButtonInput(String label, String value, String name, boolean checked) {
        this.label = label;
        this.value = value;
        this.name = name;
        this.checked = checked;
    }    

    /**
     * Constructor
     * @param label the label of the radiobutton
     * @param value the value of the radiobutton
     * @param name the name of the radiobutton. This must be shared between
     *  all the buttons of one group.
     */    
    public ORadioButtonInput(String label, String value, String name) {
        this(label, value, name, false);
    }    
    
    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        if(this.name==null){
            this.name = this.getCompoundId();
        } 
    }
    
    @Override
    public boolean checkValues(OrchidContext oc, String[] values) {
        if (values != null && values.length > 0) {
            if (values[0].equals(this.value)) {
                this.setChecked(true);
            } else {
                this.setChecked(false);
            }
        }
        return false;
    }

    /**
     * Returns the label text.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets the label text.
     */
    public void setLabel(String label) {
        this.label = label;
    }
    
    /**
     * Returns the value that is sent to server when button is selected.
     */
    @Override
    public String getValue() {
        return value;
    }

    /**
     * Sets the image name. Can be null.
     */
    public void setImage(String img){
        this.img = img;
    }
    
    /**
     * Returns the image name. Can be null.
     */
    public String getImage(){
        return this.img;
    }
    
    /**
     * Sets thevalue that is sent to server when button is selected.
     */
    @Override
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the grouping name of the button.
     */
    @Override
    public String getName() {
        return this.name;
    }
    
    /**
     * Sets the grouping name of the radiobutton.
     */
    public void setName(String name){
        this.name = name;
    }

    /**
     * Returns true if this was chosen by defalt.
     */    
    public boolean isChecked() {
        return checked;
    }
    
    /**
     * Sets whether button was chosen by default.
     */    
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
    
    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException {
        Device device = oc.getDevice();
        
        if (this.value != null) {
            device.print("<input type='radio' name='" + this.getName() + "' value='" + this.value + "' id='" + this.getCompoundId() + "'");

            if (this.isChecked()) {
                device.print(" checked='checked' ");
            }
            device.print(this.getAttributesString());
            device.println(" class='centered noMargin'/>");
            
            if(this.label != null){
                device.print("<label for='" + this.getCompoundId() + "'");
                
                if(this.getTitle() != null) {
                    device.print(" title='" + this.getTitle().replace("'", "&#39;") + "'");
                }
                
                device.print(">");
                
                device.print("<span ");

                if(this.getStylesheetClass() != null){
                    device.print(" class='" + this.getStylesheetClass() + "' ");
                }
                device.print(" >");
                device.print(this.label);
                device.println("</span></label>");    
            } 

            if(this.img != null){
                if(this.label != null){
                    device.print("<br />");
                }
                device.print("<label for='" + this.getCompoundId() + "'>");
                device.print("<img src='" + this.img + "' ");
                if(this.getStylesheetClass() != null){
                    device.print(" class='" + this.getStylesheetClass() + "' ");
                }
                device.print(" /></label>");
            }
        }
    }
}

package com.dorvavia.textmining;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The text sent to the annotation engine, with the name of the text mining plan to run on it.
 */
@XmlRootElement
public class Document {

    private String text;
    private String plan;

    public Document() {
    }

    public Document(String text, String plan) {
        this.text = text;
        this.plan = plan;
    }

    @XmlElement
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @XmlAttribute
    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }
}

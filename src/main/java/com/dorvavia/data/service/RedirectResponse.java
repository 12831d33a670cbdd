package com.dorvavia.data.service;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response used to indicate a redirection, carrying the target location.
 */
@XmlRootElement
public class RedirectResponse extends StatusResponse {
    /**
     * Written as an element alongside the inherited statusCode and message.
     */
    @XmlElement
    public String location;

    /**
     * JAXB needs this no-argument constructor to unmarshal the type.
     */
    public RedirectResponse() {
    }

    public RedirectResponse(int statusCode, String message, String location) {
        super(statusCode, message);
        this.location = location;
    }
}

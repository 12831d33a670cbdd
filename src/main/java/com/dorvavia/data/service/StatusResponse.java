/*
 * Base response carrying a public statusCode and message, marshalled under the root element
 * "status"; ErrorResponse and RedirectResponse extend it.
 */
package com.dorvavia.data.service;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response carrying a status code and a message.
 */
@XmlRootElement(name = "status")
@PublicApi
public class StatusResponse {
    @XmlElement
    public int statusCode;

    @XmlElement
    public String message;

    /**
     * JAXB needs this no-argument constructor when it creates the object during unmarshalling.
     */
    public StatusResponse() {
    }

    public StatusResponse(int statusCode, String message) {
        super();
        this.statusCode = statusCode;
        this.message = message;
    }
}

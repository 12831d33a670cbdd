/*
 * Sends XML requests through two Jersey web resources that the caller supplies. One resource takes
 * a document and answers with its annotation. The other takes a dimension carrying an entity chain
 * and turns error statuses into exceptions. Both resources are fixed at construction and shared by
 * every call.
 */
package com.dorvavia.textmining;

import com.dorvavia.metadata.Annotation;
import com.dorvavia.metadata.Dimension;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import javax.ws.rs.core.MediaType;

public class TextMiningClient {

    /**
     * Posted documents go here, and the XML reply is read back as an Annotation.
     */
    private final WebResource annotationService;

    /**
     * Receives dimension posts; its URI is quoted in the not-found message.
     */
    private final WebResource addEntityService;

    /**
     * Neither argument is checked, so a null resource fails only when its method is first called.
     */
    public TextMiningClient(WebResource annotationService, WebResource addEntityService) {
        this.annotationService = annotationService;
        this.addEntityService = addEntityService;
    }

    public Annotation getAnnotation(Document document) {
        // A non-success status surfaces as Jersey's UniformInterfaceException, which is not caught
        // here.
        Annotation annotation = annotationService.type(MediaType.APPLICATION_XML_TYPE).post(Annotation.class, document);

        return annotation;
    }

    public void addEntity(Dimension dimensionWithEntityChain) throws TextMiningAdapterNotPresentException {
        try {
            // Statuses of 300 and above arrive as UniformInterfaceException.
            addEntityService.type(MediaType.APPLICATION_XML_TYPE).post(dimensionWithEntityChain);
        } catch (UniformInterfaceException e) {
            // Only 404 is checked; 400 becomes IllegalArgumentException and anything else a
            // RuntimeException whose message carries the response body.
            if (e.getResponse().getStatus() == 404) {
                // The original exception is kept as the cause.
                throw new TextMiningAdapterNotPresentException("Add entity operation at '" + addEntityService.getURI() + "' returned 404 Not Found!", e);
            } else if(e.getResponse().getStatus() == 400) {
                throw new IllegalArgumentException("Dimension argument was not well formed!", e);
            } else {
                String message = e.getResponse().getEntity(String.class);
                throw new RuntimeException("Failed to add entity: "+message);
            }
        }
    }

}

/*
 * Fetches content XML for a native id from the content service, optionally pinned to one version
 * through a version query parameter.
 */
package com.dorvavia.cm.adapter.ws;

import com.sun.jersey.api.client.WebResource;

import java.util.concurrent.Callable;

public class ContentServiceClient extends AdapterServiceClient {

    public ContentServiceClient(WebResource webResource) {
        super(webResource);
    }

    /**
     * The GET runs inside the inherited handleErrors wrapper and unmarshals the body into
     * WebServiceContent.
     */
    private WebServiceContent fetch(final WebResource resource) {
        return handleErrors(new Callable<WebServiceContent>() {
            @Override
            public WebServiceContent call() throws Exception {
                return resource.get(WebServiceContent.class);
            }
        });
    }

    public WebServiceContent fetch(String id, Integer version) {
        WebResource resource = resourceForContent(id);
        
        // A null version omits the parameter; getContentLatestVersion and the fallback version
        // history client pass null.
        if (version != null) {
            resource = resource.queryParam("version", String.valueOf(version));
        }
        
        return fetch(resource);
    }
}

/*
 * Gives Jersey a single JSON JAXB context that is built for the moderation service's result and
 * error types, and returns it only for those exact types.
 */
package com.dorvavia.moderation.servlet;

import com.dorvavia.moderation.webservice.jersey.ErrorResult;
import com.dorvavia.moderation.webservice.jersey.Moderatable;
import com.dorvavia.moderation.webservice.jersey.ModeratableList;
import com.dorvavia.moderation.webservice.jersey.Site;
import com.dorvavia.moderation.webservice.jersey.SiteList;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.api.json.JSONJAXBContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.Produces;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.JAXBContext;

@Provider
@Produces("application/json")
public class ModerationJSONProvider implements ContextResolver<JAXBContext> {
    private JAXBContext context;
    private Class<?>[] classes = { Moderatable.class, ModeratableList.class, Site.class, SiteList.class, ErrorResult.class };
    private Set<Class<?>> check = new HashSet<Class<?>>(Arrays.asList(classes));
    
    public ModerationJSONProvider() throws Exception {
        // Mapped notation with root unwrapping drops the root element wrapper, and any property
        // named "data" is always written as a JSON array, even when it holds one item.
        context = new JSONJAXBContext(
                JSONConfiguration.mapped().rootUnwrapping(true).arrays("data").build(),
                classes);        
    }

    @Override
    public JAXBContext getContext(Class<?> objectType) {
        // The match is on the exact class, so subclasses and any other type get null and are not
        // handled by this context.
        return (check.contains(objectType)) ? context : null;
    }
}

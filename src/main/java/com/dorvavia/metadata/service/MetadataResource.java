/*
 * Serves taxonomy metadata over REST: reading the structure or a single object, adding entities,
 * annotating text and completing entity prefixes. Every endpoint first calls checkAccess, then
 * builds ContextParams from the injected request context so applyFormatting can choose a JSON
 * string made by Gson or the raw object for XML marshalling. Reads, writes and annotation go to
 * the injected TaxonomyProvider, and exceptions it throws become HTTP status codes. Completion
 * runs a faceted Solr query and keeps only the facet values whose space-separated words start with
 * the words of the requested prefix, at the same depth or at the facet's leaf.
 */
package com.dorvavia.metadata.service;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.impl.exceptions.LockException;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.data.service.AuthenticationUtil;
import com.dorvavia.data.service.ContextParams;
import com.dorvavia.data.service.ErrorResponse;
import com.dorvavia.data.service.ErrorResponseException;
import com.dorvavia.data.service.MediaTypes;
import com.dorvavia.metadata.Dimension;
import com.dorvavia.metadata.Entity;
import com.dorvavia.metadata.exception.DimensionNotEnumerableException;
import com.dorvavia.metadata.exception.DimensionNotPropagatableException;
import com.dorvavia.metadata.exception.EntityAlreadyExistsException;
import com.dorvavia.metadata.exception.EntityHasChildrenException;
import com.dorvavia.metadata.exception.NoNameProvidedException;
import com.dorvavia.metadata.exception.ObjectNotFoundException;
import com.dorvavia.metadata.taxonomy.TaxonomyProvider;
import com.dorvavia.search.metadata.MetadataQueryBuilder;
import com.dorvavia.user.server.UserServer;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;

@Path("/")
public class MetadataResource {

    private final static Logger LOG = LogUtil.getLog();

    /**
     * Filled through GuiceProviderMetadataService from the bindings in MetadataServiceModule.
     */
    @Inject
    private TaxonomyProvider globalProvider;

    /**
     * Receives the constant bound under this name, which comes from the "requireAuthentication"
     * servlet init parameter.
     */
    @Inject
    @Named("requireAuth")
    private boolean requireAuth;

    @Inject
    private UserServer userServer;

    @Inject
    private SolrServer solrServer;

    /**
     * Converts camel-case field names to lowercase with dashes in JSON output, so a field named
     * externalId is written as "external-id".
     */
    private Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES).create();

    /**
     * These fields are accessed directly through methods in here (implicit injection)
     */
    @Context
    private HttpHeaders headers;

    @Context
    private UriInfo urlInfo;

    @Context
    private ServletConfig servletConfig;

    @Context
    private ServletContext servletContext;

    @GET
    @Path("/structure")
    @Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
    public Response getTaxonomyList() throws ErrorResponseException {
        // Called outside the try, so an authentication ErrorResponseException propagates unchanged
        // instead of becoming a 500.
        checkAccess();

        try {
            ContextParams contextParams = new ContextParams(servletContext, servletConfig, headers, urlInfo);

            Object entity = applyFormatting(contextParams, globalProvider.getStructure());

            return Response.status(Response.Status.OK).entity(entity).build();
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Error while reading metadata information!", e);

            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    @GET
    @Path("/structure/{id}")
    @Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
    public Response getContent(@PathParam("id") String metadataObjectId) throws ErrorResponseException {
        checkAccess();

    	// A null taxonomy id is passed on to the provider; checkAccess therefore runs twice on
    	// this route.
    	return getContentInTaxonomy(null, metadataObjectId);
    }

    @GET
    @Path("/structure/{taxonomy}/{id}")
    @Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})

    public Response getContentInTaxonomy(@PathParam("taxonomy") String taxonomyId, @PathParam("id") String metadataObjectId) throws ErrorResponseException {
        checkAccess();

        try {
            ContextParams contextParams = new ContextParams(servletContext, servletConfig, headers, urlInfo);
            // Only CMException and ObjectNotFoundException are mapped, to 500 and 404; other
            // failures propagate.
            Object entity = applyFormatting(contextParams, globalProvider.getObject(taxonomyId, metadataObjectId));

            return Response.status(Response.Status.OK).entity(entity).build();
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Error while reading metadata information!", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        } catch (ObjectNotFoundException e) {
            LOG.log(Level.WARNING, String.format("Object with id '%s' was not found!", taxonomyId), e);
            return Response.status(Response.Status.NOT_FOUND).entity(e.getMessage()).build();
        }
    }

    @POST
    @Path("/structure/{parentId}")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML + ";charset=UTF-8")
    public Response addEntity(@PathParam("parentId") String parentId, Entity payload) throws ErrorResponseException {
        checkAccess();

        // A null taxonomy id lets the provider choose the taxonomy, following the same delegation
        // as getContent.
        return addEntityInTaxonomy(null, parentId, payload);
    }

    @POST
    @Path("/structure/{taxonomy}/{parentId}")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML + ";charset=UTF-8")
    public Response addEntityInTaxonomy(@PathParam("taxonomy") String taxonomyId, @PathParam("parentId") String parentId, Entity payload) throws ErrorResponseException {
        checkAccess();

        try {
            // Provider failures map to 403 for non-enumerable or non-propagatable dimensions, 400
            // for a missing name or existing children, 409 for a duplicate entity or a lock, and
            // 404 for a missing object; only the remaining CMException is logged and answered with
            // 500.
            Entity addedEntity = globalProvider.addEntity(taxonomyId, parentId, payload);
            return Response.status(Response.Status.CREATED).entity(addedEntity).build();
        } catch (DimensionNotEnumerableException e) {
            return Response.status(Response.Status.FORBIDDEN).entity(e.getMessage()).build();
        } catch (DimensionNotPropagatableException e) {
            return Response.status(Response.Status.FORBIDDEN).entity(e.getMessage()).build();
        } catch (NoNameProvidedException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        } catch (EntityAlreadyExistsException e) {
            return Response.status(Response.Status.CONFLICT).entity(e.getMessage()).build();
        } catch (EntityHasChildrenException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        } catch (LockException e) {
            return Response.status(Response.Status.CONFLICT).entity(e.getMessage()).build();
        } catch (ObjectNotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(e.getMessage()).build();
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Error while writing metadata information!", e);

            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }


    @POST
    @Path("/annotation/{taxonomy}")
    @Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
    @Consumes(MediaType.TEXT_PLAIN)
    public Response annotate(@PathParam("taxonomy") String taxonomyId, String textToAnnotate) throws ErrorResponseException {
        checkAccess();

        try {
            ContextParams contextParams = new ContextParams(servletContext, servletConfig, headers, urlInfo);
            
            // The raw request body is passed as the text to annotate, and a missing taxonomy
            // yields 404.
            Object entity = applyFormatting(contextParams, globalProvider.annotate(taxonomyId, textToAnnotate));

            return Response.status(Response.Status.OK).entity(entity).build();
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Error while annotating text!", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        } catch (ObjectNotFoundException e) {
            LOG.log(Level.WARNING, String.format("Taxonomy '%s' was not found!", taxonomyId), e);
            return Response.status(Response.Status.NOT_FOUND).entity(e.getMessage()).build();
        }
    }

    /**
     * The caller returned by getLoggedInCaller is discarded, so only that call's exceptions affect
     * the request; errors are reported as XML whatever format was requested.
     */
    private void checkAccess() throws ErrorResponseException {
    	if (requireAuth) {
    		MediaType mediaType = MediaType.APPLICATION_XML_TYPE;
    		
    		AuthenticationUtil.getLoggedInCaller(userServer, headers, mediaType);
    	}
    }

    private Object applyFormatting(ContextParams contextParams, Object input) throws ErrorResponseException {
        MediaType responseType = contextParams.responseType();

        // JSON is tested first, so a response type compatible with both formats gets a JSON
        // string.
        if(MediaTypes.JSON.isCompatible((responseType))) {
            return gson.toJson(input);
        } else if (MediaTypes.XML.isCompatible(responseType)) {
            return input;
        } else {
            // An unsupported response type becomes a 400 carrying error code 40000.
            throw new ErrorResponseException(responseType, new ErrorResponse(40000, "Invalid format: " + responseType), 400);
        }
    }

    @GET
    @Path("/complete/{dimension}/{prefix: .*}")
    @Produces({MediaType.APPLICATION_XML + "; charset=utf-8", MediaType.APPLICATION_JSON + "; charset=utf-8"})
    public Response complete(@PathParam("dimension") String dimensionName, @PathParam("prefix") String entityPrefix) throws SolrServerException, ErrorResponseException {
        checkAccess();

        // Prefixes shorter than two characters are refused before any Solr query is run; for
        // example "a" gives 400.
        if (entityPrefix == null || entityPrefix.length() < 2) {
            ErrorResponse errorResponse = new ErrorResponse(40000, "Two or more characters required for completion");
            throw new ErrorResponseException(MediaType.APPLICATION_XML_TYPE, errorResponse, 400);
        }

        try {
            ContextParams contextParams = new ContextParams(servletContext, servletConfig, headers, urlInfo);
            Object entity = applyFormatting(contextParams, findCompletions(dimensionName, entityPrefix));

            return Response.ok().entity(entity).build();
        } catch (IllegalArgumentException e) {
            ErrorResponse errorResponse = new ErrorResponse(40000, e.getMessage());
            throw new ErrorResponseException(MediaType.APPLICATION_XML_TYPE, errorResponse, 400);
        }
    }

    /**
     * Builds a Dimension whose entities are the facet values that match the prefix; the result
     * carries no search documents.
     */
    Dimension findCompletions(String dimensionName, String entityPrefix) throws SolrServerException, IllegalArgumentException {
        MetadataQueryBuilder queryBuilder = new MetadataQueryBuilder();

        //this code assumes that dimension external id == name.
        Dimension dimension = new Dimension(dimensionName, dimensionName, false);
        // The prefix is parsed as an entity path, so it can hold nested child entities that are
        // matched level by level.
        Entity entity = Entity.fromPathString(entityPrefix);
        String queryString = queryBuilder.buildAutocompletionQuery(dimension, entity);

        String fieldName = queryBuilder.getFieldName(dimension);

        // Rows set to 0 returns facet counts only, limited to 100 values with at least one hit
        // each.
        SolrQuery solrQuery = new SolrQuery(queryString).addFacetField(fieldName).setRows(0).setFacetLimit(100).setFacetMinCount(1);

        QueryResponse query = solrServer.query(solrQuery);

        List<FacetField.Count> facets = query.getFacetField(fieldName).getValues();

        List<Entity> entities = new ArrayList<Entity>();

        // When Solr returns no facet values, the dimension is returned with an empty entity list.
        if (facets != null) {
            for (FacetField.Count count : facets) {
                String facetEntityName = count.getName();
                Entity facetEntity = Entity.fromPathString(facetEntityName);

                // Only include facet entities whose names match the requested prefix, either directly or at their leaf.
                if (entityPrefixesMatch(entity, facetEntity) || entityMatchesFacetLeaf(entity, facetEntity)) {
                    entities.add(facetEntity);
                }
            }
        }

        // Copies the queried dimension and attaches only the matching entities as its children.
        Dimension ret = new Dimension(dimension);
        ret.setEntities(entities);

        return ret;
    }

    /**
     * Matches entity against the leaf facet entity. If facet entity is A->B->C
     * this method will call entityPrefixesMatch(entity, C).
     */
    private boolean entityMatchesFacetLeaf(Entity entity, Entity facetEntity) {
        // Follows the first child at each level, so for a facet A->B whose B is named "Bar baz", a
        // childless prefix "ba" fails against A but matches here against B.
        while(facetEntity.getEntities().size() > 0) {
            facetEntity = facetEntity.getEntities().get(0);
        }

        return entityPrefixesMatch(entity, facetEntity);
    }

    /**
     * For all space-separated parts of the entity's name, starting from the beginning, make sure each one
     * is a prefix of the corresponding part of the facet entity's name, then do the same for the single child entities.
     */
    private boolean entityPrefixesMatch(Entity entity, Entity facetEntity) {
        int entityChildrenCount = entity.getEntities().size();
        int facetEntityChildrenCount = facetEntity.getEntities().size();

        // Branching paths are rejected with IllegalArgumentException, which complete turns into a
        // 400.
        if (entityChildrenCount > 1 || facetEntityChildrenCount > 1) {
            throw new IllegalArgumentException("Can't compare entity prefixes with multiple child entities");
        }

        if (facetEntity == null || entity == null) {
            return false;
        }

        // Names split on runs of spaces; prefix "new yo" against facet "New York City" compares
        // "new"/"new" and "york"/"yo", case-insensitively, and matches, while facet parts beyond
        // the prefix's count are ignored.
        String[] entityParts = entity.getName().split(" +");
        String[] facetParts = facetEntity.getName().split(" +");

        for (int i = 0; i < entityParts.length; i++) {
            // A prefix with more words than the facet name, such as "new yo x" against "New York",
            // fails here.
            if (i >= facetParts.length) {
                return false;
            }
            if (!facetParts[i].toLowerCase().startsWith(entityParts[i].toLowerCase())) {
                return false;
            }
        }

        // When both entities have exactly one child, matching continues one level down.
        if (entityChildrenCount == 1 && facetEntityChildrenCount == 1) {
            return entityPrefixesMatch(entity.getEntities().get(0), facetEntity.getEntities().get(0));
        }

        // Both reached leaves together, so every level matched; a depth mismatch falls through to
        // false.
        if (entityChildrenCount == 0 && facetEntityChildrenCount == 0) {
            return true;
        }

        return false;
    }
}

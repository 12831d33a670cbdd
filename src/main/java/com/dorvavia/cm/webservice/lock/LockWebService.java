/*
 * JAX-RS resource at the root path: GET reads locks, POST takes them, PUT steals them and DELETE
 * releases them. Each method merges the content ids from the "cid" and "cid[]" query parameters
 * and resolves the logged-in user into a CMSubject. It then delegates to LockServiceFrontEnd and
 * writes the resulting id-to-lock map as JSON with the injected ObjectMapper. Failures leave as
 * exceptions, so the exception mappers registered by the servlet container shape the error
 * responses.
 */
package com.dorvavia.cm.webservice.lock;

import com.google.inject.Inject;
import com.dorvavia.cm.client.impl.ServiceUtil;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.jsp.UserFactory;
import com.sun.jersey.api.ParamException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;

@Path("/")
public class LockWebService {
    @Inject
    private LockServiceFrontEnd _lockService;

    @Inject
    private ObjectMapper _objectMapper;

    /**
     * Describes HashMap<ContentId, WebServiceLockInfo> to Jackson, because generic parameters are
     * erased at runtime and toJson must name them explicitly.
     */
    @SuppressWarnings({ "deprecation", "unchecked" })
    JavaType _lockMapType = TypeFactory.defaultInstance().constructMapType(HashMap.class, ContentId.class,
            WebServiceLockInfo.class);

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLockInfos(@QueryParam("cid") List<StdContentId> idsNoBracket,
            @QueryParam("cid[]") List<StdContentId> idsBracket, @Context HttpServletRequest request,
            @Context HttpServletResponse response) throws Exception {
        List<StdContentId> ids = getIdsFromRequest(idsNoBracket, idsBracket);

        // Every lock is reported, the caller's and others' alike.
        HashMap<ContentId, WebServiceLockInfo> locks = _lockService.getLocks(ids, getSubject(request, response), LockInfoFilter.ALL_FILTER);

        return Response.ok().entity(toJson(locks)).build();
    }

    /**
     * @param timeout
     *            Time to lock for in milliseconds.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response lock(@QueryParam("cid") List<StdContentId> idsNoBracket,
            @QueryParam("cid[]") List<StdContentId> idsBracket, @QueryParam("timeout") long timeout,
            @Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception {
        // A missing timeout query parameter binds as 0, the default of a primitive long. The value
        // is passed on unchanged as the lock expiry in milliseconds.
        List<StdContentId> ids = getIdsFromRequest(idsNoBracket, idsBracket);

        HashMap<ContentId, WebServiceLockInfo> result = _lockService.lock(ids, timeout, getSubject(request,
                response));

        return Response.ok().entity(toJson(result)).build();
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response unlock(@QueryParam("cid") List<StdContentId> idsNoBracket,
            @QueryParam("cid[]") List<StdContentId> idsBracket, @Context HttpServletRequest request,
            @Context HttpServletResponse response) throws Exception {
        List<StdContentId> ids = getIdsFromRequest(idsNoBracket, idsBracket);

        _lockService.unlock(ids, getSubject(request, response));

        // Success answers 204 with no body.
        return Response.noContent().build();
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response steal(@QueryParam("cid") List<StdContentId> idsNoBracket,
            @QueryParam("cid[]") List<StdContentId> idsBracket, @QueryParam("timeout") long timeout,
            @Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception {
        List<StdContentId> ids = getIdsFromRequest(idsNoBracket, idsBracket);

        HashMap<ContentId, WebServiceLockInfo> result = _lockService.stealLocks(ids, timeout, getSubject(request,
                response));

        // Same as ok().entity(...): a 200 response carrying the JSON map of all current locks on
        // the ids.
        return Response.ok(toJson(result)).build();
    }

    /**
     * Bracketed ids come first, then plain ones, and duplicates are kept. For example,
     * cid=A&cid[]=B gives [B, A].
     */
    private List<StdContentId> getIdsFromRequest(List<StdContentId> idsNoBracket, List<StdContentId> idsBracket) {
        List<StdContentId> ids = new ArrayList<StdContentId>();

        ids.addAll(idsBracket);
        ids.addAll(idsNoBracket);

        // Both lists come back empty when neither parameter was sent.
        if (ids.isEmpty()) {
            throwQueryParamException("No content id parameter sent with the request.");
        }

        // A null element is rejected here, before any permission check or lock service call.
        if (ids.contains(null)) {
            throwQueryParamException("The content id parameter may not be empty.");
        }

        return ids;
    }

    /**
     * Never returns normally. The error is raised as Jersey's query parameter exception with an
     * empty parameter name and default value, so the query parameter mapper handles it.
     */
    private ParamException.QueryParamException throwQueryParamException(String message) {
        throw new ParamException.QueryParamException(new IllegalArgumentException(message), "", "");
    }

    private CMSubject getSubject(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            CMSSecurityException {

        // Index 1 of the returned array holds the Caller. A missing array or caller means no
        // logged-in user and gives a security exception with code 40100.
        final Object[] loggedInUserAndCaller = UserFactory.getInstance().getLoggedInUserAndCaller(request, response,
                null);
        
        if (loggedInUserAndCaller == null || loggedInUserAndCaller[1] == null) {
        	throw new CMSSecurityException(40100, "User is not logged in");
        }
        
        return ServiceUtil.convertCaller((Caller) loggedInUserAndCaller[1]);
    }

    private String toJson(HashMap<ContentId, WebServiceLockInfo> result) throws JsonGenerationException,
            JsonMappingException, IOException {
        @SuppressWarnings("deprecation")
        ObjectWriter writer = _objectMapper.writerWithType(_lockMapType);

        StringWriter sink = new StringWriter();

        // Writes into an in-memory string, which becomes the response entity.
        writer.writeValue(sink, result);

        String json = sink.toString();
        return json;
    }
}

/*
 * Servlet filter that makes sure a request carries an authenticated Caller and User as request
 * attributes before passing it on. When either attribute is missing it authenticates from the
 * X-Auth-Token header through AuthenticationUtil, or otherwise from whatever UserFactory finds on
 * the request, and stores both. A failure stops the chain and sends the error's HTTP status and
 * message.
 */
package com.dorvavia.data.service;

import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.user.server.jsp.UserFactory;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;

public class AuthFilter implements Filter {
    private UserFactory userFactory;

    public void doFilter(ServletRequest servletRequest,
            ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) servletRequest;
        HttpServletResponse res = (HttpServletResponse) servletResponse;
        try {
            // Both attributes already set means the request was authenticated earlier, so lookup
            // is skipped; if only one is set, both are recomputed.
            if (servletRequest.getAttribute(UserFactory.CALLER_ATTRIBUTE) == null
                    || servletRequest
                            .getAttribute(UserFactory.USER_ATTRIBUTE) == null) {

                if (req.getHeader("X-Auth-Token") != null) {

                    // Anonymous access is off, so a missing, malformed or not logged-in token
                    // fails with 401; XML is given as the error type because no negotiation
                    // happens in a filter.
                    Caller caller = AuthenticationUtil.getLoggedInCaller(getUserServer(),
                            req.getHeader("X-Auth-Token"), MediaType.APPLICATION_XML_TYPE, false);
                    servletRequest.setAttribute(UserFactory.CALLER_ATTRIBUTE, caller);
                    servletRequest.setAttribute(UserFactory.USER_ATTRIBUTE,
                            getUserFactory().getUserByUserId(caller.getUserId()));
                } else {
                    // The array is read as user at index 0 and caller at index 1; either one
                    // missing means not authenticated.
                    Object o[] = getUserFactory().getUserAndCallerIfPresent(req, res);
                    if (o[0] == null || o[1] == null) {
                        throw new ErrorResponseException(MediaType.APPLICATION_XML_TYPE, "Not authenticated",
                                40100, 401);
                    }

                    servletRequest.setAttribute(UserFactory.CALLER_ATTRIBUTE, (Caller) o[1]);
                    servletRequest.setAttribute(UserFactory.USER_ATTRIBUTE, (User) o[0]);
                }
            }

            chain.doFilter(servletRequest, servletResponse);
        } catch (ErrorResponseException e) {
            res.sendError(e.getHttpStatusCode(), e.getErrorResponse().message);
        }
    }

    /**
     * Fetched from UserFactory.getInstance on first use and reused for the filter's lifetime.
     */
    public UserFactory getUserFactory()
            throws ServletException {
        if (userFactory == null) {
            // lazy setup of user factory
            userFactory = UserFactory.getInstance();
        }

        return userFactory;
    }

    public UserServer getUserServer() throws ServletException {
         return getUserFactory().getUserServer();
    }

    public void destroy() {
    }

    public void init(FilterConfig filterConfig)
            throws ServletException {
    }
}

package com.dorvavia.user.server.servlet;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * User filter that checks that the caller is logged in. This makes sure that
 * all remote user objects are valid, if that is needed in the secured resource.
 */
@PublicApi
public class LoggedInFilter extends GenericAccessFilter {

    @Override
    public boolean checkAccess(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException {
        return this.getCaller(httpRequest, httpResponse).isLoggedIn(this.getUserServer());
    }

}

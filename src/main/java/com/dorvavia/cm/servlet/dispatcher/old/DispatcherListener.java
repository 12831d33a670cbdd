/*
 * Callback interface whose single notify method receives the current request and response, and
 * which reports failure by throwing ServletException.
 */
package com.dorvavia.cm.servlet.dispatcher.old;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * DispatcherListener interface.
 *
 */
@PublicApi
public interface DispatcherListener {
    public void notify(HttpServletRequest request, HttpServletResponse response)
    throws ServletException;
}

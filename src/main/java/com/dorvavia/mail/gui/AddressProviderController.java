package com.dorvavia.mail.gui;

import com.dorvavia.mail.AddressProvider;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * An Interface implemented to perform GUI interaction for an AddressProvider
 */
@PublicApi
public interface AddressProviderController {
    AddressProvider service(HttpServletRequest request, HttpServletResponse response) throws ServletException;
}

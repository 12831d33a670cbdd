/*
 * Turns the addressprovider_url request parameter into a flat-file address provider. It returns
 * null when the parameter is missing, empty or not a valid URL.
 */
package com.dorvavia.mail.gui.impl;

import com.dorvavia.mail.AddressProvider;
import com.dorvavia.mail.AddressProviderFactory;
import com.dorvavia.mail.FlatFileAddressProvider;
import com.dorvavia.mail.gui.AddressProviderController;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AddressProviderFileURLController implements AddressProviderController {
    protected static final String CLASS = AddressProviderFileURLController.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    public AddressProvider service(HttpServletRequest request,
                                   HttpServletResponse response) {
        FlatFileAddressProvider addrProv;

        String URLParameter = request.getParameter("addressprovider_url");

        // A missing or empty parameter skips straight to the final warning and returns null
        // without setting any error attribute.
        if (URLParameter != null && !"".equals(URLParameter)) {
            try {
                URL addressURL = new URL(URLParameter);
                addrProv = AddressProviderFactory.createFlatFileAddressProvider(addressURL);
                logger.logp(Level.FINE, CLASS, "service", "Done.");
                return addrProv;
            } catch (MalformedURLException MUE) {
                logger.logp(Level.WARNING, CLASS, "service", "", MUE);
                request.setAttribute("addressprovider_error", MUE);
            }
        }

        logger.logp(Level.WARNING, CLASS, "service", "No url parameter");
        return null;
    }
}

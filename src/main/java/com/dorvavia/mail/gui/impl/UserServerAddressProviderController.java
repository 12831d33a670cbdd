/*
 * Builds a user-server address provider from request parameters, choosing one of three factory
 * variants by the addressprovider_parametertype value. Five parameters naming the selecting
 * attribute group, attribute and value and the e-mail group and attribute must all be present and
 * non-empty. Otherwise it flags an error on the request and returns null.
 */
package com.dorvavia.mail.gui.impl;

import com.dorvavia.mail.AddressProvider;
import com.dorvavia.mail.AddressProviderFactory;
import com.dorvavia.mail.UserServerAddressProvider;
import com.dorvavia.mail.gui.AddressProviderController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserServerAddressProviderController implements AddressProviderController {

    public AddressProvider service(HttpServletRequest request, HttpServletResponse response) {

        UserServerAddressProvider provider = null;
        String attributeGroup = request.getParameter("addressprovider_attributegroup");
        String attributeName = request.getParameter("addressprovider_attribute");
        String attributeValue = request.getParameter("addressprovider_attributevalue");
        String emailGroup = request.getParameter("addressprovider_emailgroup");
        String emailAttribute = request.getParameter("addressprovider_emailattribute");
        if (attributeGroup != null && attributeGroup.length() > 0
                && attributeName != null && attributeName.length() > 0
                && attributeValue != null && attributeValue.length() > 0
                && emailAttribute != null && emailAttribute.length() > 0
                && emailGroup != null && emailGroup.length() > 0) {
            // A missing parameter makes parseInt receive null, which throws NumberFormatException
            // just as a non-numeric value does, so both cases end up as type 0.
            int parameterType = 0;
            try {
                parameterType = Integer.parseInt(request.getParameter("addressprovider_parametertype"));
            } catch (NumberFormatException e) {
                System.err.println("Parameter type is " + parameterType);
                parameterType = 0;
            }
            String paramAttribute = request.getParameter("addressprovider_paramattribute");
            String paramGroup = request.getParameter("addressprovider_paramgroup");
            // Type 2 also needs a non-empty paramgroup and paramattribute. For example, type 2
            // with an empty paramgroup is not 1 either, so it falls through to the plain
            // five-argument provider.
            if (parameterType == 2 && paramAttribute != null && paramGroup != null &&
                    paramAttribute.length() > 0 && paramGroup.length() > 0) {
                provider = AddressProviderFactory.createUserServerAddressProvider(attributeGroup, attributeName, attributeValue,
                        emailGroup, emailAttribute, paramGroup, paramAttribute);
            } else if (parameterType == 1) {
                provider = AddressProviderFactory.createUserServerAddressProvider(attributeGroup, attributeName, attributeValue,
                        emailGroup, emailAttribute, true);
            } else {
                // Reached for type 0, for any other number, and for type 2 when its extra
                // parameters are missing.
                provider = AddressProviderFactory.createUserServerAddressProvider(attributeGroup, attributeName, attributeValue,
                        emailGroup, emailAttribute);

            }
        } else {
            // The error attribute here is the string "true", not an exception, and provider stays
            // null.
            request.setAttribute("addressprovider_error", "true");
        }
        return provider;
    }
}

package com.dorvavia.mail;

/**
 * Specialized AddressProvider whose addresses are the users of a user-server group, with their
 * e-mail and parameter taken from user attributes.
 */
public interface UserServerAddressProvider extends AddressProvider
{
    String getAttributeName();

    String getAttributeGroup();

    String getAttributeValue();

    String getEmailGroup();

    String getEmailAttribute();

    String getParameterGroup();

    String getParameterAttribute();

    /**
     * Which parameter each recipient gets: none, the user id or an attribute.
     */
    int getParameterType();
}

/*
 * Holds the names read from one address provider's configuration and turns the controller class
 * name into a live controller object. The constructor copies four string settings once, and the
 * getters return them. Only getAddressProviderController does work, loading the class by name on
 * every call. Being Serializable lets arrays of it be returned through the Remote
 * AddressProviderConfigProvider.
 */
package com.dorvavia.mail.gui;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.Serializable;

/**
 * Config information and instantiation services for an AddressProvider and it's GUI
 */
@PublicApi
public class AddressProviderConfig implements Serializable {

    private String addressProviderName;
    private String addressProviderClassName;
    private String addressProviderViewName;
    private String addressProviderControllerClassName;

    public AddressProviderConfig(ConfigRead config) {
        addressProviderName = config.getString("addressProviderName");
        addressProviderClassName = config.getString("class");
        addressProviderViewName = config.getString("view");
        addressProviderControllerClassName = config.getString("controller");
    }

    public String getAddressProviderClassName() {
        return addressProviderClassName;
    }

    public String getAddressProviderControllerClassName() {
        return addressProviderControllerClassName;
    }

    /**
     * Each call uses Class.forName and builds a fresh instance, so the named class needs an
     * accessible no-argument constructor. It must also implement AddressProviderController, or the
     * cast throws ClassCastException.
     */
    public AddressProviderController getAddressProviderController() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Class controllerClass = Class.forName(addressProviderControllerClassName);
        return (AddressProviderController) controllerClass.newInstance();
    }

    public String getAddressProviderName() {
        return addressProviderName;
    }

    public String getAddressProviderViewName() {
        return addressProviderViewName;
    }

}

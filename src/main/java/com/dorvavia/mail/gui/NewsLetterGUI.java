/*
 * Builds the newsletter web application from its configured modules. It looks up the
 * NewsLetterServer module by name and collects every AddressProviderConfig among the modules by
 * type, then exposes both to the rest of the GUI.
 */
package com.dorvavia.mail.gui;

import com.dorvavia.mail.NewsLetterServer;
import com.dorvavia.pear.DorvaviaApplication;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.logging.Logger;

@PublicApi
public class NewsLetterGUI extends DorvaviaApplication {
    protected static final String CLASS = NewsLetterGUI.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    private NewsLetterServer newsLetterServer;
    private AddressProviderConfig[] addressProviderConfigs;

    public NewsLetterGUI(ConfigRead config, Object[] modules, String[] names) {
        super(config, modules, names);

        newsLetterServer = (NewsLetterServer) getModule("NewsLetterServer");
        ArrayList configs = new ArrayList();
        // Module order is kept: modules [server, cfgA, other, cfgB] give [cfgA, cfgB], and with no
        // configs the result is an empty array, not null.
        for (int m = 0; m < modules.length; m++) {
            if (modules[m] instanceof AddressProviderConfig) {
                configs.add(modules[m]);
            }
        }

        addressProviderConfigs = (AddressProviderConfig[]) configs.toArray(new AddressProviderConfig[0]);
    }

    public NewsLetterServer getNewsLetterServer() {
        return newsLetterServer;
    }

    /**
     * Returns the stored array itself, so a change made by one caller is seen by every later
     * caller.
     */
    public AddressProviderConfig[] getAddressProviderConfigs() {
        return addressProviderConfigs;
    }
}

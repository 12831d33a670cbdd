/*
 * Reads the SMTP host, user name and password for outgoing mail, each taken by name from a
 * single-valued setting of this policy, with CMException passed on to callers.
 */
package com.dorvavia.cm.app.formbuilder.submit.mail;

import com.dorvavia.cm.app.formbuilder.FormBasePolicy;
import com.dorvavia.cm.client.CMException;

import java.util.logging.Logger;

public class MailConfigPolicy extends FormBasePolicy {
    private static String CLASS = MailConfigPolicy.class.getName();

    static Logger logger = Logger.getLogger(CLASS);

    public String getMailServerPassword() throws CMException {
        return getSingleValue("userPassword");
    }

    public String getMailServerUser() throws CMException {
        return getSingleValue("userName");
    }

    public String getSmtpHost() throws CMException {
        return getSingleValue("smtpServer");
    }

}

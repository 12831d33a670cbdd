/*
 * Sends a submitted form as one plain-text e-mail over authenticated SMTP. Server settings come
 * from the mail configuration found through the policy, sender and recipient from its child
 * settings, and the subject from the form name. Each stored form data entry becomes one body line.
 * On failure it returns false and logs a warning, usually also adding the configured error to the
 * caller's list.
 */
package com.dorvavia.cm.app.formbuilder.submit.mail;

import com.dorvavia.cm.app.formbuilder.error.ErrorLinkPolicy;
import com.dorvavia.cm.app.formbuilder.input.validation.error.ErrorHolder;
import com.dorvavia.cm.app.formbuilder.submit.SubmitAction;
import com.dorvavia.cm.app.formbuilder.submit.formdata.FormData;
import com.dorvavia.cm.app.policy.SingleValuePolicy;
import com.dorvavia.cm.client.CMException;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailSubmitAction implements SubmitAction {
    private final MailSubmitActionPolicy policy;

    private static String CLASS = MailSubmitAction.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    public MailSubmitAction(MailSubmitActionPolicy policy) {
        this.policy = policy;
    }

    /**
     * Returns true only when sending completes; CMException from configuration lookups reaches the
     * outer catch, which logs but adds no error.
     */
    public boolean submit(List dataStorage, List errors) {
        try {
            MailConfigPolicy mailConfig = policy.getMailConfigPolicy();

            // Without a configuration there is no server to contact, so the error is recorded
            // before any session is built.
            if (mailConfig == null) {
                addMailCouldNotBeSentError(errors);

                logger
                        .logp(Level.WARNING, CLASS, "submit",
                                "Mail server configuration could not be found. Form not submitted.");

                return false;
            }

            // Set up the mail object
            Properties props = new Properties();
            props.put("mail.smtp.host", mailConfig.getSmtpHost());
            // Authentication is always requested, so the authenticator below supplies the
            // credentials.
            props.put("mail.smtp.auth", "true");

            String username = mailConfig.getMailServerUser();
            String password = mailConfig.getMailServerPassword();

            Authenticator auth = new SMTPAuthenticator(username, password);

            Session session = Session.getInstance(props, auth);
            session.setDebug(false);

            MimeMessage message = new MimeMessage(session);

            try {
                InternetAddress addressFrom;

                // Wrapping lookup and parse failures, CMException included, as MessagingException
                // routes them to the inner catch, which adds the mail error.
                try
                {
                    addressFrom = new InternetAddress(getMailFromAddress());
                }
                catch (Exception e)
                {
                    throw new MessagingException("Illegal e-mail from address.",
                                                 e);
                }

                message.setFrom(addressFrom);

                InternetAddress[] addressTo = new InternetAddress[1];

                try
                {
                    addressTo[0] = new InternetAddress(getToMailAddress());
                }
                catch (Exception e)
                {
                    throw new MessagingException("Illegal e-mail to address.",
                                                 e);
                }

                message.setRecipients(Message.RecipientType.TO, addressTo);

                message.setSubject(policy.getFormName());

                StringBuffer mailBuffer = new StringBuffer();

                // Each entry must be a FormData or the cast throws and the submit fails; two
                // entries give their two toString results, each followed by a newline.
                Iterator iter = dataStorage.iterator();

                while (iter.hasNext()) {

                    FormData formData = (FormData) iter.next();

                    mailBuffer.append(formData.toString());

                    mailBuffer.append('\n');
                }

                message.setContent(mailBuffer.toString(), "text/plain");

                // Connects, authenticates and delivers in one call; a rejection throws
                // MessagingException.
                Transport.send(message);

                return true;
            } catch (Exception e) {
                // If building the error itself throws CMException, the outer catch only logs a
                // warning.
                addMailCouldNotBeSentError(errors);

                logger.logp(Level.WARNING, CLASS, "submit",
                        "Mail could not be sent. Form not submitted.", e);

                return false;
            }
        } catch (CMException e) {
            logger.logp(Level.WARNING, CLASS, "submit",
                    "Mail could not be sent. Form not submitted.", e);

            return false;
        }
    }

    /**
     * The toMailAddress child must be a SingleValuePolicy or the cast throws.
     */
    private String getToMailAddress() throws CMException {
        SingleValuePolicy mailToAddressPolicy = (SingleValuePolicy) policy
                .getChildPolicy("toMailAddress");

        return mailToAddressPolicy.getValue();
    }

    private String getMailFromAddress() throws CMException {
        SingleValuePolicy mailFromAddressPolicy = (SingleValuePolicy) policy
                .getChildPolicy("fromMailAddress");

        return mailFromAddressPolicy.getValue();
    }

    /**
     * Gives JavaMail the fixed user name and password when the server asks for them.
     */
    private class SMTPAuthenticator extends Authenticator {
        private final String username;

        private final String password;

        public SMTPAuthenticator(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(username, password);
        }
    }

    /**
     * Appends the form error created by the policy's error link to the caller's list.
     */
    private void addMailCouldNotBeSentError(List errors) throws CMException {
        ErrorLinkPolicy errorLinkPolicy = policy.getMailCouldNotBeSentError();

        errors.add(new ErrorHolder(errorLinkPolicy.createFormError(), null));
    }
}

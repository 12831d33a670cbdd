package com.dorvavia.cm.app.formbuilder;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.formbuilder.error.ErrorLinkPolicy;
import com.dorvavia.cm.app.policy.MultiTypeDuplicatorPolicy;
import com.dorvavia.cm.app.policy.OutputTemplateSelectPolicy;
import com.dorvavia.cm.app.policy.SelectableSubFieldPolicy;
import com.dorvavia.cm.app.policy.SingleValuePolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.SiteServer;
import com.dorvavia.test.common.TestBase;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

/**
 * A form built with the form builder's policies, as the GUI builds it (a required text
 * input, the mail action), served by the site's legacy dispatcher through FormController: an empty
 * required field is refused with the rule's message, a filled one is mailed over SMTP on this
 * machine's port 25, the port the mail action's session uses.
 */
public class FormWebTest extends TestBase
{
    private SiteServer _site;
    private JavaMain _smtp;
    private BufferedReader _mails;
    private String _form;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        _site = new SiteServer(getTempDir());
        _form = "/legacy/" + _site.start(new String[] { "/com/dorvavia/cm/app/system-content.xml",
            "/com/dorvavia/siteengine/content.xml", "/com/dorvavia/cm/app/formbuilder/content.xml" }, new String[0],
            FormWebTest::createForm);
        // the SMTP server runs in a JVM of its own: the mail action and GreenMail both ask for javax.mail's
        // default session, with and without an authenticator, which one JVM refuses
        _smtp = new JavaMain(getTempDir(), FormWebTest.class.getName(), new String[0]).start();
        _mails = new BufferedReader(new InputStreamReader(_smtp.getProcess().getInputStream(), "UTF-8"));
        assertNotNull(nextLine("ready"));
    }

    /** The form as the form builder's widgets make it: fields, rules and messages, the action. */
    private static String createForm(PolicyCMServer cmServer) throws Exception
    {
        FormBuilderPolicy form = (FormBuilderPolicy) cmServer.createContent(cmServer.getMajorByName("Article"),
            cmServer.findContentIdByExternalId(new ExternalContentId("p.formbuilder.IT.Form")));
        form.setName("Contact us");
        ((SingleValuePolicy) form.getChildPolicy("submitButtonLabel")).setValue("Send");
        MultiTypeDuplicatorPolicy fields = (MultiTypeDuplicatorPolicy) form.getChildPolicy("form");
        fields.setSelectedTemplateChildPolicyName("textInput");
        fields.addChildren(0);
        Policy field = fields.getChildPolicy("[0]/textInput");
        ((SingleValuePolicy) field.getChildPolicy("label")).setValue("Your name");
        MultiTypeDuplicatorPolicy validation = (MultiTypeDuplicatorPolicy) field.getChildPolicy("validation");
        validation.setSelectedTemplateChildPolicyName("required");
        validation.addChildren(0);
        ErrorLinkPolicy required = (ErrorLinkPolicy) validation.getChildPolicy("[0]/required").getChildPolicy("error");
        required.setErrorNumber(1);
        required.setMessage("Please give your name");
        SelectableSubFieldPolicy action = (SelectableSubFieldPolicy) form.getChildPolicy("submitActionSelector");
        action.setSelectedSubFieldName("mail");
        Policy mail = action.getChildPolicy("mail");
        ((SingleValuePolicy) mail.getChildPolicy("toMailAddress")).setValue("editors@localhost");
        ((SingleValuePolicy) mail.getChildPolicy("fromMailAddress")).setValue("site@localhost");
        ErrorLinkPolicy notSent = (ErrorLinkPolicy) mail.getChildPolicy("error");
        notSent.setErrorNumber(2);
        notSent.setMessage("The form could not be sent");
        // the legacy dispatcher renders a content with the output template of its mode that it names: the form's
        // page template field (mode legacy) sets it, as its editor does on save (FormBuilderWebTest)
        ((OutputTemplateSelectPolicy) form.getChildPolicy("outputTemplate")).setReference(
            cmServer.findContentIdByExternalId(new ExternalContentId("p.formbuilder.OT.Form")));
        cmServer.commitContent(form);
        return form.getContentId().getContentId().getContentIdString();
    }

    @Override
    protected void tearDown() throws Exception
    {
        try {
            if (_smtp != null) {
                _smtp.getProcess().destroy();
            }
        } finally {
            _site.stop();
            super.tearDown();
        }
    }

    public void testAFormRefusesAnEmptyRequiredFieldAndMailsAFilledOne() throws Exception
    {
        String page = _site.get(_form);
        assertTrue(page, page.contains("<h1>Contact us</h1>") && page.contains("Your name *"));
        Matcher input = Pattern.compile("name=\"([^\"]+\\.inputText)\"").matcher(page);
        assertTrue(page, input.find());
        String field = URLEncoder.encode(input.group(1), "UTF-8");

        page = _site.post(_form, field + "=");
        assertTrue(page, page.contains("<span class=\"error\">Please give your name</span>"));

        page = _site.post(_form, field + "=Ada+Lovelace");
        assertTrue(page, page.contains("Thank you") && !page.contains("class=\"error\""));
        // only the filled form was mailed
        String mail = nextLine("editors@localhost|");
        assertTrue(mail, mail.startsWith("editors@localhost|Contact us|") && mail.contains("Ada Lovelace"));
    }

    /** The SMTP server's next output line that starts with the prefix (its log lines are skipped). */
    private String nextLine(String prefix) throws Exception
    {
        for (String line; (line = _mails.readLine()) != null;) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }

    /** The test's SMTP server on port 25, where the mail action sends: prints recipient|subject|body a mail. */
    public static void main(String[] args) throws Exception
    {
        // the mail action's session logs in with the mail config's user, which this server doesn't check
        GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        smtp.start();
        System.out.println("ready");
        for (int n = 1; smtp.waitForIncomingEmail(600000, n); n++) {
            MimeMessage mail = smtp.getReceivedMessages()[n - 1];
            System.out.println(mail.getAllRecipients()[0] + "|" + mail.getSubject() + "|"
                + GreenMailUtil.getBody(mail).replace('\r', ' ').replace('\n', ' '));
        }
    }
}

package com.dorvavia.zzscratch;
import com.dorvavia.test.common.*;
public class ScratchTest extends TestBase {
    public void testMain() throws Exception {
        HubServer hub = new HubServer(getTempDir()); hub.start();
        try {
            JavaMain m = new JavaMain(getTempDir(), "com.dorvavia.cli.DorvaviaCommandLineInterfaceClient", new String[]{"-Dp.unsafe"}, "db-install", "-c", hub.getConnectionPropertiesUrl().toString(), "-o");
            System.out.println("CLI:" + m.run(""));
            com.dorvavia.application.StandardApplication application = new com.dorvavia.application.StandardApplication("x");
            com.dorvavia.application.ConnectionProperties cp = new com.dorvavia.application.ConnectionProperties(hub.getConnectionPropertiesUrl());
            com.dorvavia.cm.client.CmClient client = (com.dorvavia.cm.client.CmClient) com.dorvavia.cm.client.HttpCmClientHelper.createAndAddToApplication(application, cp);
            application.readConnectionProperties(cp); application.init();
            com.dorvavia.cm.policy.PolicyCMServer s = client.getPolicyCMServer();
            s.setCurrentCaller(client.getUserServer().loginAndMerge("sysadmin", "sysadmin", null));
            new com.dorvavia.cm.xml.io.DispatchingDocumentImporter(s).importXML("<batch xmlns=\"http://www.dorvavia.com/dorvavia/cm/xmlio\"><content><metadata><contentid><major>1</major><externalid>a</externalid></contentid></metadata><component group=\"g\" name=\"n\">v</component></content></batch>");
            System.out.println("RESULT " + s.getContent(new com.dorvavia.cm.ExternalContentId("a")).getComponent("g", "n"));
            System.out.println("LOGINNAME " + client.getUserServer().getUserByLoginName("sysadmin").getLoginName());
        } finally { hub.stop(); }
    }
}

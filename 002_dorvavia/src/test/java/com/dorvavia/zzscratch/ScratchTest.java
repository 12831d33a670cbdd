package com.dorvavia.zzscratch;
import com.dorvavia.test.common.*;
public class ScratchTest extends TestBase {
    public void testMain() throws Exception {
        HubServer hub = new HubServer(getTempDir()); hub.start();
        try {
            JavaMain m = new JavaMain(getTempDir(), "com.dorvavia.pptool.PpTool", new String[0], "-u", "sysadmin", "-p", "sysadmin", "--connectionProperties", hub.getConnectionPropertiesUrl().toString(), "-v", "delete", "1.99999");
            long t = System.currentTimeMillis();
            m.start();
            boolean done = m.getProcess().waitFor(30, java.util.concurrent.TimeUnit.SECONDS);
            System.out.println("DONE=" + done + " after " + (System.currentTimeMillis() - t));
            if (!done) m.getProcess().destroy();
            byte[] b = new byte[100000]; int n = m.getProcess().getInputStream().read(b); System.out.println(new String(b, 0, Math.max(n,0)));
        } finally { hub.stop(); }
    }
}

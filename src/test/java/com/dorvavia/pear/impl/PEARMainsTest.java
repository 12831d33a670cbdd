/*
 * Runs each main in a child JVM through JavaMain and asserts on its printed text.
 * ApplicationDescriptor reads an application.xml written to the temp dir and echoes its display
 * name, description and module elements. ApplicationClientDescriptor reads the shipped client
 * descriptor, and prints its usage when given no argument. OSInfo prints sar values as name=value
 * lines, and UserServerFactory reports that no application exists in its JVM.
 */
package com.dorvavia.pear.impl;

import com.dorvavia.pear.management.impl.OSInfo;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.TestBase;
import com.dorvavia.user.server.UserServerFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The mains that print: ApplicationDescriptor, ApplicationClientDescriptor (on the shipped
 * META-INF/application-client.xml), OSInfo (over the machine's sar) and UserServerFactory.
 */
public class PEARMainsTest extends TestBase
{
    public void testDescriptorAndOSInfoMainsPrint() throws Exception
    {
        // The file has one ejb module and one web module with a context root and an alt-dd, so
        // both module kinds get echoed.
        File applicationXml = write("application.xml", "<application><display-name>dorvavia</display-name>"
            + "<description>The PEAR</description><module><ejb>cm.jar</ejb></module><module><web><web-uri>gui.war</web-uri>"
            + "<context-root>/dorvavia</context-root></web><alt-dd>gui.xml</alt-dd></module></application>");
        String out = run(ApplicationDescriptor.class, applicationXml.getPath());
        // Each module's XML is reprinted with a blank line after each module.
        assertTrue(out, out.contains("application display-name: dorvavia\napplication description: The PEAR\n"
            + "<module>\n<ejb>cm.jar</ejb>\n</module>\n\n<module>\n<web><web-uri>gui.war</web-uri>\n"
            + "<context-root>/dorvavia</context-root>\n</web>\n<alt-dd>gui.xml</alt-dd>\n</module>\n"));

        File clientXml = new File(getClass().getClassLoader().getResource("META-INF/application-client.xml").toURI());
        out = run(ApplicationClientDescriptor.class, clientXml.getPath());
        // Env entries are listed tab-indented as name = value (type).
        assertTrue(out, out.contains("application-client display-name: pear\n\nenvEntry:\n"
            + "\tdorvavia.config = pear/pear.properties (java.lang.String)\n"));
        // Without an argument the main prints its usage text.
        assertTrue(run(ApplicationClientDescriptor.class).contains("give application-client.xml as argument"));

        // OSInfo runs Debian's sysstat sar, whose bare form needs today's activity data (.ci/run, start.sh)
        out = run(OSInfo.class);
        // Only field names and the CPU row label are checked, because the values vary by machine
        // and moment.
        assertTrue(out, out.contains("CPU=all\n"));
        assertTrue(out, out.contains("%user="));
        assertTrue(out, out.contains("kbmemfree="));

        // the user server is the running application's (see PEARWebApplicationTest); there is none here
        assertTrue(run(UserServerFactory.class).contains("No Application instance created yet"));
    }

    /**
     * Only the class's name reaches the child JVM. The empty string given to run is passed the
     * same way for every main.
     */
    private String run(Class mainClass, String... args) throws Exception
    {
        return new JavaMain(getTempDir(), mainClass.getName(), new String[0], args).run("");
    }

    private File write(String name, String text) throws Exception
    {
        File file = new File(getTempDir(), name);
        // Parent directories are created, so nested names work too; the text is written as UTF-8.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }
}

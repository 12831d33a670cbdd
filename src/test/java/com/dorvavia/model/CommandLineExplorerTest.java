/*
 * Drives the interactive model shell with a scripted stdin and captures stdout, then checks both
 * the side effect on the bean and the printed answers. The standard streams are swapped only for
 * the call and restored in finally.
 */
package com.dorvavia.model;

import com.dorvavia.model.ModelDomainBaseTest.Address;
import com.dorvavia.model.ModelDomainBaseTest.Person;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

/**
 * The interactive model shell answers typed commands on a model.
 */
public class CommandLineExplorerTest extends TestCase
{
    public void testTypedCommands() throws Exception
    {
        Person p = new Person();
        p.setName("Ann");
        p.setAddress(new Address());
        Model m = new PojoAsModel(new ModelDomainBase("test", true), p);

        // Traced: set writes the city, cd enters address, cat prints it, let and echo show a
        // variable under the "address>" prompt, cd .. goes back, cd nowhere and foo give the two
        // errors, exit ends the loop.
        String commands = "set address.city Oslo\ncd address\ncat city\nlet x big town\necho $x\ncd ..\ncd nowhere\nfoo\nexit\n";
        // The real streams are kept so they can be put back even if the shell throws.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(commands.getBytes("UTF-8")));
            // Autoflush is on so everything printed reaches the byte buffer before it is decoded.
            System.setOut(new PrintStream(bytes, true, "UTF-8"));
            CommandLineExplorer.cmdLine(m);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String answer = bytes.toString("UTF-8");
        assertEquals("Oslo", p.getAddress().getCity());
        assertTrue(answer, answer.contains("Current path is 'address' [model.type=" + Address.class.getName() + "]"));
        assertTrue(answer, answer.contains("Oslo [class=java.lang.String]"));
        assertTrue(answer, answer.contains("address>big town"));
        assertTrue(answer, answer.contains("cd nowhere: No such model"));
        assertTrue(answer, answer.contains("Syntax error"));
    }
}

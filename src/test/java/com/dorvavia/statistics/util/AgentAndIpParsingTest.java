/*
 * Checks three things. AgentParser.parse splits a user-agent string into four slots: browser,
 * version, platform and platform version. AgentParser, set as a message's computer, fills those
 * values into the message's cache. IpToName turns an address into a host name, both directly and
 * as a computed field.
 */
package com.dorvavia.statistics.util;

import com.dorvavia.statistics.message.logging.LogMsgBase;
import com.dorvavia.statistics.server.impl.PropertiesAnalyzerConfiguration;

import java.util.Properties;

import junit.framework.TestCase;

/**
 * The agent and ip fields of a page view as their computers read them.
 */
public class AgentAndIpParsingTest extends TestCase
{
    public void testAgentsSplitIntoBrowserAndPlatform()
    {
        assertParsed("Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)", "MSIE", "6.0", "Windows NT", "5.1");
        // This agent yields no platform version, so slot 3 stays null.
        assertParsed("Mozilla/5.0 (X11; Linux x86_64; rv:115.0) Gecko/20100101 Firefox/115.0",
            "Firefox", "115.0", "Linux", null);
        // No browser version is expected here, and the model string ends up as the platform
        // version.
        assertParsed("SonyEricssonK750i/R1L Browser/SEMC-Browser/4.2", "SonyEricsson", null, "SonyEricsson", "K750i/R1L");
    }

    /** One computed field fills all four into the message's cache. */
    public void testAgentComputerFillsTheMessage() throws Exception
    {
        Properties properties = new Properties();
        properties.setProperty("computerName", "agent");
        properties.setProperty("types", "URL_REQUEST");
        AgentParser parser = new AgentParser(new PropertiesAnalyzerConfiguration(properties));
        LogMsgBase msg = new LogMsgBase(0, "URL_REQUEST");
        msg.setFieldInternal("agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)");
        msg.setComputer("agent", parser);

        // Asking for "agent.browser" runs the parser once. Platform and platformversion are then
        // read straight from the cache, so that one call must have stored them.
        assertEquals("MSIE", msg.getField("agent.browser"));
        assertEquals("Windows NT", msg.getFieldCache("platform"));
        assertEquals("5.1", msg.getFieldCache("platformversion"));
    }

    public void testIpToHostName() throws Exception
    {
        assertEquals("localhost", IpToName.toHost("127.0.0.1"));
        // A name that does not resolve is expected to give null.
        assertNull("not an address", IpToName.toHost("no.such.host.invalid"));

        LogMsgBase msg = new LogMsgBase(0, "URL_REQUEST");
        msg.setFieldInternal("ip", "127.0.0.1");
        assertEquals("localhost", new IpToName().compute("hostname", msg));
        // compute also leaves its result in the cache under the field name it was given.
        assertEquals("localhost", msg.getFieldCache("hostname"));
    }

    private static void assertParsed(String agent, String browser, String version, String platform,
                                     String platformVersion)
    {
        // The parser fills this four-slot array in place. Each assert's message is the agent
        // string, so a failure shows which input broke.
        String[] res = new String[4];
        AgentParser.parse(agent, res);
        assertEquals(agent, browser, res[0]);
        assertEquals(agent, version, res[1]);
        assertEquals(agent, platform, res[2]);
        assertEquals(agent, platformVersion, res[3]);
    }
}

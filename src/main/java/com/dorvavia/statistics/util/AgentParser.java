/*
 * Derives browser name, browser version, platform and platform version from a user-agent string
 * held in a configurable field, "agent" by default. compute runs parse on that field and writes
 * each non-null result into the message's field cache under the matching computables name, then
 * returns the one requested. parse is a chain of string heuristics: an MSIE branch or a generic
 * branch, then overrides from a Name/Version token after ')', from "U; " or "I; " markers, from
 * "Win", from the last parenthesised item and from Mac markers. A final cleanup trims versions to
 * one digit after the dot and splits a trailing version off the platform.
 */
package com.dorvavia.statistics.util;

import com.dorvavia.statistics.GenericConfiguration;
import com.dorvavia.statistics.message.LogMsgComputerGeneric;
import com.dorvavia.statistics.message.logging.LogMsg;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * A class parsing the "agent" field, which should be pretty common among 
 * log messages: browser name and version and os platform name and version.
 */
public class AgentParser extends LogMsgComputerGeneric {
    /**
     * configure always resets this to "agent" after super.configure. A setProperty("agent", ...)
     * made before configure is therefore overwritten.
     */
    String agentField;
    
    public AgentParser() {
    }
    
    public AgentParser(GenericConfiguration config) {
    	super(config);
    }
        
    public void configure(GenericConfiguration config) {
        super.configure(config);
        agentField = "agent";
    }
    
    /**
     * The order matches the res indexes used by parse: 0 browser, 1 browser version, 2 platform, 3
     * platform version.
     */
    final public static String[] computables = new String[] {
        "browser",
        "browserversion",        
        "platform",
        "platformversion"
    };
    
    public void setProperty (String name, String value) {
    	super.setProperty(name, value);
        if (name != null) {
            if (name.equals("agent")) {
                agentField = value;
            }
        }        
    }

    public Object compute(String fieldName, LogMsg logMsg) throws NoSuchFieldException {
    	String agent = logMsg.getFieldAsString(agentField);
    	// A fresh array per call keeps res[0] and res[3] null on entry, which parse relies on
    	// because it clears only res[1] and res[2].
    	String res[] = new String[4];
        String value = null;
        
        parse(agent, res);

        // All four found values are cached, so one parse sets every computable field and not only
        // the one requested.
        for (int i = 0; i < computables.length; i++) {
            if (res[i] != null) {
                if (computables[i].equals(fieldName)) {
                    value = res[i];
                }
                logMsg.setFieldCache(computables[i], res[i]);
            }
        }
        return value;
    }

    /**
     * res needs at least four slots. The result is written into res, and the returned int is
     * always 0. A null agent throws NullPointerException at the first indexOf.
     */
    public static int parse(String agent, String[] res) {
        boolean compatible = false;

        res[1] = null;    /* version */
        res[2] = null;    /* platform */

        // 13 is the length of "(compatible; ". The test is index > 0, so a prefix at position 0 is
        // not stripped.
        int index = agent.indexOf ("(compatible; ");
        if (index > 0) {
            agent = agent.substring(index + 13);
            compatible = true;
        }

        int cursor=agent.indexOf("MSIE");
        if (cursor >= 0) {    
            int bound=agent.indexOf(";",cursor+4);
            if (bound > 0) 
            { 
            	// For "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)", the stripped text is
            	// "MSIE 6.0; Windows NT 5.1)" and the name becomes "MSIE 6.0".
            	res[0] = agent.substring (cursor, bound);
            } else
            {
            	res[0] = "MSIE"; /* looks like Windows dialer is missing */
            }
            
            if (bound > 0)
            {
                // try to find the Win platform

                int win = agent.indexOf ("Win", bound);
                if (win > 0)
                {
                    // The platform is the item that contains "Win", read from just after the ';'
                    // before it. In the example above this gives " Windows NT 5.1".
                    int semi=agent.lastIndexOf(";",win-1);
                    if (semi > 0) 
                    {
                        res[2] = getUntil(agent, semi+1, ";)/(");
                    }

                }
                if (res[2] == null) {
                    // AOL agent string
                    // this string looks like: 
                    // Mozilla/4.7 [en]C-AOLB0 (Win98; I)

                    win = agent.indexOf("AOL", bound + 1);

                    int saved = bound;

                    if (win > 0) {
                        bound = agent.indexOf (";", win + 1);
                    }

                    if (bound < 0) {
                        bound = saved;
                    }

                    if (bound > 0) {
                        int close = agent.indexOf (";", bound + 1);

                        if (close < 0) {
                            close = agent.indexOf (")", bound + 1);
                        }

                        if (close > 0) {
                            res[2] = agent.substring (bound + 1, close);
                        }
                    }
                }

            }
            res[3] = "";    /* platform version */
        } else {
            if (compatible) {
                if (agent.indexOf ("WinHttp") > 0) {
                    res[0] = "WinHttp";
                    res[2] = "Win32";
                }
            }
            if (res[0] == null) 
            {
                // The generic name is the text before the first ';' or '(', else the first word,
                // else the whole string.
                int bound = agent.indexOf(";");
                if (bound < 0)
                {
                    bound = agent.indexOf("(");
                }
                if (bound > 0) {
                    res[0] = agent.substring(0, bound).trim();
                } else {
                    bound = agent.indexOf (" ");
                    if (bound > 0) 
                    {
                        res[0] = agent.substring (0,bound);
                    } else {
                        res[0] = agent;
                    }
                }
            }
            index = agent.indexOf ("SonyEricsson");
            if (index >= 0) {
                res[2] = "SonyEricsson";
                // res[0] is always set by this point. The text after the vendor prefix is kept as
                // the platform version.
                if (res[0].length () > "SonyEricsson".length ()) {
                    res[3] = res[0].substring ("SonyEricsson".length ());
                }
                res[0] = "SonyEricsson";
            } else
            {
                index = agent.indexOf ("Ericsson");
                if (index >= 0) {
                    res[2] = "SonyEricsson";
                    if (res[0].length () > "Ericsson".length ())
                    {
                        res[3] = res[0].substring ("Ericsson".length ());
                    }
                    res[0] = "SonyEricsson";
                }
            }

            index = agent.indexOf ("Linux");
            if (index >= 0) {
                res[2] = "Linux";
                res[3] = null;    /* platform version */
            }
        }
        // res[0] is non-null here on both branches.
        if (res[0].indexOf ("Microsoft/Infront") >= 0) 
        {
            res[1] = null;
            res[2] = "Windows";
        } else {
            // Splits the name at the first '/', else the last '-', else the last space. In the
            // MSIE example, "MSIE 6.0" becomes "MSIE" and "6.0".
            index = res[0].indexOf ("/");

            if (index < 0)
            {
                index = res[0].lastIndexOf ("-");
            }

            if (index < 0) {
                index = res[0].lastIndexOf (" ");
            }
            if (index > 0) {
                res[1] = res[0].substring(index+1);
                res[0] = res[0].substring(0,index);
            }
        }

        // A Name/Version token after the first ')' overrides the name. With ") Gecko/20100101
        // Firefox/115.0", the last '/' gives "Firefox" and "115.0".
        index = agent.indexOf (")");

        if (index>0) {
            String afterPar = agent.substring(index);
            index = afterPar.lastIndexOf("/");
            if (index>0) { // "Browser/U.V"
                String before = afterPar.substring(0, index);

                cursor = before.lastIndexOf (" ");
                if (cursor < 0 || cursor + 1 > index)
                {
                    cursor = -1;    /* safety */
                }

                res[0] = afterPar.substring(cursor+1, index);

                int bound = afterPar.indexOf (" ", index + 1);
                if (bound > 0) {
                    res[1] = afterPar.substring (index + 1, bound).trim ();
                } else {
                    res[1] = afterPar.substring(index+1).trim ();
                }
                // discard longer strings that don't look like a version
                if (res[1].indexOf (".") < 0 && res[1].length () > 4) {
                    res[1] = null;
                }
            }
        }
        if (!compatible && res[2] == null) {
            // Only for agents without the compatible prefix: the platform is taken from the "U; "
            // or "I; " marker, else any "Win" gives "Windows".
            index = agent.lastIndexOf ("U; ");
            if (index < 0)
            {
                index = agent.lastIndexOf("I; ");
            }
            if (index > 0) {
                res[2] = getUntil (agent, index + 3, ";)/");
            }

            index = agent.lastIndexOf ("Win");

            if (index > 0 && res[2] == null) {
                res[2] = "Windows";
                int bound = agent.indexOf ("Win", index + 3);
                if (bound > 0) {
                    res[2] = getUntil (agent, bound, ";)/");
                }
            }
        }

        index = agent.lastIndexOf (")");
        if (res[2] == null && index > 0) {
            int bound = agent.lastIndexOf (";", index);
            // If the last ';' is within two characters of the closing ')', the item before it is
            // used instead.
            if (bound + 3 > index) {
                bound = agent.lastIndexOf (";", bound - 1);
                index = bound;
                bound = agent.lastIndexOf (";", bound - 1);
            }
            if (bound > 0)
            {
                res[2] = agent.substring (bound + 1, index);
            }
        }

        // The Mac checks override any platform found earlier. "Mac OS X" is tested first because
        // it contains "Mac OS".
        index = agent.indexOf ("Mac OS X");
        if (index >= 0) {
            res[2] = "Mac OS X";
            res[3] = "";
        } else {
            index = agent.indexOf ("Mac OS");
            if (index >= 0) {
                res[2] = getUntil (agent, index, ";)/");
                res[3] = "";
            } else
            {
                index = agent.indexOf ("Mac");
                if (index >= 0) {
                    res[2] = "Mac";
                    res[3] = "";
                }
            }
            if (res[3] == null) res[3] = ""; /* platform - really unknown */
        }



        // remove non relevant stuff
        if (res[2] != null 
                && 
                ( 
                    res[2].endsWith("subscriber") || 
                    res[2].endsWith("subscribers") ||
                    res[2].indexOf("Crawl your") >= 0
                )
           ){
            res[2] = null;
        }

        // Platform strings of one or two characters are discarded.
        if (res[2] != null && res[2].length() <= 2)
        {
            res[2] = null;
        }
        // reduce versions to major.minor
        if (res[1] != null) {
            // "6.0" stays "6.0", but "537.36" becomes "537.3", because one digit after the dot is
            // kept.
            res[1] = getMajorMinorVersion (res[1]);
        }
        res[0] = res[0].trim();
        if (res[2] != null) {
            res[2] = res[2].trim();
            res[2] = getMajorMinorVersion (res[2]);
        }

        if (res[2] != null) {
            // The last word that holds the last dot becomes the platform version, so "Windows NT
            // 5.1" splits into "Windows NT" and "5.1".
            index = res[2].lastIndexOf (".");
            if (index > 0)
            {
                index = res[2].lastIndexOf (" ",index - 1);
            }

            if (index > 0) {
                res[3] = res[2].substring (index).trim();
                res[2] = res[2].substring(0,index).trim();
            }
        }
        // An empty platform version is reported as null.
        if (res[3] != null && res[3].length() == 0) 
        {
            res[3] = null;
        }

        return 0;
    }

    /**
     * Copies from index i up to, but not including, the first character found in stop. An i at or
     * past the end returns "".
     */
    public static String getUntil(String s, int i, String stop) {
        StringBuffer buf = new StringBuffer();
        for (; i < s.length(); i++) {
            char c = s.charAt(i);

            if (stop.indexOf(c) >= 0) 
            {
                break;
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Returns the text before the first dot, for example "2.5.1" gives "2". The string is
     * unchanged when it has no dot or starts with one.
     */
    public static String getMajorVersion(String s) {
        int index = s.indexOf (".");
        if (index <= 0) 
        {
            return s;
        } else {
            return s.substring(0,index);
        }
    }

    /**
     * Keeps one character after the first dot when digits sit on both sides of it, for example
     * "1.2.3" gives "1.2". Strings like "v.x", or a trailing dot, come back unchanged.
     */
    public static String getMajorMinorVersion(String s) {
        int index = s.indexOf(".");
        if (index>0 && index + 1 < s.length()) {
            if (!Character.isDigit(s.charAt(index+1))) {
                // not a version like string .x.x
                return s;
            }
            if (index>=1 && !Character.isDigit(s.charAt(index-1))) {
                // not a version like string .x.x
                return s;
            }
            return s.substring(0, index+2);
        } else {
            return s;
        }
    }
    
    /**
     * Reads agent strings from stdin and prints the parsed result.
     */
    public static void main(String argv[]) {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            while( true ) {
                String res[] = new String[4];
                String line = br.readLine();

                if( null == line ) 
                {
                    return;
                }

                System.out.print( line + " --> ");
                System.out.flush();
                parse( line, res);
                for( int i = 0 ; i < res.length; i++ ) 
                {
                    System.out.print( res[i] + "   ");
                }
                System.out.println();
                System.out.flush();
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }    
}

package com.dorvavia.html.simpleparser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Encapsulates a HTML/SGML tag or comment.
 */
public class TagPart extends Part
{
    protected final static String CLASS = TagPart.class.getName(); 
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * The text that this instance was parsed out of.
     */
    String tagText;

    /**
     * The name of the tag.
     */
    String tagName;

    /**
     * Tag parameters. The parameter key is a lowercased version of
     * the actual parsed key. The parameter value is the parsed value
     * without surrounding ticks.
     */
    Hashtable params;

    /**
     * Tag parameter tick type. Either a tick char (' or ") or " " for
     * no tick. The key is the same as in the params Hashtable.
     */
    Hashtable tickType;

    /**
     * Tag modifiers. These are tokens that are not followed by a value.
     */
    Vector modifiers;

    /**
     * True if this tag parsed as being the basis for a comment.
     */
    boolean isComment = false;
    
    /**
     * True if this tag parsed as being the opening script tag
     */
    private boolean isScript = false;
    
    /**
     * The text following the opening tag if this is a script tag,
     * or the entire tag text if {@link #isComment} is true. null
     * otherwise.
     */
    String comment = null;


    /**
     * Create a new instance of this type with the provided text.
     *
     * @param tagText The entire tag source that will be parsed.
     */
    public TagPart (Parser p, String tagText) 
    {
        super(p);
        this.tagText  = tagText;

        params   = new Hashtable();
        tickType = new Hashtable();
        modifiers = new Vector();

        boolean doParse = true;

        // handle HTML comments
        if (tagText.startsWith("<!--")) {

            // "<!--" comments are kept verbatim. Attribute parsing is skipped, and getHTML returns
            // the original text.
            isComment = true;
            doParse = false;
            tagName = "!--";

        } else if (tagText.startsWith("<!")) {

           // Other "<!" declarations are still parsed, so tagName and params get filled. getHTML
           // still returns the original text because isComment is set.
           isComment = true;
        
        } else if (tagText.length() >= 7 && tagText.substring(0, 7).equalsIgnoreCase("<script")) {
             
            // What if a script tag is a reference to an external script?
            // Then the content, if any, should not be recognized.
            // An example: <script src="menu.js" type="text/javascript"></script>
            // TODO: recognize script src and content
            int startTagEndIndex = Parser.indexOfTagEnd(tagText, 0);
            // With no closing '>' the whole text is kept as an opaque comment named "script".
            if(startTagEndIndex < 0) {
                
                isComment = true;
                doParse = false;
                tagName = "script";
            } else {
                
                isScript = true;            
                // Everything after the start tag's '>' is kept as script content, and getHTML
                // writes it back after the tag. Only the local tagText is cut to the start tag;
                // the field keeps the full source.
                comment = tagText.substring(startTagEndIndex + 1);
                tagText = tagText.substring(0, startTagEndIndex + 1);
            }
        }

        // Script tags skip this, so comment keeps the script content set above.
        if (isComment) {
            comment = tagText;
        }

        if (doParse) {
            parseTag(tagText);
        }
    }


    /**
     * Return true if this tag was parsed as being the basis for a comment.
     */
    public boolean isComment()
    {
        return isComment;
    }

    public void setParam(String key, String value)
    {
        params.put(key, value);
    }

    /**
     * Retrieve the specified parameter with backslash escapes removed,
     * or null if undefined.
     */
    public String getParam(String key)
    {
        String rawValue = (String) params.get(key);

        if (rawValue != null) {
            int length = rawValue.length();
            StringBuffer cleanValue = new StringBuffer(length);

            // Each backslash is dropped and the next char is kept literally. Raw a\"b gives a"b
            // and raw a\\b gives a\b; a trailing lone backslash is dropped.
            boolean escapeMode = false;

            for (int i = 0; i < length; i++) {
                char c = rawValue.charAt(i);

                if (escapeMode) {
                    escapeMode = false;
                } else if (! escapeMode && c == '\\') {
                    escapeMode = true;

                    continue;
                }

                cleanValue.append(c);
            }

            return new String(cleanValue);
        }

        return rawValue;
    }

    public Enumeration getParamNames()
    {
        return params.keys();
    }

    /**
     * Retrieve the tag modifiers, tag and parameter precedence is NOT KEPT.
     */
    public Enumeration getModifiers()
    {
        return modifiers.elements();
    }

    public String getTagName()
    {
        return tagName;
    }

    public void setTagName(String newName)
    {
        tagName = newName;
    }


    public String getHTML()
    {
        if (isComment) {
            return comment;
        }

        StringBuffer buf = new StringBuffer();
        buf.append ('<');
        buf.append (tagName);

        // Parameters come out in Hashtable order, not source order. Values are written raw, with
        // their backslash escapes intact.
        Enumeration enumeration = params.keys();

        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            String value = (String) params.get(key);
            String tick = (String) tickType.get(key);
            
            // A missing tick (any key added by setParam) or " " means the value was unquoted, so
            // it is written back without quotes.
            if (tick != null && ! tick.equals (" ")) {
                buf.append (' ');
                buf.append (key);
                buf.append ('=');
                buf.append (tick);
                buf.append (value);
                buf.append (tick);
            }
            else {
                buf.append (' ');
                buf.append (key);
                buf.append ('=');
                buf.append (value);
            }
        }

        // Modifiers always follow all parameters, so their original position among the attributes
        // is lost.
        Enumeration e = modifiers.elements();
        while (e.hasMoreElements()) {
            String s = (String)e.nextElement();
            buf.append (' ');
            buf.append (s);
        }

        buf.append ('>');
        if(isScript) {
            buf.append(comment);
        }
        
        return buf.toString();
    }

    /**
     * Returns true if this tag ends with a "/" character between
     * value part and closing bracket.
     */
    public boolean hasEndingSlash()
    {
        int size = modifiers.size();
        if (size > 0) {
            // A "/" token exists only because parseName accepts '/' as the first char of a name.
            // For example, "<br/>" yields the tokens "%br" and "%/".
            String s = (String)modifiers.elementAt(size-1);
            return s.equals("/");
        }
        return false;
    }

    private void parseTag (String tagText)
    {
        // Holds the tokens from parse0. Names are "%" plus the lowercased name, and values are "#"
        // plus endChar plus the value: src="a.jpg" gives "%src" then "#\"a.jpg".
        Vector result = new Vector();

        // Remove < and leading whitespace if present
        int start;
        for (start = 0; Character.isWhitespace(tagText.charAt(start)); start++);
        if (tagText.charAt(start) == '<') {
            start++;
        }
        for (; Character.isWhitespace(tagText.charAt(start)); start++);

        // Remove > and trailing whitespace
        int end;
        for (end = tagText.length()-1; Character.isWhitespace(tagText.charAt(end)); end--);
        if (tagText.charAt(end) == '>') {
            end--;
        }
        for (; Character.isWhitespace(tagText.charAt(end)); end--);
        end++;

        tagText = tagText.substring (start, end);

        parse0(tagText, 0, result);

        for (int i = 0; i < result.size(); i++) {
            String name = (String)result.elementAt(i);
            // The first token becomes the tag name. A token without the '%' prefix is logged and
            // used unchanged.
            if (name.charAt(0) == '%') {
                name = name.substring(1);
            }
            else {
                logger.logp(Level.WARNING, CLASS,
                        	"parseTag",
                        	"Parse error while parsing \"" + tagText
                            + "\". Expected '%' as first "
                            + "character in token \"" + name + "\"");
            }

            if (i == 0)
            {
                tagName = name;
            }
            else
            {
                if (i+1 < result.size()) {
                    String value = (String)result.elementAt(i+1);
                    // A name followed by a value token becomes a parameter and consumes that
                    // token. Otherwise the name is a modifier.
                    if (value.charAt(0) == '#') {
                        // Strips the '#' and the end char. The end char (a quote or " ") goes into
                        // tickType so getHTML can re-quote the value.
                        String realValue = value.substring(2);

                        String endChar = value.substring (1, 2);

                        params.put (name, realValue);
                        tickType.put (name, endChar);
                        i++;
                    }
                    else {
                        modifiers.addElement(name);
                    }
                }
                else {
                    modifiers.addElement(name);
                }
            }
        }
    }

    /**
     * The parse methods call each other recursively, one chain per token, so stack depth grows
     * with the number of attributes.
     */
    protected static void parse0 (String s, int i, Vector result)
    {
        while (i < s.length()) {
            char c = s.charAt (i);
            if (! isWhitespace (c)) {
                parseName (s, i, result);
                return;
            }

            // Skip whitespace
            i++;
        }
    }

    protected static void parseName (String s, int i, Vector result)
    {
        StringBuffer name = new StringBuffer();

        char c;
        while (i < s.length()) {
            c = s.charAt (i);
            // '/' ends a name only when the name is non-empty, so a bare "/" becomes its own name
            // token.
            if (! isWhitespace (c)
            && c != '='
            && c != '>' && (c != '/' || name.length() == 0))
            {
                name.append (c);
                i++;
            } else {

                // Store parameter name
                addName (name.toString(), result);

                // Parse following char
                if (c == '=') {
                    parseSpaceAfterEquals (s, i+1, result);
                }
                else if (c == '>') {
                }
                else {
                    // After whitespace following a name, the next non-space char decides whether a
                    // value ('=') or a new name follows.
                    parseSpaceBeforeEquals (s, i, result);
                }

                return;
            }
        }

        if (name.length() > 0) {
            addName (name.toString(), result);
        }
    }

    protected static void parseSpaceBeforeEquals (String s, int i, Vector result)
    {
        while (i < s.length()) {
            char c = s.charAt (i);

            if (! isWhitespace (c)) {
                // No whitespace
                if (c == '=') {
                    parseSpaceAfterEquals (s, i + 1, result);
                }
                else {
                    parseName (s, i, result);
                }
                return;
            }

            i++;
        }
    }

    protected static void parseSpaceAfterEquals (String s, int i, Vector result)
    {
        while (i < s.length()) {
            char c = s.charAt (i);
            if (! isWhitespace (c)) {
                parseValue (s, i, result); return;
            }
            i++;
        }
    }

    protected static void parseValue (String s, int i, Vector result)
    {
        // "name=" at the end of the text adds no value, so that name ends up as a modifier.
        if (i >= s.length()) return;

        char c = s.charAt (i);
        if (c == '\'' || c == '"') {
            parseValue (s, i + 1, c, result);
        } else {
            // Unquoted values use ' ' as end char, meaning any whitespace or '>' ends them.
            parseValue (s, i, ' ', result);
        }
    }

    protected static void parseValue (String s, int i, char endChar, Vector result)
    {
        StringBuffer value = new StringBuffer();

        // Indicates whether we should pay attention to a backslash char
        boolean escapeMode = false;

        while (i < s.length()) {
            char c = s.charAt (i);

            // A backslash and the char after it are both kept, and the escaped char never ends the
            // value. getParam removes the backslash later.
            if (escapeMode || c == '\\') {
                // Alternate the escape mode on backslash char
                escapeMode = ! escapeMode;

                value.append (c);
            } else {

                boolean done = false;

                if (endChar == ' ') {
                    if (isWhitespace (c) || c == '>') {
                        done = true;
                    }
                }
                else if (c == endChar) {
                    done = true;
                }

                if (done) {
                    // Got end char
                    String.valueOf(endChar);
                    // An empty quoted value, as in x="", is still added here.
                    addValue (value.toString(), endChar, result);
                    parse0 (s, i + 1, result);
                    return;
                } else {
                    value.append (c);
                }
            }

            i++;
        }

        // An unterminated value such as height='140 is kept if non-empty. Its tickType is still
        // the opening quote, so getHTML closes it.
        if (value.length() > 0) addValue (value.toString(), endChar, result);
    }

    protected static void addName (String name, Vector result)
    {
        result.addElement ("%"+name.toLowerCase());
    }

    protected static void addValue (String value, char endChar, Vector result)
    {
        result.addElement ("#"+endChar+value);
    }

    protected static boolean isWhitespace (char c)
    {
        return Character.isWhitespace (c);
    }

    /**
     * Prints each sample round-tripped through getHTML, then the raw token list from parse0.
     */
    public static void main (String[] argv)
    {
        String[] arr = {
            "<img>",
            "<img src=picture.jpg width=30 height=140>",
            "<img src=\"picture.jpg\" width=30 height=\"140\">",
            "<img src=\"picture.jpg\" width=30 height='140'>",
            "<img src=\"picture.jpg\" width=30 height='140 000'>",
            "<img src=\"picture.jpg\" width=30 height='140'/>",
            "<img src=\"images\\\\picture.jpg\" width=30 height='140",
            "<A HREF=\"http://www.news.example/telegram/nyhetsbevakaren/0,1195,_SPT__,FF.html\" "
            + "onClick='msgWindow=window.open (\"http://www.news.example/telegram/nyhetsbevakaren/"
            + "0,1195,_SPT__,FF.html\",\"displayWindow\","
            + "\"toolbar=no,location=no,directories=no,status=no,"
            + "menubar=no,scrollbars=yes,resizable=yes,width=170,height=300\"); "
            + "return false'>",
            "<select first=\"- Utomlands -\" redirect=\"1\" name=\"country_id_dest\" onchange=\"var f = "
            + "this.form['country_id_dest']; if (f.selectedIndex > 0) document.location.href = "
            + "\'http://media.travel.example/cgi-bin/rg/summary.cgi?event=result&site=newspaper&nav=&"
            + "country_id_dest=\' + f.options[f.selectedIndex].value\">",
        };

        for (int i = 0; i < arr.length; i++) {
            TagPart tp = new TagPart (null, arr[i]);
            System.out.println ("\n" + arr[i]);
            System.out.println (tp.getHTML());
        }

        for (int i = 0; i < arr.length; i++)
        {
            System.out.println ("\n" + arr[i]);

            Vector res = new Vector();
            // substring(1) drops the leading '<'.
            parse0 (arr[i].substring(1), 0, res);

            for (int v = 0; v < res.size(); v++) {
                System.out.print (res.elementAt(v)+ " ");
            }
            System.out.println();
        }
    }
}

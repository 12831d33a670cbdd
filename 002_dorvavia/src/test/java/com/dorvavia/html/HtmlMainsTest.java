package com.dorvavia.html;

import com.dorvavia.html.linkrewriter.AbsoluteRewriter;
import com.dorvavia.html.linkrewriter.ArgumentRewriter;
import com.dorvavia.html.linkrewriter.impl.HashMatcher;
import com.dorvavia.html.simpleparser.Parser;
import com.dorvavia.html.simpleparser.TagPart;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.TestBase;

/**
 * SITE-17: the html utilities' main()s, each in a JVM of its own, print what their demos compute:
 * the entity table, the parse of an XML call, normalized tags, rewritten links and tag matches.
 * (HTMLFilter's main reads its page from a host of its own that this machine does not have.)
 */
public class HtmlMainsTest extends TestBase
{
    public void testTheMainsPrintTheirResults() throws Exception
    {
        String entities = run(CharConv.class);
        assertTrue(entities, entities.startsWith("<html><body><table>")
            && entities.contains("<tr><td>&euro;</td><td>&#128;</td><td>128</td></tr>"));

        String parse = run(Parser.class);
        assertTrue(parse, parse.startsWith("Start document\nstart: call\n") && parse.contains("end: value, chars: Avesta"));

        String tags = run(TagPart.class);
        assertTrue(tags, tags.contains("<img height=140 width=30 src=picture.jpg>"));

        String absolute = run(AbsoluteRewriter.class);
        assertTrue(absolute, absolute.contains("subdir/img.gif --> http://www.com/webdata/basedir/subdir/img.gif")
            && absolute.contains("/hardcoded/img.gif --> http://www.com/hardcoded/img.gif"));

        String argument = run(ArgumentRewriter.class);
        assertTrue(argument, argument.contains(
            "bg.html --> http://x.y.z/some.jsp/url,http%3A%2F%2Fwww.www.www%2Fwebdata%2Fbasedir%2Fbg.html"));

        assertEquals("abs rew nada null nada", run(HashMatcher.class).replaceAll("\\s+", " ").trim());
    }

    private String run(Class<?> main) throws Exception
    {
        return new JavaMain(getTempDir(), main.getName(), new String[0]).run("");
    }
}

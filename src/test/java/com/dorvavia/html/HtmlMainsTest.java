package com.dorvavia.html;

import com.dorvavia.html.linkrewriter.AbsoluteRewriter;
import com.dorvavia.html.linkrewriter.ArgumentRewriter;
import com.dorvavia.html.linkrewriter.impl.HashMatcher;
import com.dorvavia.html.simpleparser.Parser;
import com.dorvavia.html.simpleparser.TagPart;
import com.dorvavia.render.RenderCookie;
import com.dorvavia.servlet.HttpResponseCacheItem;
import com.dorvavia.servlet.HttpResponseWrapperCacheItemCollector;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.TestBase;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.mockito.Mockito;

/**
 * The html utilities' main()s, each in a JVM of its own, print what their demos compute:
 * the entity table, the parse of an XML call, normalized tags, rewritten links and tag matches.
 * (HTMLFilter's main reads its page from a host of its own that this machine does not have.) And the response
 * cache's collector writes the text of its cache blocks to the response.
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

    public void testTheCacheCollectorWritesItsTextToTheResponse() throws Exception
    {
        StringWriter out = new StringWriter();
        HttpServletResponse response = Mockito.mock(HttpServletResponse.class);
        Mockito.when(response.getWriter()).thenReturn(new PrintWriter(out));
        HttpResponseWrapperCacheItemCollector collector = new HttpResponseWrapperCacheItemCollector(response, "key");
        collector.getWriter().print("<p>cached</p>");
        collector.writeResponse();
        assertEquals("<p>cached</p>", collector.getCacheBlock().getResponseText());
        assertEquals("<p>cached</p>", out.toString());
    }

    public void testTheCacheCollectorDecodesStreamBytesWithTheResponseEncoding() throws Exception
    {
        StringWriter out = new StringWriter();
        HttpServletResponse response = Mockito.mock(HttpServletResponse.class);
        Mockito.when(response.getWriter()).thenReturn(new PrintWriter(out));
        Mockito.when(response.getCharacterEncoding()).thenReturn("UTF-8");
        HttpResponseWrapperCacheItemCollector collector = new HttpResponseWrapperCacheItemCollector(response, "key");
        collector.getWriter().print("<p>");
        collector.getOutputStream().write("caf\u00e9".getBytes("UTF-8"));
        collector.getWriter().print("</p>");
        collector.writeResponse();
        assertEquals("<p>caf\u00e9</p>", out.toString());
    }

    public void testTheCacheItemGivesBackTheCookiesSetOnTheCollector() throws Exception
    {
        HttpServletResponse response = Mockito.mock(HttpServletResponse.class);
        HttpResponseWrapperCacheItemCollector collector = new HttpResponseWrapperCacheItemCollector(response, "key");
        collector.addCookie(new Cookie("lang", "en"));
        RenderCookie cookie = ((HttpResponseCacheItem) collector.getCacheBlock()).getCookie("lang");
        assertEquals("lang=en", cookie.getName() + "=" + cookie.getValue());
        assertFalse(cookie.isPersistent());
    }

    private String run(Class<?> main) throws Exception
    {
        return new JavaMain(getTempDir(), main.getName(), new String[0]).run("");
    }
}

/*
 * Checks that a file name containing a plus sign survives the round trip from the path builder's
 * URL to the servlet's lookup. Mocks chain the request's application attribute to a CmClient whose
 * PolicyCMServer returns a ContentRead for id 1.2. The servlet's respond method is overridden to
 * capture the file path it resolved instead of writing a response. Its pathBuilder field is set by
 * reflection before service is called.
 */
package com.dorvavia.cm.servlet.dispatcher.old;

import com.dorvavia.application.Application;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.pear.impl.InternalApplicationUtil;

import java.lang.reflect.Field;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import junit.framework.TestCase;

import org.mockito.Mockito;

/**
 * The servlet finds the content and the file that a URL built by the default path builder names.
 */
public class ContentFileServletTest extends TestCase
{
    public void testFileNameWithPlusSign() throws Exception
    {
        // The mocked server answers getContent only for an id equal to this one, so parsing the
        // path to any other id gives null content.
        ContentId id = new ContentId(1, 2);
        ContentRead content = Mockito.mock(ContentRead.class);
        Mockito.when(content.getContentId()).thenReturn(new VersionedContentId(id, 3));
        PolicyCMServer cmServer = Mockito.mock(PolicyCMServer.class);
        Mockito.when(cmServer.getContent(id)).thenReturn(content);
        CmClient cmClient = Mockito.mock(CmClient.class);
        Mockito.when(cmClient.getPolicyCMServer()).thenReturn(cmServer);
        Application application = Mockito.mock(Application.class);
        Mockito.when(application.getPreferredApplicationComponent(CmClient.class)).thenReturn(cmClient);

        // the path info of the URL the path builder makes for the file a+b.png, once the container has decoded it
        assertTrue(new DefaultContentFilePathBuilder().getWebAppPath("/files", id, "a+b.png", null)
            .endsWith("/1.2!a%252Bb.png"));
        HttpServletRequest request = Mockito.mock(HttpServletRequest.class);
        Mockito.when(request.getAttribute(InternalApplicationUtil.APPLICATION_REQUEST_ATTR)).thenReturn(application);
        // The builder escapes the plus as %2B and then the percent sign again, giving %252B. The
        // container's decoding removes one level, so the servlet sees %2B and must decode it once
        // more to reach a+b.png.
        Mockito.when(request.getPathInfo()).thenReturn("/1.2!a%2Bb.png");

        // A one-element array lets the anonymous subclass hand the captured path back, because a
        // local variable it captures cannot be reassigned.
        final String[] responded = new String[1];
        ContentFileServlet servlet = new ContentFileServlet() {
            protected void respond(HttpServletRequest request, HttpServletResponse response, ContentRead content,
                String path)
            {
                responded[0] = path;
            }
        };
        // Reflection installs the same DefaultContentFilePathBuilder that produced the URL, so
        // parsing mirrors the encoding checked above. getDeclaredField throws NoSuchFieldException
        // if the field is renamed or declared in a superclass.
        Field pathBuilder = ContentFileServlet.class.getDeclaredField("pathBuilder");
        pathBuilder.setAccessible(true);
        pathBuilder.set(servlet, new DefaultContentFilePathBuilder());
        servlet.service(request, Mockito.mock(HttpServletResponse.class));

        // Getting a%2Bb.png here would mean the servlet decoded the name only once in total.
        assertEquals("a+b.png", responded[0]);
    }
}

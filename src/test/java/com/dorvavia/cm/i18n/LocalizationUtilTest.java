/*
 * Tests connecting and disconnecting a Swedish language version between mocked contents: which
 * content becomes the main instance, how each side refers to the other afterwards, and which calls
 * throw LocalizationException. Each test builds fresh contents with content(minor). Their setters
 * store values in a map owned by that mock, and their getters read the same map back, so whatever
 * LocalizationUtil and LocalizationEngine write through the Content interface can be read back as
 * written. The only variant used is _swedish.
 */
package com.dorvavia.cm.i18n;

import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.Content;

import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * The rules of a localization unit (LocalizationUtil over LocalizationEngine): the first content a language
 * version is connected to becomes the unit's main instance; only the main instance takes versions; a
 * version of another unit is not disconnected.
 */
public class LocalizationUtilTest extends TestCase
{
    /**
     * A language variant with id "sv"; if the type lookup throws a checked exception, it is
     * rethrown wrapped in an unchecked IllegalStateException.
     */
    private final LocalizationVariant _swedish = new LocalizationVariant() {
        public LocalizationType getVariantType()
        {
            try {
                return LocalizationEngine.getLocalizationType(LocalizationType.LOCALIZATION_TYPE_LANGUAGE);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public String getVariantId()
        {
            return "sv";
        }

        public String getVariantName()
        {
            return "Svenska";
        }
    };

    public void testTheFirstContentBecomesMain() throws Exception
    {
        Content article = content(10);
        Content version = content(11);
        // The call returns the connected version itself, and because article was not a main
        // instance before, this first connection makes it one.
        assertSame(version, LocalizationUtil.connectLocalizedInstance(article, version, _swedish));

        assertTrue(LocalizationUtil.isMainContent(article));
        assertFalse(LocalizationUtil.isMainContent(version));
        // The mocks report versioned ids 1.10 and 1.11 with version 100, and the engine's getters
        // are expected to equal the plain ContentIds 1.10 and 1.11.
        assertEquals(new ContentId(1, 10), LocalizationEngine.getCommonInstanceId(article));
        assertEquals(new ContentId(1, 11), LocalizationEngine.getLocalizedInstanceId(article, _swedish));
        assertEquals(new ContentId(1, 10), LocalizationEngine.getMainInstanceId(version));
        assertEquals("sv", LocalizationEngine.getLocalizationVariantId(version));
        // Connecting sets the version's security parent to the main article, stored under the
        // "securityParent" key of the version's map.
        assertEquals(new ContentId(1, 10), version.getSecurityParentId());
    }

    public void testOnlyTheMainInstanceTakesVersions() throws Exception
    {
        Content article = content(10);
        Content version = content(11);
        LocalizationUtil.connectLocalizedInstance(article, version, _swedish);
        try {
            // version is already a localized instance, so it cannot take a version of its own, and
            // the next assertion checks that the failed call left no connection behind.
            LocalizationUtil.connectLocalizedInstance(version, content(12), _swedish);
            fail("a language version took a version");
        } catch (LocalizationException expected) {
        }
        assertFalse(LocalizationUtil.hasLocalizedInstance(version, _swedish));
        try {
            // content(12) belongs to no unit, so disconnecting it from article throws instead of
            // being ignored.
            LocalizationEngine.disconnectLocalizedInstance(article, content(12), _swedish);
            fail("a content of no unit was disconnected");
        } catch (LocalizationException expected) {
        }

        // Disconnecting the real version clears both directions of the link, so both reads come
        // back null.
        LocalizationEngine.disconnectLocalizedInstance(article, version, _swedish);
        assertNull(LocalizationEngine.getLocalizedInstanceId(article, _swedish));
        assertNull(LocalizationEngine.getMainInstanceId(version));
    }

    /** An article 1.minor whose references, components and security parent are kept in a map. */
    private static Content content(int minor) throws Exception
    {
        // Each mock gets its own map, so two contents never share references, components or
        // security parent.
        final Map<String, Object> data = new HashMap<String, Object>();
        Answer<Object> put = new Answer<Object>() {
            public Object answer(InvocationOnMock invocation)
            {
                Object[] a = invocation.getArguments();
                // A one-argument setter (setSecurityParentId) stores under "securityParent", and
                // the three-argument setters store under "group/name" with the last argument as
                // the value; for example, setComponent("a", "b", "c") puts "a/b" -> "c".
                return data.put(a.length == 1 ? "securityParent" : a[0] + "/" + a[1], a[a.length - 1]);
            }
        };
        Answer<Object> get = new Answer<Object>() {
            public Object answer(InvocationOnMock invocation)
            {
                Object[] a = invocation.getArguments();
                // The getters mirror the setters: no arguments reads "securityParent" and two
                // arguments read "group/name", so a reference and a component with the same group
                // and name share one entry.
                return data.get(a.length == 0 ? "securityParent" : a[0] + "/" + a[1]);
            }
        };
        Content content = mock(Content.class);
        // Major 1, the given minor, version 100.
        when(content.getContentId()).thenReturn(new VersionedContentId(1, minor, 100));
        doAnswer(put).when(content).setContentReference(anyString(), anyString(), any(ContentId.class));
        doAnswer(put).when(content).setComponent(anyString(), anyString(), anyString());
        doAnswer(put).when(content).setSecurityParentId(any(ContentId.class));
        when(content.getContentReference(anyString(), anyString())).thenAnswer(get);
        when(content.getComponent(anyString(), anyString())).thenAnswer(get);
        when(content.getSecurityParentId()).thenAnswer(get);
        return content;
    }
}

/*
 * Runs the main methods of EventDataCodec and JSClipEncoder with System.out captured and searches
 * what they print. It then round-trips an edit-part event through encodeQueryString and decode,
 * and checks that decode answers null without a real event data class. Last, single clips and a
 * multi clip go through JSClipEncoder and back. The query-string test builds the parameter map the
 * way a servlet request presents one: decoded names mapped to one-element value arrays.
 */
package com.dorvavia.orchid.event.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.orchid.event.Actions;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.js.JSClipEncoder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

/**
 * The main()s of EventDataCodec and JSClipEncoder. Then the rules that the GUI's events rest on:
 * an event posted as the query string or form fields that the codec writes (as the pages' sendEventData
 * does) is decoded to the same event; requests without an event data class carry no event; clips survive
 * encoding.
 */
public class EventDataCodecTest extends TestCase
{
    public void testTheMainsPrintTheirEncodingsAndDecodings() throws Exception
    {
        // runMain swaps System.out for a buffer while the main runs, so its printed encodings and
        // decodings can be searched as one string.
        String out = runMain(new Runnable() {
            public void run()
            {
                EventDataCodec.main(new String[0]);
            }
        });
        // Both the encoded form (an actionEventData call with its $-prefixed fields) and a decoded
        // field must appear in the output.
        assertTrue(out, out.contains("actionEventData({$action:\"view\", $hej2:top.window.foo, $hej:\"Nisse\"")
            && out.contains("hej: Nisse"));
        out = runMain(new Runnable() {
            public void run()
            {
                JSClipEncoder.main(new String[0]);
            }
        });
        assertTrue(out, out.contains("contentId: 1.4712") && out.contains("isMultiClip: true"));
    }

    public void testAQueryStringDecodesToTheSameEvent() throws Exception
    {
        // The widget path holds '&', spaces and angle brackets, which the encoding must escape for
        // the value to come back equal.
        EventData event = Actions.getEditPartEventData(new ContentId(3, 7), "body/text & <more>");
        Map<String, String[]> parameters = new HashMap<String, String[]>();
        // The string is split by hand on '&' and '=' and URL-decoded, as a servlet container
        // would. The length check skips empty pieces, such as one before a leading '&'. The limit
        // of 2 keeps any '=' inside a value.
        for (String pair : EventDataCodec.encodeQueryString(event).split("&")) {
            if (pair.length() > 0) {
                String[] nameValue = pair.split("=", 2);
                parameters.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                    new String[] { URLDecoder.decode(nameValue[1], "UTF-8") });
            }
        }
        // This is a request parameter that the codec did not write; decode must leave it out of
        // the event.
        parameters.put("owid", new String[] { "1" });

        // The content id built as ContentId(3, 7) must come back as the string "3.7", and the
        // target must come back as "work".
        EventData decoded = EventDataCodec.decode(parameters);
        assertEquals(event.getClass(), decoded.getClass());
        assertEquals("editPart", decoded.getValue("action"));
        assertEquals("3.7", decoded.getValue("contentId"));
        assertEquals("work", decoded.getTarget());
        assertEquals("body/text & <more>", decoded.getValue("widgetPath"));
        assertNull(decoded.getValue("owid"));
    }

    public void testOnlyAnEventDataClassMakesAnEvent() throws Exception
    {
        Map<String, Object[]> parameters = new HashMap<String, Object[]>();
        parameters.put("$action", new String[] { "view" });
        // A field parameter alone yields no event, and so does naming a class (String) that is not
        // an event data class.
        assertNull(EventDataCodec.decode(parameters));
        parameters.put(EventDataCodec.EVENT_DATA_CLASS, new String[] { String.class.getName() });
        assertNull(EventDataCodec.decode(parameters));
    }

    public void testClipsSurviveEncoding() throws Exception
    {
        JSClipEncoder encoder = new JSClipEncoder();
        Map<String, String> clip = new HashMap<String, String>();
        clip.put("contentId", "3.7");
        // The value holds '=', '%', '+', a space and a newline, all characters a clip encoding
        // must escape to decode back to an equal map.
        clip.put("name", "a=b 100% + c\nd");
        String encoded = encoder.encodeClip(clip);
        // A single clip must not be taken for a multi clip. A multi clip of two copies must decode
        // to two maps, each equal to the original.
        assertFalse(encoder.isMultiClip(encoded));
        assertEquals(clip, encoder.decodeClip(encoded));
        String multi = encoder.encodeMultiClip(new Map[] { clip, clip });
        assertTrue(encoder.isMultiClip(multi));
        assertEquals(2, encoder.decodeMultiClip(multi).length);
        assertEquals(clip, encoder.decodeMultiClip(multi)[1]);
    }

    /**
     * Returns what the main printed, read back as UTF-8 to match the PrintStream's encoding. The
     * finally restores the original System.out even when the main throws, so later tests print
     * normally.
     */
    private static String runMain(Runnable main) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }
}

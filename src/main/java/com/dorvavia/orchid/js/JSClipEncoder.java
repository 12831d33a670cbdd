/*
 * Turns clip data, a map of field names to values, into a query-style string of field=value pairs
 * joined by '&', and parses such strings back into maps of strings. Several clips can be joined by
 * newlines into one multi-clip string, which isMultiClip detects and decodeMultiClip splits. Keys
 * and values are URL-encoded with the instance's charset, and the shared default instance uses
 * UTF-8.
 */
package com.dorvavia.orchid.js;

import com.dorvavia.cm.ContentId;
import com.dorvavia.html.CharConv;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Logger;

@PublicApi
@SuppressWarnings({"unchecked"})
public class JSClipEncoder
{
	private final static Logger LOGGER = Logger.getLogger(JSClipEncoder.class
			.getName());

	public static final String DEFAULT_CHARSET = "UTF-8";

	private static JSClipEncoder defaultJSClipEncoder = new JSClipEncoder();

	/** the charset to use in url encoding */
	private String _charset;

	public JSClipEncoder()
	{
		_charset = DEFAULT_CHARSET;
	}
	
	public JSClipEncoder(String charset) 
	{
		_charset = charset;
	}
	
	public static JSClipEncoder getDefaultEncoder()
	{
		return defaultJSClipEncoder;
	}

	// Each value is made into text before encoding: a ContentId gives its id string, a String
	// passes through CharConv's toHTML conversion, and anything else gives its toString. An entry
	// with a null value is skipped, but the '&' after it is still written, so {a=1, b=null, c=2}
	// in that order gives a=1&&c=2. decodeClip accepts this because StringTokenizer skips empty
	// tokens. A null map gives an empty string.
	public String encodeClip(Map map)
	{
		StringBuffer sb = new StringBuffer();

		if (map != null)
		{
			for (Iterator i = map.keySet().iterator(); i.hasNext();)
			{
				String field = (String) i.next();
				String value = null;
				Object o = map.get(field);

				if (o != null)
				{
					if (o instanceof ContentId)
					{
						value = ((ContentId) o).getContentIdString();
					} 
					else if (o instanceof String) 
					{
						// decodeClip does only URL decoding, so it does not reverse this
						// conversion.
						value = CharConv.getCharConv(false, false, false).toHTML((String) o);
					}
					else 
					{
						value = o.toString();
					}
				}

				if (field != null && value != null)
				{
					sb.append(urlEncode(field)).append("=")
							.append(urlEncode(value));
				}

				if (i.hasNext())
				{
					sb.append("&");
				}
			}
		}

		return sb.toString();
	}

	// Falls back to the platform default encoding when the charset is not supported. A literal '+'
	// is already encoded as %2B, so the final replace only touches spaces: "a b+c" becomes
	// a%20b%2Bc.
	private String urlEncode(String s)
	{
		String encoded = null;

		try
		{
			encoded = URLEncoder.encode(s, _charset);
		} catch (UnsupportedEncodingException e)
		{
			LOGGER.warning("Unsupported encoding: " + _charset + " Exception: "
					+ e.getMessage());

			// just use default
			encoded = URLEncoder.encode(s);
		}

		// URLEncoder encodes spaces as '+', use %20 instead
		return encoded.replace("+", "%20");
	}

	// Each '&' token is split at its first '=', and tokens without '=' are dropped. A repeated
	// field keeps its last value. Example: a=1&b=x%20y gives {a=1, b=x y}. All values come back as
	// strings.
	public Map decodeClip(String encodedClip)
	{
		Map map = new HashMap();

		if (encodedClip != null)
		{
			StringTokenizer st = new StringTokenizer(encodedClip, "&");

			while (st.hasMoreTokens())
			{
				String token = st.nextToken();

				if (token.indexOf('=') != -1)
				{
					String field = urlDecode(token.substring(0, token
							.indexOf('=')));
					String value = urlDecode(token.substring(token
							.indexOf('=') + 1, token.length()));
					map.put(field, value);
				}
			}
		}

		return map;
	}

	private String urlDecode(String s)
	{
		String decoded = null;

		try
		{
			decoded = URLDecoder.decode(s, _charset);
		} catch (UnsupportedEncodingException e)
		{
			LOGGER.warning("Unsupported encoding: " + _charset + " Exception: "
					+ e.getMessage());

			// just use default
			decoded = URLDecoder.decode(s);
		}

		return decoded;
	}

	// URLEncoder turns a newline in any key or value into %0A, so a raw newline can only be the
	// separator written by encodeMultiClip.
	public boolean isMultiClip(String encodedClip)
	{
		return encodedClip != null && encodedClip.indexOf('\n') != -1;
	}

	// The array must not be null. An empty or null map encodes to an empty line, which
	// decodeMultiClip drops, so the decoded array can be shorter than the one encoded.
	public String encodeMultiClip(Map[] clips)
	{
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < clips.length; i++)
		{
			sb.append(encodeClip(clips[i]));

			if (i < clips.length - 1)
			{
				sb.append("\n");
			}
		}

		return sb.toString();
	}

	public Map[] decodeMultiClip(String encodedClip)
	{
		List list = new ArrayList();
		
		if (encodedClip != null)
		{
			StringTokenizer st = new StringTokenizer(encodedClip, "\n");

			while (st.hasMoreTokens())
			{
				list.add(decodeClip(st.nextToken()));
			}
		}
		
		return (Map[]) list.toArray(new Map[0]);
	}

	// Prints decode and re-encode round trips to standard output for a single clip, a two-clip
	// string and a set of punctuation characters.
	public static void main(String[] args)
	{
		JSClipEncoder encoder = new JSClipEncoder();

		String teststring = "resourceWidget=OContentRefResourceWidget&iconSrc=..%2F..%2Fimages%2Ficons%2Farticle.png&contentId=1.4712&resourceType=contentRef&name=Varning+f%F6r+gl%F6dhet+svensk+ekonomi";

		System.out.println("\nTest 1 - single clip");
		System.out.println("teststring: " + teststring);

		Map map = encoder.decodeClip(teststring);

		System.out.println("decoded: ");

		for (Iterator i = map.keySet().iterator(); i.hasNext();)
		{
			String field = (String) i.next();
			String value = (String) map.get(field);
			System.out.println("  " + field + ": " + value);
		}

		String reencoded = encoder.encodeClip(map);
		System.out.println("re-encoded: " + reencoded);

		System.out.println("\nTest 2 - multiclip");

		teststring = teststring + "\n" + teststring;

		System.out.println("teststring: " + teststring);
		System.out.println("isMultiClip: " + encoder.isMultiClip(teststring));

		Map[] maps = encoder.decodeMultiClip(teststring);

		for (int i = 0; i < maps.length; i++)
		{
			System.out.println("clip: " + i + " decoded: ");

			for (Iterator j = maps[i].keySet().iterator(); j.hasNext();)
			{
				String field = (String) j.next();
				String value = (String) maps[i].get(field);
				System.out.println("  " + field + ": " + value);
			}
		}

		String reencoded1 = encoder.encodeMultiClip(maps);
		System.out.println("re-encoded: " + reencoded1);

		System.out.println("\nTest 3 - characters");

		teststring = " !@#$%^&*()-_=+:;.\"'\\/?<>~[]{}`";

		System.out.println("teststring: " + teststring);

		String encoded = encoder.urlEncode(teststring);

		System.out.println("encoded: " + encoded);

		String decoded = encoder.urlDecode(encoded);

		System.out.println("decoded: " + decoded);

		System.out.println("teststring == decoded: "
				+ teststring.equals(decoded));
	}
}

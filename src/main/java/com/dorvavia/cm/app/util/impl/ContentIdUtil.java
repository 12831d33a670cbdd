/*
 * Converts arrays of ContentId to and from a comma-separated string of content id strings, and a
 * main method runs a round-trip check of that conversion. Output from createContentIdsString is
 * meant to feed parseContentIdsString, which rebuilds each id through ContentIdFactory.
 */
package com.dorvavia.cm.app.util.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.VersionedContentId;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class ContentIdUtil
{

    public static String createContentIdsString(ContentId[] contentIds)
    {
        // Every non-null id is followed by a comma, so two ids a and b give "a,b," with a trailing
        // comma. Null entries are skipped, an empty array gives an empty string, and a null array
        // throws NullPointerException.
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < contentIds.length; i++)
        {
            ContentId id = contentIds[i];
            if (id != null)
            {
                sb.append(id.getContentIdString())
                .append(",");
            }
        }

        return sb.toString();
    }

    public static ContentId[] parseContentIdsString(String contentIds)
    {
        if (contentIds != null)
        {
            // StringTokenizer skips empty tokens, so the trailing comma and doubled commas add no
            // entries.
            StringTokenizer st = new StringTokenizer(contentIds, ",", false);

            ArrayList list = new ArrayList();

            while (st.hasMoreTokens())
            {
                String token = st.nextToken();

                try
                {
                    if (token != null)
                    {
                        ContentId id = ContentIdFactory.createContentId(token);
                        list.add(id);
                    }
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
            }

            return (ContentId[]) list.toArray(new ContentId[0]);
        }

        // A null input gives null, while an empty string gives an empty array.
        return null;
    }

    public static void main(String[] args)
    {
        ContentId id1 = new ContentId(1, 1);
        ContentId id2 = new ContentId(1, 2);
        ContentId id3 =
            new VersionedContentId(1, 3, VersionedContentId.DEFAULT_STAGE_VERSION);

        ContentId[] ids =
            { id1, id2, id3
            };

        String idsString = createContentIdsString(ids);
        System.out.println(idsString);

        ContentId[] parsedIds = parseContentIdsString(idsString);

        for (int i = 0; i < parsedIds.length; i++)
            System.out.println(parsedIds[i]);

        // The sizes differ if an id was dropped, which ends the check with exit code 1. A mismatch
        // between individual ids is only printed.
        if (parsedIds.length != ids.length)
        {
            System.out.println("ERROR: original size and parsed size differs");
            System.exit(1);
        }

        for (int i = 0; i < ids.length; i++)
        {
            ContentId originalId = ids[i];
            ContentId parsedId = parsedIds[i];

            if (parsedId == null || (!parsedId.equals(originalId)))
                System.out.println("ERROR :"
                    + originalId
                    + " != "
                    + parsedId);
        }
    }
}

package com.dorvavia.statistics.pageviews;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Arrays;
import java.util.logging.Logger;

@PublicApi
public class PageViewUtil
{
	protected static final String CLASS = PageViewUtil.class.getName();
	protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * Calculates the median number of page views of an already sorted array.
     */
    public static int calculateMedian(PageViewInfo[] data)
    {
        // An even length averages the two middle counts with integer division. For example, [9, 6,
        // 4, 1] gives (6 + 4) / 2 = 5. An odd length takes the middle element, and an empty array
        // throws ArrayIndexOutOfBoundsException.
        int middle = data.length / 2;
        int mean;

        if ((data.length > 1) && (data.length % 2 == 0))
        {
            mean = (data[ middle - 1 ].getPageViews() + data[ middle ].getPageViews()) / 2;
        }
        else
        {
            mean = data[middle].getPageViews();
        }

        return mean;
    }

    /**
     * Calculates the mean number of page views.
     */
    public static int calculateMean(PageViewInfo[] data)
    {
        int sum = 0;
        int mean = 0;

        for (int i = 0; i < data.length; i++)
        {
            sum += data[i].getPageViews();
        }

        // Integer division truncates, so a sum of 7 over 2 gives 3. An empty array throws
        // ArithmeticException.
        return sum / data.length;
    }


    /**
     * Sorts the provided PageViewsInfo array in a descending order.
     */
    public static void sortPageViews(PageViewInfo[] data)
    {
        Arrays.sort(data, PageViewInfo.COMPARATOR);
    }



    /**
     * Gets the PageViewInfo records of the given keys at path.
     */
    public static PageViewInfo[] getPageViews(PageViews data, String path, String[] keys)
    {
        PageViewInfo[] pageViewArray = new PageViewInfo[keys.length];

        for (int keyIdx = 0; keyIdx < keys.length; keyIdx++)
        {
            // With DefaultPageViews, this creates zero-count records for unknown keys.
            pageViewArray[keyIdx] = data.getPageViewInfo(path, keys[keyIdx]);
        }

        return pageViewArray;
    }
}

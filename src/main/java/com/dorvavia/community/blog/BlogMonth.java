package com.dorvavia.community.blog;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A month in which blog posts were added; the month is as Calendar.MONTH, January being 0.
 */
@PublicApi
public class BlogMonth {
    private final int year;

    private final int month;

    public BlogMonth(int year, int month)
    {
        this.year = year;
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    @Override
    public int hashCode() {
        return 31 * year + month;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BlogMonth)) {
            return false;
        }

        return ((BlogMonth)obj).year == year && ((BlogMonth)obj).month == month;
    }
}

/*
 * Pairs a calendar year with the zero-based months in which that blog has posts. The constructor
 * rejects a null month list. Equality and hash code both combine the year with the month list.
 */
package com.dorvavia.community.blog;

import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;

/**
 * The blog months used in a single year. The integer representation in getMonth is
 * as GregorianCalendar.get(Calendar.MONTH), that is January is represented as 0.
 */
@PublicApi
public class BlogYear {
    private final int year;

    private final List<BlogMonth> months;

    /**
     * The list is stored as given rather than copied, so any later change by its holder shows
     * through getMonths.
     */
    public BlogYear(int year, List<BlogMonth> blogMonths)
    {
        if(blogMonths == null) {
            throw new IllegalArgumentException("BlogYear constructor argument 'blogMonths' may not be null.");
        }

        this.year = year;
        this.months = blogMonths;
    }

    public int getYear() {
        return year;
    }

    public List<BlogMonth> getMonths() {
        return months;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + year;
        result = prime * result + months.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof BlogYear) || obj == null) {
            return false;
        }

        return ((BlogYear)obj).year == year && ObjectUtil.equals(((BlogYear)obj).getMonths(), months);
    }
}

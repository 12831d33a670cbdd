/*
 * Orders VisitorStatsTimeBin instances by a list of counters set through addSortField. The
 * counters are compared in the order they were added, and the first unequal counter decides the
 * result.
 */
package com.dorvavia.statistics.visitor;

import java.util.Comparator;
import java.util.Vector;

/**
 * Compares two VisitorStatsTimeBin on different fields
 * 
 */
public class VisitorStatsTimeBinComparator implements Comparator
{

    public final static int FIELD_NOFREQUESTWITHUSERID = 1;
    public final static int FIELD_NOFACCREQUESTWITHUSERID = 2;
    public final static int FIELD_NOFREQUESTWITHOUTUSERID = 3;
    public final static int FIELD_NOFACCREQUESTWITHOUTUSERID = 4;

    public final static int FIELD_NOFVISITSSTARTED = 6;
    public final static int FIELD_NOFVISITORS= 7;

    /**
     * Holds signed field codes: the absolute value picks the counter, and the sign gives the
     * direction, positive meaning ascending.
     */
    Vector sortOrder = new Vector();

    public VisitorStatsTimeBinComparator()
    {
    }
	
    public void addSortField(int field, boolean asc)
    {
        // For example, addSortField(FIELD_NOFVISITORS, false) stores -7.
        sortOrder.add( new Integer((asc ? 1 : -1) * field));
    }

    public int compare(Object o1, Object o2)
    {
        // Both arguments must be VisitorStatsTimeBin, or the casts throw ClassCastException.
        VisitorStatsTimeBin vtb1 = (VisitorStatsTimeBin) o1;
        VisitorStatsTimeBin vtb2 = (VisitorStatsTimeBin) o2;
        
        // Returns at the first field whose values differ; with no sort fields, or with all fields
        // equal, the result is 0.
        for (int i=0; i<sortOrder.size(); i++)
        {
            int field = ((Integer) sortOrder.elementAt( i)).intValue();
            int total = 1;
            // A negative code flips the sign of the difference: with nofVisitors of 7 and 3 under
            // code -7, the result is -4, so the first bin sorts ahead and the order is descending.
            if (field < 0)
            {
                field = -field;
                total = -1;
            }

            // A code that matches no constant falls through every branch and is passed over.
            if (field == FIELD_NOFREQUESTWITHUSERID)
            {
                int diff = 
                    vtb1.nofRequestWithUserId - vtb2.nofRequestWithUserId;
                    
                if (diff != 0)
                    return total * diff;
            }

            else if (field == FIELD_NOFACCREQUESTWITHUSERID)
            {
                int diff = 
                    vtb1.nofAccRequestWithUserId - vtb2.nofAccRequestWithUserId;
                    
                if (diff != 0)
                    return total * diff;
            }


            else if (field == FIELD_NOFREQUESTWITHOUTUSERID)
            {
                int diff = 
                    vtb1.nofRequestWithoutUserId - vtb2.nofRequestWithoutUserId;
                    
                if (diff != 0)
                    return total * diff;
            }

            else if (field == FIELD_NOFACCREQUESTWITHOUTUSERID)
            {
                int diff = 
                    vtb1.nofAccRequestWithoutUserId - vtb2.nofAccRequestWithoutUserId;
                    
                if (diff != 0)
                    return total * diff;
            }

            else if (field == FIELD_NOFVISITSSTARTED)
            {
                int diff = 
                    vtb1.nofVisitsStarted - vtb2.nofVisitsStarted;
                    
                if (diff != 0)
                    return total * diff;
            }

            else if (field == FIELD_NOFVISITORS)
            {
                int diff = 
                    vtb1.nofVisitors - vtb2.nofVisitors;
                    
                if (diff != 0)
                    return total * diff;
            }
        }
			
        return 0;
    };
}

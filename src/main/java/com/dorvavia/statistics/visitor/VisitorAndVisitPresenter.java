/*
 * Presents visitor statistics by listing the report keys for a time selection, supplying
 * extractors that read visitor, visit-start or hit counts from VisitorStatsTimeBin instances, and
 * filling thin time bins. getReports reads keys from the time bin group of the selection in the
 * presenter's context. When that group is absent, it pools keys from every group one resolution
 * level lower through getReportsFromLower. populateThinTimeBin renders either the request times of
 * a VisitorTimeBin or the counts of a TimeBinHashMap.
 */
package com.dorvavia.statistics.visitor;

import com.dorvavia.statistics.CommonPresenter;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinDataExtractor;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.TimeBinHashMap;
import com.dorvavia.statistics.server.ThinTimeBinGenerator;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

public class VisitorAndVisitPresenter
extends CommonPresenter
implements ThinTimeBinGenerator
{
	static final long serialVersionUID = 7704555674547191015L;
	
	protected final static String CLASS = VisitorAndVisitPresenter.class.getName();

	protected final static Logger logger =
		Logger.getLogger(CLASS);
		
	public final static String REPORT_HITS = "Hits";
	public final static String REPORT_VISITS = "Visits";
	public final static String REPORT_VISITORS = "Visitors";
	
	/**
	 * These are the report names that getTimeBinDataExtractor accepts; getReportTypes returns this
	 * same array, so callers share it.
	 */
	protected String[] reportTypesStat = { REPORT_VISITORS, REPORT_VISITS,REPORT_HITS };
	
	public VisitorAndVisitPresenter()
	{
	}
	
	public String[] getReportTypes()
	{
		return reportTypesStat;
	}

	/**
	 * Pools the time bin groups one time resolution level lower to find time
	 * bin keys corresponding to the selection specified by 'selection' parameter. 
	 */
	public Iterator getReportsFromLower(TimeSelection selection)
	{
		// Covered selections without a group are skipped, and the HashSet drops keys that appear
		// in several groups.
		Iterator it = selection.getCoveredTimeSelectionIterator(selection.getTimeResolution().getLower());		
		
		Set allKeys = new HashSet();
		
		while (it.hasNext())
		{
			TimeSelection timeSelectEach = (TimeSelection) it.next();
			TimeBinGroup tbg = context.getTimeBinGroup(timeSelectEach);
			if (tbg != null)
				allKeys.addAll( tbg.getKeySet());
		}
		
		return allKeys.iterator();
	}
						  
	public String[] getReports(String type, TimeSelection selection)
	{
		logger.entering(CLASS, "getReports", new Object[] { context, type, selection });

		String[] retVal = null;
		try
		{		
			Iterator keys = null;

			// When no group exists for the selection, keys are taken from the next lower
			// resolution instead.
			TimeBinGroup group = context.getTimeBinGroup(selection);
			
			if (group != null)
			{
				keys = group.getKeySet().iterator();
			}
			else
			{
				keys = getReportsFromLower(selection);
			}

			// Keys are converted with toString and deduplicated. The array follows HashSet order,
			// so it is not sorted, and it is empty when no keys were found.
			Set result = new HashSet();
			while (keys.hasNext())
			{
				result.add(keys.next().toString());					
			}
			retVal = (String[])result.toArray(new String[0]);		
		
		}
		finally
		{
		    logger.exiting(CLASS, "getReports", retVal);
		}
		

		return retVal;
	}

	public TimeBinDataExtractor getTimeBinDataExtractor(final String reportType)
	{
		// Each extractor casts its bin to VisitorStatsTimeBin and yields 0 for a null bin.
		if (reportType.equals(REPORT_VISITORS))
		{
			return new TimeBinDataExtractor()
			{
				public Number extractData(TimeBin arg)
				{
					Number result = new Integer(0);
					if (arg != null)
					{
						result = new Integer(((VisitorStatsTimeBin)arg).nofVisitors);
					}
					return result;
				}
			};
		}
		else if (reportType.equals(REPORT_VISITS))
		{
			return new TimeBinDataExtractor()
			{
				public Number extractData(TimeBin arg)
				{
					Number result = new Integer(0);
					if (arg != null)
					{
						result = new Integer(((VisitorStatsTimeBin)arg).nofVisitsStarted);
					}
					return result;
				}
			};
		}
		else if (reportType.equals(REPORT_HITS))
		{
			return new TimeBinDataExtractor()
			{
				public Number extractData(TimeBin arg)
				{
					Number result = new Integer(0);
					VisitorStatsTimeBin b = (VisitorStatsTimeBin)arg;
					if (arg != null)
					{
						// Hits are the accumulated requests with and without a user id, so 5 + 3
						// gives 8.
						result = new Integer(b.nofAccRequestWithUserId + b.nofAccRequestWithoutUserId);
					}
					return result;
				}
			};
		}
		else 
		{
		    throw new IllegalArgumentException( "Unknown report type " + reportType);
		}
	}

	/*
	 * Return 1 for visitor summary groups,
	 *        0 for visitor list groups
	 *        -1 for anything else
	 */
	
	
    public int populateThinTimeBin( TimeBinGroup summaryGroup,
        TimeBin summaryTimeBin, ThinTimeBin thinTimeBin)
    {
        // Entry i of indexStrs labels request time i of a VisitorTimeBin.
        HashMap pathIndexMap =
            VisitorAndVisitAnalyzer.getPathIndexMapCopy( summaryGroup);

        String[] indexStrs =
            VisitorAndVisitAnalyzer.getPathIndexToPath( pathIndexMap);
        
        if (summaryTimeBin instanceof VisitorTimeBin)
        {
            VisitorTimeBin vtb = (VisitorTimeBin) summaryTimeBin;
            
            StringBuffer buf = new StringBuffer();

            int nof = vtb.getNofRequestTimes();
            // Stops at the shorter of the bin's request-time count and indexStrs, and skips times
            // that are not positive.
            for (int i=0; i<nof && i<indexStrs.length; i++)
            {
                int ms = vtb.getLastRequestTime( i);
                if (ms > 0)
                {
                    // Entries are separated by spaces, giving for example "[x].t=120 [y].t=40" for
                    // labels x and y.
                    if (buf.length() > 0)
                        buf.append( ' ');
                    buf.append( "[");
                    buf.append( indexStrs[ i]);
                    buf.append( "].t=");
                    buf.append( String.valueOf( ms));
                }                    
            }

            thinTimeBin.setField( "requestTimes", buf.toString());
            return 1;
        }

        else if (summaryTimeBin instanceof TimeBinHashMap)
        {
            TimeBinHashMap tb = (TimeBinHashMap) summaryTimeBin;
            
            Set set = tb.getKeys();
            
            for (Iterator it = set.iterator(); it.hasNext();)
            {
                Object obj = it.next();
                String fieldName = obj.toString();		                
                // Only the first element of each int[] value is published, under the string form
                // of its key.
                int[] value = ((int[]) tb.get( obj));
                thinTimeBin.setField( fieldName, String.valueOf( value[0]));
            }
            return 0;
        }
        else 
            return -1;
    }
}

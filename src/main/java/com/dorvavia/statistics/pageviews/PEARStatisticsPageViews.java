/*
 * Builds page view settings from configuration and registers a PageViews for the configured
 * analyzer name and resolution with the GlobalPageViews singleton, through which views are later
 * routed. When a ThinManager is among the supplied modules, it registers a StatisticsPageViews
 * backed by that manager; otherwise it registers a DefaultPageViews that counts only in memory.
 * Registration happens as a side effect of construction.
 */
package com.dorvavia.statistics.pageviews;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.statistics.message.logging.UDPLogMsgSenderBase;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class PEARStatisticsPageViews
{
    protected static final String CLASS = PEARStatisticsPageViews.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    private StatisticsPageViews statisticsPageViews;
    String name;

    public PEARStatisticsPageViews(ConfigRead config, ThinManager manager)
    {
        // Wrapping the manager as the only module lets both constructors share the module scan.
        this( config, new Object[] {manager});
    }
	
    public PEARStatisticsPageViews(ConfigRead config, Object[] modules)
    {
    	name = config.getString("name");
		
        StatisticsPageViewsSettings settings = new StatisticsPageViewsSettings(config.getString("analyzerName"));

        settings.setFieldName(config.getString("fieldName"));
        settings.setSeparator(config.getString("separator"));
        settings.setParseIdsAsPaths(config.getBoolean("parseIdsAsPaths"));
        // The configured lag time is multiplied by 1000 before it is stored, so 5 becomes 5000.
        settings.setLagTime(1000*config.getLong("lagTime"));
        settings.setTopListLength(config.getInt("topListLength"));
        settings.setTimeResolution(TimeResolution.parseResolutionName(config.getString("resolution")));

        ThinManager manager = null;
        UDPLogMsgSenderBase sender = null;
        // Modules are matched by type. If several modules of one type are given, the last one
        // wins, and modules of other types are skipped.
        for( int i = 0; i < modules.length; i ++ )
        {
        	if( modules[i] instanceof ThinManager )
        	{
        		manager = (ThinManager)modules[i];
        	}
        	else if( modules[i] instanceof UDPLogMsgSenderBase )
        	{
        		sender = (UDPLogMsgSenderBase)modules[i];
        	}
        }
        
        GlobalPageViews holder = GlobalPageViews.getInstance();
        
        if (manager == null) {
            logger.log(Level.WARNING, "No manager found for page views, will use dummy instead", new Object[] {
                    config.getString("name"), settings.getAnalyzerName()});

            // Registration replaces any PageViews already registered for this analyzer and
            // resolution.
            holder.registerPageViews(new DefaultPageViews(), settings.getAnalyzerName(), settings.getResolution());
        } else {
			statisticsPageViews = new StatisticsPageViews(settings, manager);
			holder.registerPageViews(statisticsPageViews, settings.getAnalyzerName(), settings.getResolution());
        }
    }

    public String getName()
    {
    	return name;
    }	

}

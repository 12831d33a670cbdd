/*
 * Command-line walk over a statistics manager obtained as the "StatisticsManager" module of the
 * current application: for each analyzer it prints the name, asks which time bin groups exist at a
 * fixed resolution, and fetches each selection's group to print its key count. Any exception ends
 * the run with a stack trace.
 */
package com.dorvavia.statistics.example;

import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.Iterator;

public class ClientExample {

    public static void main(String[] argv) {
        try {
            String serverUrl = "//localhost:4712/manager";

            if (argv.length > 0) {
                serverUrl = argv[0];
            }
                
            Manager manager = (Manager) ApplicationFactory.getApplication().getModule("StatisticsManager");
			
            String[] analyzerNames = manager.listAnalyzers();
	    
            // A null list ends the run after one message; an empty array just skips the loop.
            if (analyzerNames == null) {
                System.out.println("no analyzers");
                return;
            }

            for (int i = 0; i < analyzerNames.length; i++) {
                System.out.println(analyzerNames[i]);
		
                manager.getAnalyzerContext(analyzerNames[i]);

                TimeResolution res = new TimeResolution(6, manager.getCalendar());
                TimeMultiSelection tms = manager.getAvailableTimeBinGroups(analyzerNames[i], res);
                // A null selection set is reported for that analyzer and the loop moves on to the
                // next one.
                if (tms == null) {
                    System.out.println("No data for " + analyzerNames[i]);
                } else {
                    System.out.println("existing data: " + tms);
                    for (Iterator t = tms.timeSelectionIterator(); t.hasNext(); ) {
                        TimeSelection sel = (TimeSelection)t.next();
                        TimeBinGroup group = manager.getTimeBinGroup(analyzerNames[i], sel);
                        // A selection listed as available can still yield no group; that case is
                        // printed rather than dereferenced.
                        if (group != null) {
                            System.out.println("found data for " + sel + " " + group.getKeyCount());
                        } else {
                            System.out.println("NO data for " + sel);
                        }
                    }
                }
            }
	
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
}

/*
 * A console driver for the statistics manager. main gets a Manager module from the application
 * factory and builds time resolutions on its calendar. It then runs two scripted command sequences
 * and loops reading commands from standard input, passing each one to cmd. cmd keeps the selected
 * analyzer context and the current resolution in fields, which the listing, printing and chart
 * methods read. So "select" must succeed before group, save or available do any work. Printing
 * sends a time-bin group to stdout and to last.txt; saving writes several PNG charts and an
 * image-map file to the working directory and opens the last chart in a window.
 */
package com.dorvavia.statistics.server.impl.example;

import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.statistics.AnalyzerContext;
import com.dorvavia.statistics.CommonPresenter;
import com.dorvavia.statistics.KeyedTimeBinComparator;
import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.StatisticsResult;
import com.dorvavia.statistics.StatisticsResultSet;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinFilter;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.TimeBinIntComparator;
import com.dorvavia.statistics.presentation.jfreechart.StatisticsChart;
import com.dorvavia.statistics.presentation.jfreechart.StatisticsChartFactory;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.statistics.util.AndFilter;
import com.dorvavia.statistics.visitor.RequestPathKeyFilter;
import com.dorvavia.statistics.visitor.VisitorAndVisitPresenter;
import com.dorvavia.statistics.visitor.VisitorStatsTimeBinComparator;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFrame;

public class TextPresentation {
    public TextPresentation() {
    }

    /**
     * Set by createManager; main only calls init and the command loop when this is non-null.
     */
    Manager manager;
    TimeResolution resMinute;
    TimeResolution resMin5;
    TimeResolution resHour;
    TimeResolution resDay;
    TimeResolution resMonth;
    TimeResolution resWeek;
    TimeResolution resYear;
    TimeResolution resForever;

    /**
     * The analyzer context picked by the "select" command; null until a select finds a known
     * analyzer. The commands that read data check it before calling printOneTimeBinGroup or
     * saveChart, and those two methods assume it is set.
     */
    AnalyzerContext curContext;

    /**
     * Resolution used by printAvailable; init starts it at resHour, and the "res" command replaces
     * it only when the name parses.
     */
    TimeResolution curResolution;

    /**
     * argv is not read; the manager comes from the application's module registry under the name
     * "StatisticsManager".
     */
    protected void createManager(String[] argv) throws RemoteException, MalformedURLException, NotBoundException, IOException {
        manager = (Manager) ApplicationFactory.getApplication().getModule("StatisticsManager");
    }

    /**
     * Must run after createManager, because every resolution is built on manager.getCalendar(), so
     * they all share the manager's calendar.
     */
    protected void init() {
        resMinute = new TimeResolution(2, manager.getCalendar());
        resMin5 = new TimeResolution(4, 5, manager.getCalendar());
        resHour = new TimeResolution(6, manager.getCalendar());
        resDay = new TimeResolution(8, manager.getCalendar());
        resMonth = new TimeResolution(12, manager.getCalendar());
        resWeek = new TimeResolution(10, manager.getCalendar());
        resYear = new TimeResolution(16, manager.getCalendar());
        resForever = new TimeResolution(100, manager.getCalendar());
        curResolution = resHour;
    }

    /**
     * Returns null when the analyzer name is unknown. Otherwise it walks the time selections that
     * sel covers at resolution res and asks the context for each one's time-bin group. It returns
     * this object, not the groups it fetched.
     */
    public Object getVisitorStats(String analyzerName, TimeSelection sel, TimeResolution res) {
        AnalyzerContext context = manager.getAnalyzerContext(analyzerName);
        if (context == null) {
            return null;
        }
        Iterator iter = sel.getCoveredTimeSelectionIterator(res);
        while (iter.hasNext()) {
            TimeSelection cur = (TimeSelection) iter.next();
            context.getTimeBinGroup(cur);
        }
        return this;
    }


     /**
      * Commands are matched by prefix with startsWith, in the order below. Commands that take an
      * argument cut off the fixed prefix length, so "select type" gives substring(7) = "type".
      * Commands without a trailing space match any suffix, so "contextual" runs the context
      * command.
      */
     public void cmd(String cmd) throws RemoteException, IOException {

         if (cmd.startsWith("list")) {
            System.out.println("List analyzers:");
            String[] arr = manager.listAnalyzers();
            if (arr != null) {
                for (int i = 0; i < arr.length; i++) {
                    System.out.println(arr[i]);
                }
            }
        } else if (cmd.startsWith("select ")) {
            String name = cmd.substring(7);
            if (name == null) {
                System.out.println("unknown analyzer " + name);
            } else {
                // The field is assigned before the null check, so selecting an unknown name clears
                // any earlier selection. Later data commands then print "select analyzer".
                curContext = manager.getAnalyzerContext(name);
                if (curContext == null) {
                    System.out.println("unknown analyzer " + name);
                } else {
                    System.out.println(curContext);
                }
            }
        } else if (cmd.startsWith("res ")) {
            String resName = cmd.substring(4);
            if (resName == null) {
                System.out.println("unknown res " + resName);
            } else {
                // If the name does not parse, the current resolution stays unchanged and nothing
                // is printed.
                TimeResolution res = TimeResolution.createTimeResolution(resName, manager.getCalendar());
                if (res != null) {
                    curResolution = res;
                    // printAvailable returns silently if no analyzer has been selected yet.
                    printAvailable();
                }
            }
        } else if (cmd.startsWith("available")) {
            if (curContext == null) {
                System.out.println("select analyzer");
            } else {
                printAvailable();
            }
        } else if (cmd.startsWith("context")) {
            if (curContext == null) {
                System.out.println("select analyzer");
            } else {
                System.out.println(curContext);
            }
        } else if (cmd.startsWith("reconnect")) {
            manager.ensureClientService();
        } else if (cmd.startsWith("group ")) {
            if (curContext == null) {
                System.out.println("select analyzer");
            } else {
                // substring(6) strips "group " and leaves the time-selection text for the parser.
                TimeSelection sel = TimeSelection.createTimeSelection(cmd.substring(6), manager.getCalendar());
                if (sel != null) {
                    printOneTimeBinGroup(sel);
                } else {
                    System.out.println("broken timeSel");
                }
            }
        } else if (cmd.startsWith("save ")) {
            if (curContext == null) {
                System.out.println("select analyzer");
            } else {
                TimeSelection sel = TimeSelection.createTimeSelection(cmd.substring(5), manager.getCalendar());
                if (sel != null) {
                    // Charts are always 400x300. The result resolution is getLower() of the
                    // selection's own resolution, not curResolution.
                    saveChart(400, 300, sel, sel.getTimeResolution().getLower());
                } else {
                    System.out.println("broken timeSel");
                }
            }
        } else {
            System.out.println("unknown command '" + cmd + "'");
        }
    }

     /**
      * Writes the same output twice. The stdout writer is only flushed, not closed, so System.out
      * stays open. The file writer is closed, which replaces last.txt on every call. Any exception
      * in either half is swallowed, so a failure writing the file does not hide the console
      * output.
      */
     public void printOneTimeBinGroup(TimeSelection sel) {
        try {
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(System.out));
            printOneTimeBinGroup(sel, pw);
            pw.flush();
        } catch (Exception e) {
        }
        try {
            FileOutputStream fos = new FileOutputStream("last.txt");
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos));
            printOneTimeBinGroup(sel, pw);
            pw.close();
        } catch (Exception e) {
        }
    }

     /**
      * Fetches results for sel at sel's own resolution. Each result prints its time selection and
      * group on one line, followed by the group's bins.
      */
     public void printOneTimeBinGroup(TimeSelection sel, PrintWriter pw) {
        StatisticsResultSet resSet = 
            curContext.getSelectedTimeBinGroups(sel, sel.getTimeResolution()); 
        for (int i = 0; i < resSet.getResultCount(); i++) {
            StatisticsResult res = resSet.getResult(i);
            TimeSelection s = res.getTimeSelection();
            TimeBinGroup tbg = res.getTimeBinGroup();
            pw.println(s + " " + tbg);
            printOneTimeBinGroup(tbg, pw);
        }
    }

     /**
      * Calls CommonPresenter.getFilteredAndSorted with filter and comp both null at the point of
      * the call and a limit argument of -1. The call fills keys and returns the bins, and bins[i]
      * belongs to keys.elementAt(i).
      */
     public void printOneTimeBinGroup(TimeBinGroup tbg, 
                                      PrintWriter pw) {
        Vector keys = new Vector();

        TimeBinFilter filter =
            new AndFilter(new RequestPathKeyFilter(1, 1), null);
        filter = null;
        KeyedTimeBinComparator
            comp = new KeyedTimeBinComparator(null,
                                              new TimeBinIntComparator(true));
        comp = null;
        TimeBin[] bins = CommonPresenter.getFilteredAndSorted(curContext,
                                                              tbg,
                                                              filter,
                                                              comp,
                                                              -1,
                                                              keys);
                
        // The loop is bounded by keys.size(), so it relies on the returned array holding at least
        // that many bins.
        for (int i = 0; i < keys.size(); i++) {
            Object key = keys.elementAt(i);
            TimeBin bin = bins[i];
            pw.println(key + ": " + bin);
        }        
    }

    /**
     * Asks the manager by analyzer name which time-bin groups exist at curResolution; a null
     * answer prints "no data".
     */
    public void printAvailable() throws RemoteException  {
        if (curContext == null) {
            return;
        }
        TimeMultiSelection tms = manager.getAvailableTimeBinGroups(curContext.getName(),
                                                                   curResolution);
        if (tms == null) {
            System.out.println("no data for " + curResolution);
            
        } else {
            System.out.println("data for " + curContext + " " + curResolution + ":");
            Iterator i = tms.timeSelectionIterator();
            while (i.hasNext()) {
                TimeSelection sel = (TimeSelection) i.next();
                System.out.println(sel);
                
            }
        }

    }

    
    /**
     * Fetches the "URL_REQUEST" bins once and reuses them for the line, bar and comparison charts.
     * The pie charts use a separate filtered, sorted copy of the interval's group. Output goes to
     * chart0.png through chart4.png plus chart4.js, all overwritten on each call. Requires
     * curContext to be set.
     */
    public void saveChart(int width, int height, TimeSelection interval, TimeResolution resultRes) throws IOException {
	StatisticsResultSet resSet = 
	    curContext.getSelectedTimeBins(interval,
				     resultRes,
				     "URL_REQUEST");

	StatisticsChart chart = 
            StatisticsChartFactory.createLineChart(resSet,
                                          curContext.getName(),
                                          null,
                                          null,
                                          null,
                                          true, 
                                          null);

	FileOutputStream fos = new FileOutputStream("chart0.png");
	chart.writeChartAsPNG(fos, width, height);
	fos.close();	

        chart = 
            StatisticsChartFactory.createBarChart(resSet,
                                          curContext.getName(),
                                          null,
                                          null,
                                          null,
                                          null);

	fos = new FileOutputStream("chart1.png");
	chart.writeChartAsPNG(fos, width, height);
	fos.close();	

        // now pie chart
        TimeBinFilter filter = 
            new RequestPathKeyFilter(1, 1);
        // The pie charts work on a filtered copy of the interval's group, not on resSet. A null
        // copy skips both pie charts, but the comparison chart is still written.
        TimeBinGroup tbg = curContext.getFilteredTimeBinGroupCopy(interval, 
                                                                filter,
                                                                true);
        if (tbg == null) {
            System.out.println("No timebingroup for " + interval);
        } else {
            System.out.println(interval + ", size=" + tbg.getKeyCount());
            Vector keys = new Vector();
            // Sized 10, matching the "Top 10" chart titles. sortTimeBinGroup fills this array and
            // keys in step, and createTimeBinGroup then builds a new group from just those
            // entries.
            TimeBin[] bins = new TimeBin[10];
            VisitorStatsTimeBinComparator 
                comp = new VisitorStatsTimeBinComparator();
            comp.addSortField(2, false);

            curContext.sortTimeBinGroup(tbg, 
                                        new KeyedTimeBinComparator(null, comp), 
                                        bins, 
                                        keys,
                                        0);            
            tbg = curContext.createTimeBinGroup(interval, keys, bins);
        
            // The cast assumes the selected analyzer uses a VisitorAndVisitPresenter. If it does
            // not, the ClassCastException propagates out of cmd and main prints it.
            VisitorAndVisitPresenter presenter = (VisitorAndVisitPresenter)
                curContext.getPresenter();
            // chart2 and chart3 are built from the same group, title and "Hits" extractor; they
            // differ only in the sixth, boolean argument.
            chart = 
                StatisticsChartFactory.createPieChart(tbg,
                                              "Top 10 " 
                                              + curContext.getName() 
                                              + " " 
                                              +  interval.toString(),
                                              null,
                                              null,
                                              presenter.getTimeBinDataExtractor("Hits"),
                                              false, 
                                              null);
            fos = new FileOutputStream("chart2.png");
            chart.writeChartAsPNG(fos, width, height);
            fos.close();	
            
            chart = 
                StatisticsChartFactory.createPieChart(tbg,
                                              "Top 10 " 
                                              + curContext.getName() 
                                              + " " 
                                              +  interval.toString(),
                                              null,
                                              null,
                                              presenter.getTimeBinDataExtractor("Hits"),
                                              true, 
                                              null);
            fos = new FileOutputStream("chart3.png");
            chart.writeChartAsPNG(fos, width, height);
            fos.close();	
        }
            

        // Serves both as the map name handed to the PNG writer and as the base name of the .js
        // file written below.
        String imageMap = "chart4";

        // resSet is passed both as the main data and as the comparison data. Series 0 and 1 get
        // fixed colours.
        chart = 
            StatisticsChartFactory.createBarChartWithCompare(resSet,
                                                     curContext.getName(),
                                                     null,
                                                     null,
                                                     null,
                                                     resSet,
                                                     null);
        chart.setSeriesColor(0, Color.blue);
        chart.setSeriesColor(1, Color.pink);

	fos = new FileOutputStream("chart4.png");

        StringBuffer htmlMap = new StringBuffer();
        // This overload renders the PNG and appends the image-map markup to htmlMap, which is then
        // written to chart4.js.
        chart.writeChartAsPNG(fos, width, height, imageMap, htmlMap);
	fos.close();
	fos = new FileOutputStream(imageMap + ".js");
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos));
        pw.print(htmlMap.toString());
        pw.close();

        // Opens a window showing the comparison chart on every save, so the two scripted saves in
        // main open two windows before the prompt.
        JFrame frame = 
        StatisticsChartFactory.createWindow(chart);
        
        frame.setVisible(true);
    } 

    /**
     * Command-line arguments go only to createManager. If no manager is obtained, it prints the
     * abort message and returns.
     */
    public static void main(String[] argv) {
        try {
            TextPresentation pres = new TextPresentation();
            pres.createManager(argv);
            if (pres.manager != null) {
                pres.init();
                BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
                try{
                    // Each scripted sequence has its own try, so a failure in the first does not
                    // stop the second or the interactive loop.
                    pres.cmd("select type");
                    pres.cmd("available");
                    pres.cmd("res DAY");
                    pres.cmd("save "+"DAY_8_-1_20030925_0000_C");
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                try{
                    pres.cmd("select type");
                    pres.cmd("available");
                    pres.cmd("res DAY");
                    pres.cmd("save "+"DAY_8_-1_20030501_0000_C");
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                // The loop ends only through System.exit on a line starting with "quit", or
                // through an exception from reading that reaches the outer catch. Exceptions from
                // a single command are printed and the prompt returns.
                for (;;) {
                    System.out.print("> ");
                    String line = reader.readLine();
                    if (line.startsWith("quit")) {
                        System.exit(0);
                    }
                    try {
                        pres.cmd(line);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
            // Reached only when createManager left manager null, because the loop above never
            // falls through.
            System.err.println("No conf, aborting");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

/*
 * Builds the per-request state behind the statistics report pages and answers the page's questions
 * about it. The constructor gets the view configuration and manager from the GUI client and
 * URL-decodes category, report type and report. It also derives a time selection from the request
 * and reads the chart size, and this order matters: the calendar must exist before the time is
 * parsed, and the report is resolved last because it lists reports through the view. Later calls
 * compute top-list tables, result sets and PNG charts on demand and keep them in fields of this
 * instance. Charts are also stored in a servlet-context-wide timeout cache keyed by a name built
 * from the whole selection.
 */
package com.dorvavia.statistics.presentation.servlet;

import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.statistics.AnalyzerContext;
import com.dorvavia.statistics.KeyedTimeBin;
import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.Presenter;
import com.dorvavia.statistics.StatisticsResultSet;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinDataExtractor;
import com.dorvavia.statistics.TimeBinFilter;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.presentation.KeyPresenter;
import com.dorvavia.statistics.presentation.StatisticsGuiClientUtil;
import com.dorvavia.statistics.presentation.jfreechart.StatisticsChart;
import com.dorvavia.statistics.presentation.jfreechart.StatisticsChartFactory;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.statistics.visitor.RequestPath;
import com.dorvavia.util.ConfigurationException;
import com.dorvavia.util.TimeoutCache;
import com.dorvavia.util.TimeoutCacheFactory;
import com.dorvavia.util.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Several getters fill their field on first use and reuse it afterwards (reportTypes,
 * childTopList, reportResultSet, resultSetHasData), so one instance reflects one request and one
 * selection.
 */
public class ReportContext {

    protected final static String CLASS = ReportContext.class.getName();
    
    /**
     * Every log call passes CLASS explicitly through logp, entering or exiting, so records carry
     * this class as source.
     */
    protected final static Logger logger = Logger.getLogger(CLASS);
    
    /**
     * Default number of milliseconds for which cached data will be stored.
     */
    final static int DEFAULT_CACHE_TIME = 60000; 
    
    /**
     * The fully qualified prefix keeps this servlet context attribute apart from attributes set by
     * other code in the same context.
     */
    final static String RESULT_SET_CACHE_NAME = 
        "com.dorvavia.statistics.presentation.servlet.ReportContext.resultSetCache";
    
    /**
     * Servlet context attribute name for cache of rendered charts.
     */
    final static String CHART_CACHE_NAME = 
        "com.dorvavia.statistics.presentation.servlet.ReportContext.chartCache";
    
    /**
     * A non-empty value marks the request as a submitted form, which lets initTimeSelection honour
     * an absent "uselatest" flag; appendReportParameters writes "c" so generated links count as
     * submitted.
     */
    final static String submitParameterName = "x";

    /**
     * Taken from the "langPack" request attribute; when it is null, localize returns keys
     * unchanged.
     */
    ResourceBundle langPack;
    ServletViews views;
    
    PageContext context;
    
    /**
     * Read from the "locale" request attribute, so it is null when nothing set that attribute.
     */
    Locale locale;
    
    /**
     * URL-decoded request value; getCategory replaces null with the first configured category but
     * keeps any non-null value as given.
     */
    String category;
    /**
     * Filled on first getReportTypes call for the category current at that moment and never null
     * afterwards.
     */
    Set reportTypes;
    String reportType;
    private String[] reports;
    /**
     * Resolved once in the constructor through getReport(request), whose fallbacks end in "/", so
     * it is non-null after construction.
     */
    String report;
    
    Manager manager;
    /**
     * Holds the shared caches and also serves as the lock in getCache.
     */
    ServletContext servletContext;
    
    /**
     * The resolution one step below the selection's own (getLower), used as the bin size when
     * fetching result sets.
     */
    TimeResolution timeResolution;
    /**
     * Resolution of the selected period itself, from the "<prefix>_res" parameter, the view
     * default, or the parsed "_full" selection.
     */
    TimeResolution intervalResolution;
    TimeSelection timeSelection;
    long timeSelectionStart;

    /**
     * Chart size in pixels from the "width"/"height" parameters, defaulting to 640 by 400.
     */
    int chartWidth;

    int chartHeight;

    /**
     * Calendar-field values of the selected time; month follows Calendar's zero-based convention.
     */
    int year;
    int month;
    int week;
    int day;
    int hour;
    int minute;
    
    Object[][] childTopList;
    /**
     * The manager's calendar, used only as a prototype that getNewCalendar clones.
     */
    Calendar calendar;
    StatisticsResultSet reportResultSet;
    /**
     * Null means not yet computed; once set, both true and false are reused.
     */
    Boolean resultSetHasData;

    /**
     * Leaves views, manager, calendar and the time fields unset, so methods that consult them need
     * those fields filled first.
     */
    ReportContext() {
    }
    
    /**
     * Get a named time parameter for a time resolution in the request.
     * Returns null if not present (and possibly logs a warning).
     */
    public Integer getTimeParameterForResolution(ServletRequest request, int resolution) {
        // Builds the name from the prefix and TimeResolution's name for the code, so with the
        // default prefix "t" it is "t_" followed by that name.
        Integer time = null;
        String paramName = timeSelectionParameterName + "_" + 
            TimeResolution.getResolutionName(resolution);
        String timeStr = request.getParameter(paramName);
        logger.logp(Level.FINEST, CLASS, "getTimeResolutionParameter", "Getting time parameter",
                    new Object[] {paramName, timeStr});
        // An absent value and a non-numeric one both yield null, so callers apply the same
        // defaults to either; surrounding spaces are trimmed first.
        if (timeStr != null) {
            try {
                time = new Integer(Integer.parseInt(timeStr.trim()));
            } catch (NumberFormatException e) {
                logger.logp(Level.WARNING, CLASS, "getTimeParameterForResolution", "Invalid value for resolution",
                        new Object[] {timeStr});
            }
        }
        return time;
    }

    /**
     * Both branches hand the resolution a fresh calendar copy, so its date arithmetic never alters
     * the manager's calendar.
     */
    private void setIntervalResolutionFromRequest(ServletRequest request) {
        String timeResolutionName = request.getParameter(timeSelectionParameterName + "_res");
        if (timeResolutionName != null) {
            intervalResolution = 
                new TimeResolution(TimeResolution.parseResolutionName(timeResolutionName), getNewCalendar());
        } else {
            // getView resolves the category and report type, filling their defaults, even though
            // this runs from the constructor before the report is known.
            intervalResolution = getView().getDefaultTimeResolution(getNewCalendar());
        }
    }

    public void initTimeSelection(ServletRequest request) {
        String submit = request.getParameter(submitParameterName);
        // A first visit (no submit flag) always looks for the latest period with data; a submitted
        // form does so only when "uselatest" is non-empty.
        boolean useLatest = true;
        if (submit != null && submit.length() > 0) {
            String useLatestStr = request.getParameter("uselatest");
            if (useLatestStr == null || useLatestStr.length() == 0) {
                useLatest = false;
            }
        }
        
        // Must run before either branch below, since getLatestTimeWithData and
        // getTimeFromRequestParameters both read intervalResolution.
        setIntervalResolutionFromRequest(request);
        
        if (useLatest) {
            timeSelection = getView().getLatestTimeWithData(manager, intervalResolution);
            // Only year, month, day and hour are copied from the found period; week and minute
            // keep their current values.
            if (timeSelection != null) {
                Calendar cal = getNewCalendar();
                cal.setTime(timeSelection.getStartTimeAsDate());
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                day = cal.get(Calendar.DAY_OF_MONTH);
                hour = cal.get(Calendar.HOUR_OF_DAY);
            }
        }
        
        // Also reached when useLatest is true but the view found no period with data, so explicit
        // parameters or the current time take over.
        if (timeSelection == null) {
            getTimeFromRequestParameters(request);
        }
    }

    /**
     * Writes the time into the caller's calendar as a side effect and copies its fields, leaving
     * minute untouched.
     */
    public void setSelectedTime(Calendar cal, long time) {
        cal.setTime(new Date(time));
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        week = cal.get(Calendar.WEEK_OF_YEAR);
        day = cal.get(Calendar.DAY_OF_MONTH);
        hour = cal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Accepts two forms: a whole selection string in "<prefix>_full", or separate per-resolution
     * fields; only the second form honours the "nav" step.
     */
    public void getTimeFromRequestParameters(ServletRequest request) {
        long time = System.currentTimeMillis();
        Calendar cal = getNewCalendar();
        cal.setTime(new Date(time));
        
        String timeSelectionString = request.getParameter(getTimeSelectionParameterName() + 
                    "_full");
        if (timeSelectionString != null) {
            logger.logp(Level.FINEST, CLASS, "initTimeSelection",  "Time selection string", 
                        new Object[] {timeSelectionString});
            // Parses with the manager's calendar field rather than the local copy, and the parsed
            // selection's resolution overrides any "_res" value.
            timeSelection = TimeSelection.createTimeSelection(timeSelectionString.trim(), 
                        calendar);
            intervalResolution = timeSelection.getTimeResolution();
        } else {
            Integer param;
            boolean weekGiven = false;
            
            // Resolution codes: 16 year, 12 month, 10 week, 8 day, 6 hour, 2 minute
            param = getTimeParameterForResolution(request, 16);
            // A year is accepted only within 999 of the current year Y, that is Y-999 to Y+999;
            // otherwise every field comes from the current time.
            if ((param != null) &&
                (Math.abs(param.intValue() - cal.get(Calendar.YEAR)) < 1000)) {
                // With a year given, missing fields default to the start of that year: month 0,
                // week 0, day 1, hour 0, minute 0.
                year = param.intValue();
                param = getTimeParameterForResolution(request, 12);
                month = (param != null) ? param.intValue() : 0;
                param = getTimeParameterForResolution(request, 10);
                week = (param != null) ? param.intValue() : 0;
                weekGiven = (param != null);
                param = getTimeParameterForResolution(request, 8);
                day = (param != null) ? param.intValue() : 1;
                param = getTimeParameterForResolution(request, 6);
                hour = (param != null) ? param.intValue() : 0;
                param = getTimeParameterForResolution(request, 2);
                minute = (param != null) ? param.intValue() : 0;
            } else {
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                week = cal.get(Calendar.WEEK_OF_YEAR);
                day = cal.get(Calendar.DAY_OF_MONTH);
                hour = cal.get(Calendar.HOUR_OF_DAY);
                minute = cal.get(Calendar.MINUTE);
            }

            // Week resolution sets fields one by one because Calendar resolves the date from the
            // most recently set fields, so a given WEEK_OF_YEAR set last wins over the day of
            // month.
            if (intervalResolution.getResolution() == 10) {
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.DAY_OF_MONTH, day);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.YEAR, year);
                if (weekGiven) {
                    cal.set(Calendar.WEEK_OF_YEAR, week);
                }
            } else {
                // Seconds are zeroed so the time sits on a minute boundary before being snapped to
                // the interval start.
                cal.set(year, month, day, hour, minute, 0);
                logger.logp(Level.FINE, CLASS, "initTimeSelection", "Set calendar",
                            new Object[] {cal.getTime(), 
                                          new Integer(year), new Integer(month), new Integer(day), new Integer(hour)});
            }

            // Snaps the chosen moment to the start of the interval containing it, so any time
            // inside a period selects that whole period.
            long selectionStartTime = 
                intervalResolution.getStartTime(cal.getTime().getTime());
            // "next" or "previous" moves exactly one interval and refreshes the displayed fields;
            // any other value keeps the snapped start.
            String nav = request.getParameter("nav");
            if ("next".equals(nav)) {
                selectionStartTime = intervalResolution.getNextStartTime(selectionStartTime);
                setSelectedTime(cal, selectionStartTime);
            } else if ("previous".equals(nav)) {
                selectionStartTime = intervalResolution.getPreviousStartTime(selectionStartTime);
                setSelectedTime(cal, selectionStartTime);
            }
            timeSelection = new TimeSelection(intervalResolution, selectionStartTime);
            logger.logp(Level.FINEST, CLASS, "ReportContext", "Time selection",
                        new Object[] {timeSelection, cal.getTime()});
        }
    }
    
    /**
     * A non-numeric value is not caught here, so the NumberFormatException reaches the caller,
     * including the constructor; " 800 " yields 800 after trimming.
     */
    protected int getParameterAsInt(ServletRequest request, String parameterName, int defaultValue) {
        int value = defaultValue;
        String valueString = request.getParameter(parameterName);
        if (valueString != null) {
            value = Integer.parseInt(valueString.trim());
        }
        return value;
    }

    public ReportContext(ServletContext context, ServletRequest request, ServletResponse response) 
        throws NotBoundException, RemoteException, ConfigurationException 
    {
        locale = (Locale) request.getAttribute("locale");
        try {
            // ServiceNotAvailableException is wrapped in RemoteException so callers handle one
            // remote failure type for both lookups.
            views = 
                StatisticsGuiClientUtil.getClient(context).getViewConfiguration().getServletViews();
        } catch (ServiceNotAvailableException e) {
            throw new RemoteException("Could not get view configuration.", e);
        }
        try {
            manager = 
                StatisticsGuiClientUtil.getClient(context).getManager(); 
        } catch (ServiceNotAvailableException e) {
            throw new RemoteException("Could not get manager.", e);
        }
        
        logger.logp(Level.FINEST, CLASS, "ReportContext", "Got manager", new Object[] {manager});
        
        // Must be set before initTimeSelection, because getNewCalendar clones it for all time
        // parsing.
        calendar = manager.getCalendar();
        
        // The field initializers for the parameter names run before this constructor body, so the
        // defaults "cat" and "type" apply here.
        try {
            category = request.getParameter(getCategoryParameterName());
            // Decodes a second time on top of the container's decoding, matching
            // appendReportParameters, which URL-encodes these values before appending them.
            category = category == null ? null : URLDecoder.decode(category, "UTF-8");
            reportType = request.getParameter(getReportTypeParameterName());
            reportType = reportType == null ? null : URLDecoder.decode(reportType, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException("Java can't handle UTF-8, bailing out");
        }
        
        initTimeSelection(request);
        // Requires initTimeSelection to have set timeSelection, since it is dereferenced here
        // without a null check.
        timeResolution = timeSelection.getTimeResolution().getLower();
            
        logger.logp(Level.FINEST, CLASS, "ReportContext", "Time used",
                        new Object[] {timeSelection, timeResolution, 
                                        new Integer(year), new Integer(month), new Integer(day), new Integer(hour)});
        logger.logp(Level.FINEST, CLASS, "ReportContext", "Manager", new Object[] {manager});
        langPack = (ResourceBundle) request.getAttribute("langPack");
        servletContext = context;
        // Comes after category, type and time because getReport(request) asks the view for its
        // report list and default report.
        report = getReport(request);
        
        chartWidth = getParameterAsInt(request, getChartWidthParameterName(), 640);
        chartHeight = getParameterAsInt(request, getChartHeightParameterName(), 400);                    
    }
    
    /**
     * Looks up "statistics." plus the key; for resource "hits" that is "statistics.hits". A
     * missing entry, any lookup exception, or a bundle echoing the full key all fall back to the
     * bare resource.
     */
    public String localize(String resource) {
        logger.entering(CLASS, "localize", new Object[] {resource, langPack});
        String text = resource;
        String resourceName = "statistics." + resource;
        try {
            if (langPack != null) {
                try {
                    text = langPack.getString(resourceName);
                    if (resourceName.equals(text)) {
                        text = resource;
                    }
                } catch (Exception e) {
                }
            }
            return text;
        } finally {
            logger.exiting(CLASS, "localize", text);
        }
    }

    /**
     * Return the view of the currently active category/report type.
     */
    public ServletViewConfiguration getView() {
        // Resolves defaults for category and report type through their getters before looking the
        // view up.
        return getView(getCategory(), getReportType());
    }

    /**
     * Return the view of the the category/report type in the arguments.
     */
    public ServletViewConfiguration getView(String category, String reportType) {
        // Returns whatever ServletViews gives for the pair; getPresenter treats a null result as a
        // missing view.
        return views.getView(category, reportType);
    }
    
    public Manager getManager() {
        return manager;
    }
    
    /**
     * Get a presenter for selected category/type.
     */
    public Presenter getPresenter() {
        return getPresenter(getCategory(), getReportType());
    }
    
    /**
     * Get a presenter for the given category/type from the analyzer context
     * named by its view.
     */
    public Presenter getPresenter(String category, String reportType) {
        // The view names an analyzer context through its presenter name; a missing view or context
        // gives null with a warning, and null is what callers test for.
        logger.entering(CLASS, "getPresenter", new Object[] {category, reportType});
        Presenter presenter = null;
        try {
            ServletViewConfiguration view = views.getView(category, reportType);
            if (view != null) {
                String presenterName = view.getPresenterName();
                AnalyzerContext context = manager.getAnalyzerContext(presenterName);
                logger.logp(Level.FINER, CLASS, "getPresenter", "Analyzer context",
                            new Object[] {presenterName, context});
                if (context != null) {
                    presenter = context.getPresenter();
                } else {
                    logger.logp(Level.WARNING, CLASS, "getPresenter", "Trying to get data from missing presenter",
                                new Object[] {presenterName, category, reportType});
                }
            } else {
                logger.logp(Level.WARNING, CLASS, "getPresenter", "Trying to get data for missing category/report type",
                            new Object[] {category, reportType});
            }
        } finally {
            logger.exiting(CLASS, "getPresenter", presenter);
        }
        return presenter;
    }
        
    /**
     * Request parameter names; setters change them only for later reads, since the constructor has
     * already parsed the request.
     */
    String categoryParameterName = "cat";
    String reportTypeParameterName = "type";
    String reportParameterName = "rep";
    String chartWidthParameterName = "width";
    String chartHeightParameterName = "height";
    
    public String getCategoryParameterName() {
        return categoryParameterName;
    }

    public void setCategoryParameterName(String categoryParameterName) {
        this.categoryParameterName = categoryParameterName;
    }

    public String getReportTypeParameterName() {
        return reportTypeParameterName;
    }

    public void setReportTypeParameterName(String reportTypeParameterName) {
        this.reportTypeParameterName = reportTypeParameterName;
    }

    public String getReportParameterName() {
        return reportParameterName;
    }
        
    public void setReportParameterName(String reportParameterName) {
        this.reportParameterName = reportParameterName;
    }

    /**
     * Replaces the category with the first one ServletViews lists; with no categories it leaves
     * the field as it was, possibly null.
     */
    public void validateCategory() {
        logger.entering(CLASS, "validateCategory");
        try {
            Iterator categories = views.getCategories();
            if (categories.hasNext()) {
                category = (String) categories.next();
                logger.logp(Level.FINEST, CLASS, "getCategory", "Default category",
                            new Object[] {category});
            }
        } finally {
            logger.exiting(CLASS, "validateCategory", category);
        }
    }
    
    /**
     * Only a null category is defaulted; a non-null name not among the configured categories is
     * returned as given.
     */
    public String getCategory() {
        if (category == null) {
            validateCategory();
        }
        return category;
    }
    
    /**
     * An absent type set from the views becomes an empty set, so getReportType can call size and
     * contains without null checks.
     */
    public Set getReportTypes() {
        if (reportTypes == null) {
            logger.entering(CLASS, "getReportTypes");
            try {
                reportTypes = views.getReportTypes(getCategory());
                if (reportTypes == null) {
                    reportTypes = new HashSet();
                }
            } finally {
                logger.exiting(CLASS, "getReportTypes", reportTypes);
            }
        }
        return reportTypes;
    }
    
    /**
     * No check is made here; getReportType later swaps in a default if the value is not among the
     * category's types.
     */
    public void setReportType(String type) {
        reportType = type;
    }
    
    /**
     * Takes the first element in the set's iteration order; with an empty set the report type
     * stays unchanged and may remain null.
     */
    public void validateReportType(Set reportTypes) {
        logger.entering(CLASS, "validateReportType");
        try {
            if (reportTypes.size() > 0) {
                reportType = (String) reportTypes.iterator().next();
                logger.logp(Level.FINEST, CLASS, "getReportType", "Default report type",
                            new Object[] {reportType});
            }
        } finally {
            logger.exiting(CLASS, "validateReportType", reportType);
        }
    }
    
    /**
     * Also replaces a type that belongs to another category, since membership is tested against
     * the current category's set.
     */
    public String getReportType() {
        Set reportTypes = getReportTypes();
        if (reportType == null || !reportTypes.contains(reportType)) {
            validateReportType(reportTypes);
        }
        return reportType;
    }

    /**
     * Clear the report cache.
     */
    public void clearReports() {
        reports = null;
    }
    
    /**
     * Gives the presenter's raw list for the current type and selection with no view filtering or
     * sorting, or null without a presenter.
     */
    public String[] getUnfilteredReports() {
        String[] reports = null;
        
        Presenter presenter = getPresenter();
        if (presenter != null) {
            reports = presenter.getReports(getReportType(), getTimeSelection());
        }
        return reports;
    }

    /**
     * Get a sorted list of the available reports, filtered by the
     * view configuration.
     */
    public String[] getReports() {
        // The view's lister receives this context and may read any of its state; the result is
        // null when there is no view or lister, and an empty array when the lister returns null.
        logger.entering(CLASS, "getReports");
        String[] reports = null;

        try {
            ServletViewConfiguration view = getView();
            
            if (view != null) {
                ReportLister lister = view.getReportLister();
                if (lister != null) {
                    reports = lister.getReports(this);
                    ArrayList filtered = new ArrayList();
                    if (reports != null) {
                        for (int i = 0; i < reports.length; i++) {
                            // Keeps only keys the view's includeKey accepts before sorting.
                            if (view.includeKey(reports[i])) {
                                filtered.add(reports[i]);
                            }
                        }
                    }
                    // Natural String order, so for example "/a/b" sorts before "/b".
                    Collections.sort(filtered);
                    reports = (String[]) filtered.toArray(new String[] {});
                }
            }
            return reports;
        } finally {
            logger.exiting(CLASS, "getReports", reports);
        }
    }

    /**
     * Filter the reports by the given maximum depth, relative to the currently active report.
     */
    public String[] filterReports(String[] reports, int maxDepth) {
        return filterReports(reports, getReport(), maxDepth);
    }
        
    /**
     * Returns the input unchanged when it is null or maxDepth is not positive. Otherwise it keeps
     * a non-empty report when it equals this context's report field, its path length is at most
     * maxDepth, its path is an ancestor of selectedReport, or selectedReport's path isParentOf it.
     */
    public String[] filterReports(String[] reports, String selectedReport, int maxDepth) {
        logger.entering(CLASS, "filterReports", new Object[] {reports,
                                                              new Integer(maxDepth)});
        String[] selectedReports = reports;
        try {
            if (reports != null && maxDepth > 0) {
                if (reports != null) {
                    LinkedList list = new LinkedList();
                    for (int reportIdx = 0; reportIdx < reports.length; reportIdx++) {
                        String report = reports[reportIdx];
                        if (report != null && report.length() != 0) {
                            RequestPath reportPath = new RequestPath(report);
                            RequestPath thisPath = new RequestPath(selectedReport);
                            logger.logp(Level.FINEST, CLASS, "filterReports", "Checking report",
                                        new Object[] {new Integer(maxDepth),
                                                      new Integer(reportPath.getLength()),
                                                      reportPath.path});
                            // The first test compares with the report field, not selectedReport,
                            // so the context's own report is always kept.
                            if (report.equals(this.report) ||
                                reportPath.getLength() <= maxDepth ||
                                reportPath.isAncestorOf(thisPath) ||
                                thisPath.isParentOf(reportPath)) {
                                list.add(report);
                                logger.logp(Level.FINEST, CLASS, "filterReports", "Adding report",
                                            new Object[] {reportPath.path});
                            }
                        }
                    }
                    // The survivors are sorted, so the result order does not depend on the input
                    // order.
                    Collections.sort(list);
                    selectedReports = (String[]) list.toArray(new String[] {});
                }
            }
        } finally {
            logger.exiting(CLASS, "filterReports", selectedReports);
        }
        return selectedReports;
    }
    
    /**
     * Get a topList table for the children of the currently active report.
     */
    public Object[][] getChildTopListTable()
        throws RemoteException
    {
        // A null result is not remembered, so a missing table is recomputed on each call.
        if (childTopList == null) {
            childTopList = getChildTopListTable(getCategory(), getReportType(), getReport(), getTimeSelection());
        }
        return childTopList;
    }
    
    /**
     * Child keys come from the presenter for this context's reportType and report fields; bins are
     * copied only for keys in that child set that the view filter also accepts.
     */
    public TimeBinGroup getChildrenTimeBinGroup(Presenter presenter, TimeSelection time) {
        if (presenter == null) {
            logger.logp(Level.WARNING, CLASS, "getChildrenTimeBinGroup", "Missing presenter");
            return null;
        }
        
        // A HashSet gives constant-time contains in the filter, which runs once per bin.
        final Set children = new HashSet(Arrays.asList(presenter.getChildReports(reportType, report, time)));
        logger.logp(Level.FINEST, CLASS, "getChildrenTimeBinGroup", "Children",
                    new Object[] {children});
        AnalyzerContext analyzerContext = presenter.getAnalyzerContext();
        
        // Held in a final local so the anonymous filter below can capture it.
        final TimeBinFilter viewFilter = getView().getTimeBinFilter();
        
        TimeBinGroup data = analyzerContext.getFilteredTimeBinGroupCopy(
            time, 
            new TimeBinFilter() {
                public boolean accept(Object key, TimeBin bin) {
                    return children.contains(key) && viewFilter.accept(key, bin);
                }
            }, false);

        return data;
        
    }
    
    /**
     * Ranks all keys in the selection except the root key "/", subject to the view filter, or
     * returns null when presenter or data is missing.
     */
    public Object[][] getTopListTable(String category, String reportType, TimeSelection time) {
        Object[][] table = (Object[][]) null;
        
        ServletViewConfiguration view = getView(category, reportType);
        Presenter presenter = getPresenter(category, reportType);
        if (presenter != null) {
            // A non-null presenter implies a view here, since getPresenter returns null whenever
            // the view is missing.
            final TimeBinFilter viewFilter = view.getTimeBinFilter();
            TimeBinGroup data = presenter.getAnalyzerContext().getFilteredTimeBinGroupCopy(time, 
                new TimeBinFilter() {
                    public boolean accept(Object key, TimeBin bin) {
                        return !("/".equals(key.toString())) && 
                                viewFilter.accept(key, bin);
                    }
                } , false);
            if (data != null) {
                table = makeTopListTable(view, presenter, data);
            }
        }
        return table;
    }
    
    /**
     * Builds rows of [key, extracted value] in descending value order, or returns null when the
     * presenter has no extractor or the view no key presenter. The extractor is chosen by this
     * context's reportType field.
     */
    public Object[][] makeTopListTable(ServletViewConfiguration view, Presenter presenter, TimeBinGroup group) {
        logger.entering(CLASS, "makeTopListTable", new Object[] {view, presenter, group});
        Object[][] table = (Object[][]) null;
        try {
            final TimeBinDataExtractor extractor = presenter.getTimeBinDataExtractor(reportType);
            KeyPresenter keyPresenter = view.getKeyPresenter();

            if ((extractor != null) && (keyPresenter != null)) {
                // sortTimeBinGroup fills bins and keys in matching sorted order; both are sized to
                // the group's key count.
                TimeBin[] bins = new TimeBin[group.getKeyCount()];
                Vector keys = new Vector(group.getKeyCount());
                // Sort descending by extracted value
                presenter.getAnalyzerContext().sortTimeBinGroup(group, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        TimeBin bin1 = ((KeyedTimeBin)o1).bin;
                        TimeBin bin2 = ((KeyedTimeBin)o2).bin;
                        double value1 = extractor.extractData(bin1).doubleValue();
                        double value2 = extractor.extractData(bin2).doubleValue();
                        // Returns 1 when the first value is smaller, reversing natural order, so
                        // values 5, 9, 2 become rows 9, 5, 2; equal values compare as 0.
                        return  value1 < value2 ? 1 : (value1 == value2 ? 0 : -1);
                    }
                }, bins, keys, 0); 
                table = new Object[keys.size()][2];
                for (int i = 0; i < keys.size(); i++) {
                    logger.logp(Level.FINEST, CLASS, "makeTopListTable", "Making row",
                                new Object[] {new Integer(i), keys.get(i), bins[i]});
                    table[i][0] = keys.get(i);
                    table[i][1] = extractor.extractData(bins[i]);
                }
            } else {
                logger.logp(Level.FINE, CLASS, "makeTopListTable", "Extractor or key presenter missing",
                        new Object[] {extractor, keyPresenter});
            }
        } finally {
            logger.exiting(CLASS, "makeTopListTable", table);
        }
        return table;
    }
    
    /**
     * Presenter and view come from the category and type arguments; a missing presenter gives a
     * null group and therefore a null table.
     */
    public Object[][] getChildTopListTable(String category, String reportType, String report, TimeSelection time)
        throws RemoteException {
        logger.entering(CLASS, "getChildTopListTable", new Object[] {manager, 
                        category, reportType, report, time});
        Object[][] childTopList = (Object[][]) null;
        try {
            Presenter presenter = getPresenter(category, reportType);
            ServletViewConfiguration view = getView(category, reportType);
            TimeBinGroup childrenTBG = getChildrenTimeBinGroup(presenter, time);
            if (childrenTBG != null) {
                childTopList = makeTopListTable(view, presenter, childrenTBG);
            } else {
                logger.logp(Level.FINER, CLASS, "getChildTopListTable", "No time bin group");
            }
            
            return childTopList;
        } finally {
            logger.exiting(CLASS, "getChildTopListTable", childTopList);
        }
    }

    /**
     * Gets the report, which is the entity that is counted. Each
     * category/report type includes one or more entities. If not explicitly
     * requested, a default report is chosen.
     *
     * @return the entity that the counters have been incremented for, for
     *         example a page or producer name.
     */
    public String getReport() {
        return report;
    }

    /**
     * Calls getReports again, so the view's lister runs on every call; a null or empty list means
     * no report exists.
     */
    public boolean reportExists(String report) {
        String[] reports = getReports();
        boolean result = 
            ((reports != null && reports.length > 0) && Arrays.asList(reports).contains(report));
        return result;
    }
    
    /**
     * The fallback chain: requested "rep" if listed, else the view's default for the type, else
     * the first sorted report, else "/". With "rep" absent, no view default and reports {"/a",
     * "/b"}, the result is "/a".
     */
    public String getReport(ServletRequest request) {
        logger.entering(CLASS, "getReport");
        String report = null;
        try {
            String[] reports = getReports();
            
            // Get the requested report. If not present, take the default
            // entry. Verify that report is present in the list of available
            // reports, else, take the first in the report list.
            try {
                String useDefault = request.getParameter("default-report");
                // Any non-empty "default-report" value skips the requested report entirely.
                if (useDefault != null && useDefault.length() != 0) {
                    logger.logp(Level.FINE, CLASS, "getReport", "Using default report");
                } else {
                    logger.logp(Level.FINE, CLASS, "getReport", "Not using default");
                    report = request.getParameter(getReportParameterName());
                    report = report == null ? null : URLDecoder.decode(report, "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Java can't handle UTF-8, bailing out");
            }
            // Presence is checked against the filtered, sorted list from getReports, so a report
            // the view excludes falls back like an unknown one.
            if (report == null || !reportExists(report)) {
                // getView() runs before the reportType field is read and calls getReportType, so
                // the field is already defaulted here.
                report = getView().getDefaultReport(reportType);
                if (report == null) {
                    if (reports != null && reports.length > 0) {
                        report = reports[0];
                    } else {
                        report = "/";
                    }
                }
            }
            
            // The view's default and the first list entry can both be null, and this check keeps
            // the "/" guarantee in both cases.
            if (report == null) {
                report = "/";
            }
        } finally {
            logger.exiting(CLASS, "getReport", report);
        }
        return report;
    }

    /**
     * Gets the string representation of the report, for example a 
     * Producer or Page name, as presented by the current view.
     * @return the presented name of the entity that the counters have been
     *         incremented for.
     */
    public String getPresentedReport() {
        return getView().presentReport(getReport());
    }

    /**
     * Gets the string representation of the report type, in the current language.
     */
    public String getReportTypeLocalized() {
        // Uses the reportType field as the resource key, so the "statistics." prefix is added by
        // localize.
        return localize(reportType);
    }

    /**
     * Gets a string representation of the current time resolution, in the
     * current language.
     */
    public String getReportTimeName() {
        // The resolution's toString is the resource key that localize looks up.
        return getTimeName(getTimeResolution().toString());
    }

    /**
     * Gets a string representation of the named time resolution, in the
     * current language.
     */
    public String getTimeName(String resolution) {
        return localize(resolution);
    }
    
    /**
     * Gets a string representation of the current sub time resolution, in the
     * current language.
     */
    public String getReportSubPeriodName() {
        // timeResolution is already one step below the selection, so this names the level below
        // that.
        return getTimeName(getTimeResolution().getLower().toString());
    }

    /**
     * Gets a unique name for the report. Includes the category, report type and
     * report, as well as the time selection and time resolution of the report.
     */
    public String getReportAttributeName() {
        // Joins category, type, report, selection and resolution with "_#_", relying on their
        // toString forms, so any change in the selection yields a different cache key.
        String name = getCategory() + "_#_" + getReportType() + "_#_" + getReport() + "_#_" + 
            getTimeSelection() + "_#_" + getTimeResolution();

        logger.logp(Level.FINEST, CLASS, "getReportAttributeName", "Attribute name",
                    new Object[] {name});
        return name;
    }

    /**
     * Gets a unique name for the report, appended by the chart id, type and size.
     */
    public String getReportAttributeName(String id, String type, int width, int height)
        throws RemoteException {
        // Appends chart identity and size, for example "_main_pie_x640_y400" for id "main", type
        // "pie" and 640 by 400, so each size is cached separately.
        logger.entering(CLASS, "getReportAttributeName",
                    new Object[] {id, type, new Integer(width), new Integer(height)});
        String reportAttributeName = null;
        try {
            reportAttributeName = getReportAttributeName();
            reportAttributeName += "_" + id + "_" + type + "_x" + width + "_y" + height;
        } finally {
            logger.exiting(CLASS, "getReportAttributeName", reportAttributeName);
        }
        return reportAttributeName;
    }

    /**
     * Gets the named timeout cache stored in the servlet context. If it
     * doesn't exist, it is created.
     */
    public TimeoutCache getCache(String name) {
        // Locking the servlet context makes the check and create atomic, so concurrent requests
        // share one cache per name with a lifetime of DEFAULT_CACHE_TIME milliseconds.
        TimeoutCache cache;
        synchronized(servletContext) {
            TimeoutCache resultCache = (TimeoutCache) servletContext.getAttribute(name);
            
            if (resultCache == null) {
                resultCache = TimeoutCacheFactory.createClientCache(DEFAULT_CACHE_TIME);
                servletContext.setAttribute(name, resultCache);
            }
            cache = resultCache;
        }
        return cache;
    }

    /**
     * Looks the cache up only and never renders; it returns null when nothing is stored under the
     * key.
     */
    public RenderedChart getRenderedChart(String id, String type, int width, int height)
        throws RemoteException {
        RenderedChart rendered = null;
        logger.entering(CLASS, "getRenderedChart",
                    new Object[] {id, type, new Integer(width), new Integer(height)});
        try {
            TimeoutCache chartCache =
                getCache(CHART_CACHE_NAME);
        
            // -1 means use the chart size from the request
            if (width == -1) {
                width = getChartWidth();
            }
            if (height == -1) {
                height = getChartHeight();
            }
            String reportAttributeName;
            reportAttributeName = getReportAttributeName(id, type, width, height);
            rendered = (RenderedChart) chartCache.get(reportAttributeName);
        } finally {
            logger.exiting(CLASS, "getRenderedChart", rendered);
        }
        return rendered;
    }
    
    /**
     * Renders a pie from either a TimeBinGroup or a two-column key/value table; null data returns
     * null without caching.
     */
    public RenderedChart getRenderedPieChart(String id, int width, int height, Object data)
        throws RemoteException {
        logger.entering(CLASS, "getRenderedPieChart",
                    new Object[] {id, 
                                  new Integer(width), new Integer(height), data});
        RenderedChart rendered = null;
        try {
            TimeoutCache chartCache =
                getCache(CHART_CACHE_NAME);
        
            // Holding the chart cache lock across lookup, render and put stops two requests from
            // rendering and storing the same chart at once.
            synchronized(chartCache) {
                width = (width == -1) ? getChartWidth() : width;
                height = (height == -1) ? getChartHeight() : height;
                rendered = getRenderedChart(id, "pie", width, height);
    
                if (rendered == null) {
                    if (data != null) {
                        logger.logp(Level.FINER, CLASS, "getRenderedPieChart", "Rendering pie chart",
                            new Object[] {data});
                        StatisticsChart chart;
                        if (data instanceof TimeBinGroup) {
                            chart = StatisticsChartFactory.createPieChart((TimeBinGroup) data, getPresentedReport(),
                                getReportTypeLocalized(), getReportTimeName(), getDataExtractor(), false,
                                null);
                        } else if (data instanceof Object[][]) {
                            Object[][] table = (Object[][]) data;
                            // Only a PieChartView caps the slice count; other views chart every
                            // row.
                            if (getView() instanceof PieChartView) {
                                PieChartView view = (PieChartView) getView();
                                int chartItemLimit = view.getChartItemLimit();
                                if (table.length > chartItemLimit) {
                                    // The sum is taken before truncation. With a limit of 5 and 8
                                    // rows, rows 0 to 3 stay and row 4 becomes "Other", holding
                                    // rows 4 to 7 summed and truncated to a long.
                                    double other = sumColumnBeginningAtRow(table, 1, chartItemLimit - 1);
                                    table = limitChartData(table, view);
                                    // Needs langPack to be set and to hold "statistics.other", as
                                    // getString is called without a fallback here.
                                    table[chartItemLimit - 1][0] = langPack.getString("statistics.other"); // "Other";
                                    table[chartItemLimit - 1][1] = new Long((long) other);
                                }
                            }
                            // Presentation runs after limiting, so the "Other" label also passes
                            // through the view's presentKey.
                            table = presentTableKeys(table, 0);
                            logger.logp(Level.FINER, CLASS, "getRenderedPieChart", "Final contents",
                                    new Object[] {table});
                            chart = StatisticsChartFactory.createPieChart(table, getPresentedReport(),
                                    getReportTypeLocalized(), getReportTimeName(), getDataExtractor(), false,
                                    null);
                        } else {
                            // Anything other than the two supported forms is rejected before any
                            // rendering.
                            throw new ClassCastException("Pie chart data must be time bin group or Object[][], was " + data.getClass().getName());
                        }
                        
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        StringBuffer map = new StringBuffer();
                        try {
                            chart.writeChartAsPNG(out, width, height, "barchart", map);
                        } catch (IOException e) {
                            // ByteArrayOutputStream itself does not throw IOException, so reaching
                            // this means the chart writer failed.
                            throw new RuntimeException("IO exception writing to byte array, should be impossible! " + 
                                        e.getMessage());
                        }
                        rendered = new RenderedChart(out.toByteArray(), map.toString());
                        // The put key matches the lookup key, as width and height were resolved
                        // before both.
                        chartCache.put(getReportAttributeName(id, "pie", width, height), rendered);           
                    }
                }
            }
        } finally {
            logger.exiting(CLASS, "getRenderedPieChart", rendered);
        }
        
        return rendered;
    }
    
    /**
     * Sums one column from startRow to the last row; a startRow at or past the end gives 0.0. For
     * values 10, 7, 3, 2 and startRow 2 it returns 5.0. Each cell must be a non-null Number.
     */
    public static double sumColumnBeginningAtRow(Object[][] data, int column, int startRow) {
        double sum = 0.0d;
        for (int row = startRow; row < data.length; row++) {
            Number value = (Number) data[row][column];
            sum += value.doubleValue();
        }
        return sum;
    }
    
    /**
     * Create a copy of the input data with at most the number of rows from PieChartView.getChartItemLimit().
     */
    protected Object[][] limitChartData(Object[][] data, PieChartView view) {
        // Copies only the first two columns of the leading rows and shares their cell objects;
        // when no cut is needed the same array is returned.
        int limit = view.getChartItemLimit();
        if (data.length > limit) {
            // A fresh array on truncation means the caller's overwrite of the last row leaves the
            // input table untouched.
            Object[][] limitedData = new Object[limit][2];
            for (int i = 0; i < limit; i++) {
                limitedData[i][0] = data[i][0];
                limitedData[i][1] = data[i][1];
            }
            data = limitedData;
        }
        return data;
    }
    
    /**
     * Renders from getReportResultSet and caches under type "bar"; with no result set it returns
     * null and caches nothing.
     */
    public RenderedChart getRenderedBarChart(String id, int width, int height)
        throws RemoteException {
        RenderedChart rendered = null;
        logger.entering(CLASS, "getRenderedBarChart",
                    new Object[] {id, new Integer(width), new Integer(height)});
        try {
            TimeoutCache chartCache =
                getCache(CHART_CACHE_NAME);
        
            synchronized(chartCache) {
                width = (width == -1) ? getChartWidth() : width;
                height = (height == -1) ? getChartHeight() : height;
                rendered = getRenderedChart(id, "bar", width, height);
    
                if (rendered == null) {
                    StatisticsResultSet data = getReportResultSet();
                    if (data != null) {
                        StatisticsChart chart = 
                            StatisticsChartFactory.createBarChart(data, getPresentedReport(), getReportTypeLocalized(), getReportTimeName(), getDataExtractor(), null);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        StringBuffer map = new StringBuffer();
                        try {
                            chart.writeChartAsPNG(out, width, height, "barchart", map);
                        } catch (IOException e) {
                            throw new RuntimeException("IO exception writing to byte array, should be impossible! " + 
                                        e.getMessage());
                        }
                        rendered = new RenderedChart(out.toByteArray(), map.toString());
                        chartCache.put(getReportAttributeName(id, "bar", width, height), rendered);           
                    }
                }
            }
        } finally {
            logger.exiting(CLASS, "getRenderedBarChart", rendered);
        }
        
        return rendered;
    }

    /**
     * Reuses a stored result set; otherwise it needs presenter, report, selection and resolution,
     * and a null result is fetched again on the next call.
     */
    public StatisticsResultSet getReportResultSet() {
        logger.entering(CLASS, "getReportResultSet", 
                    new Object[] {this.report, timeSelection, timeResolution});
        try {
            String report = getReport();
            TimeSelection time = getTimeSelection();
            TimeResolution res = getTimeResolution();
            getReportAttributeName();
            Presenter presenter = getPresenter();
            
            if (reportResultSet != null) {
                logger.logp(Level.FINER, CLASS, "getReportResultSet",
                            "Cached result set found");
            } else if ((presenter != null) && (report != null) && (time != null) && (res != null)) {
                AnalyzerContext context = presenter.getAnalyzerContext();
                logger.logp(Level.FINEST, CLASS, "getReportResultSet", "Context",
                            new Object[] {context.getClass(), context});
                // Bins cover the whole selection at the finer timeResolution, limited to the
                // current report.
                reportResultSet = context.getSelectedTimeBins(time, res, report);
            } else {
                logger.logp(Level.FINER, CLASS, "getReportResultSet", "Something missing",
                            new Object[] {presenter, report, time, res});
            }
            return reportResultSet;
        } catch (RuntimeException e) {
            logger.throwing(CLASS, "getReportResultSet", e);
            throw e;
        } finally {
            logger.exiting(CLASS, "getReportResultSet", reportResultSet);
        }
    }
    
    /**
     * Get the total number of events or unique events per the current category and report type over
     * the whole currently selected time period for the active report.
     */
    public Number getReportTotalOverSelection() throws RemoteException {
        return getReportTotalOverSelection(getReport());
    }

    /**
     * Get the total number of events or unique events per the currently selected category and report
     * type over the whole currently selected time period for the named report.
     */
    public Number getReportTotalOverSelection(String reportName) throws RemoteException {
        // Reads the one bin for reportName from the group covering the whole selection; null when
        // there is no presenter, group or bin.
        Number total = null;
        Presenter presenter = getPresenter();
        if (presenter != null) {
            TimeBinDataExtractor extractor = presenter.getTimeBinDataExtractor(getReportType());
            AnalyzerContext context = presenter.getAnalyzerContext();
            TimeSelection selection = getTimeSelection();
            TimeBinGroup group = manager.getTimeBinGroup(context.getName(), selection, false);
            logger.logp(Level.FINEST, CLASS, "getReportTotalOverSelection", "Time bin group",
                        new Object[] {group, selection});
            if (group != null) {
                TimeBin timeBin = group.getTimeBin(reportName);
                if (timeBin != null) {
                    total = extractor.extractData(timeBin);
                }
            }
        }
        return total;
    }
    
    /**
     * Null when no presenter exists or it has no extractor for the current type.
     */
    public TimeBinDataExtractor getDataExtractor() throws RemoteException {
        TimeBinDataExtractor extractor = null;
        Presenter presenter = getPresenter();
        if (presenter != null) {
            extractor = presenter.getTimeBinDataExtractor(getReportType());
        }
        return extractor;
    }

    /**
     * Gets the current time resolution, for example month or week.
     */
    public TimeResolution getTimeResolution() {
        return timeResolution;
    }

    /**
     * Prefix of the request parameters holding the time selection.
     */
    String timeSelectionParameterName = "t";
    
    public String getTimeSelectionParameterName() {
        return timeSelectionParameterName;
    }
    
    public void setTimeSelectionParameterName(String timeSelectionParameterName) {
        this.timeSelectionParameterName = timeSelectionParameterName;
    }
    
    /**
     * Replaces only the selection; timeResolution, the year/month fields and any stored result set
     * are left as they were.
     */
    public void setTimeSelection(TimeSelection selection) {
        timeSelection = selection;
    }
    
    /**
     * Gets a complete time selection, including a time resolution, for example month,
     * and a time selection start time, for example July 2002.
     */
    public TimeSelection getTimeSelection() {
        return timeSelection;
    }

    /**
     * Gets the name of the height parameter for the chart.
     */
    public String getChartHeightParameterName() {
        return chartHeightParameterName;
    }
    
    /**
     * Gets the name of the width parameter for the chart.
     */
    public String getChartWidthParameterName() {
        return chartWidthParameterName;
    }

    /**
     * Gets the height of the chart to use.
     */
    public int getChartHeight() {
        return chartHeight;
    }
    
    /**
     * Gets the width of the chart to use.
     */
    public int getChartWidth() {
        return chartWidth;
    }

    /**
     * Builds a link that reproduces this context: category, type and report URL-encoded, the
     * selection string as "_full", and "x=c". Since a submitted request without "uselatest" skips
     * the latest-data lookup, the link reopens this exact period.
     */
    public URL appendReportParameters(URL baseURL) throws JspException, MalformedURLException, RemoteException {
        try {
            baseURL = URLUtil.appendQueryParameter(baseURL, getCategoryParameterName(),
                    URLEncoder.encode(getCategory(), "UTF-8"));
            baseURL = URLUtil.appendQueryParameter(baseURL, getReportTypeParameterName(),
                    URLEncoder.encode(getReportType(), "UTF-8"));
            baseURL = URLUtil.appendQueryParameter(baseURL, getReportParameterName(),
                    URLEncoder.encode(getReport(), "UTF-8"));
            baseURL = URLUtil.appendQueryParameter(baseURL, getTimeSelectionParameterName() + "_full",
                    getTimeSelection().toString());
            baseURL = URLUtil.appendQueryParameter(baseURL, submitParameterName, "c");
            return baseURL;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("JVM doesn't support UTF-8!!!!!!!");
        }
    }
  
    /**
     * Gets the current year in the time selection.
     */
    public int getYear() {
        return year;
    }
    
    /**
     * Gets the current month in the time selection, in internal
     * representation, which means that January is represented by 0.
     */
    public int getMonth() {
        return month;
    }
    
    /**
     * Gets the current day of month in the time selection.
     */
    public int getDay() {
        return day;
    }
    
    /**
     * Gets the current week of year in the time selection.
     */
    public int getWeek() {
        // Zero when a year was requested without a week, and not updated by the latest-data path.
        return week;
    }
    
    /**
     * Gets the current hour in the time selection.
     */
    public int getHour() {
        return hour;
    }

    /**
     * Gets the locale taken from the request.
     */
    public synchronized Locale getLocale() {
        return locale;
    }

    /**
     * Drops the last path element through RequestPath.sub; a path of length zero, or no report,
     * gives null.
     */
    public String getParentReport() {
        String parent = null;
        if (report != null) {
            RequestPath path = new RequestPath(report);
        
            if (path.getLength() > 0) {
                parent = path.sub(path.getLength() - 1).toString();
            }
        }
        return parent;
    }

    public ServletViews getServletViews() {
        return views;
    }

    public void setLang(ResourceBundle bundle) {
        langPack = bundle;
    }
    

    /**
     * Returns a new table whose key column holds the view's presented form; other cells are
     * shared. The width comes from row 0, so the table needs at least one row and rows at least
     * that wide.
     */
    public Object[][] presentTableKeys(Object[][] table, int keyColumn) {
        logger.entering(CLASS, "presentTableKeys", new Object[] {table, new Integer(keyColumn)});
        Object[][] newTable = new Object[table.length][table[0].length];
        try {
            for (int row = 0; row < table.length; row++) {
                System.arraycopy(table[row], 0, newTable[row], 0, newTable[row].length);
                newTable[row][keyColumn] = getView().presentKey(table[row][keyColumn]);
            }
            return newTable;
        } finally {
            logger.exiting(CLASS, "presentTableKeys", newTable);
        }
    }

    /**
     * A clone keeps the manager calendar's zone and settings, set to now, so callers may change it
     * freely; without one it uses the platform default zone and locale.
     */
    public Calendar getNewCalendar() {
        Calendar result = null;

        if (calendar != null) {
            result = (Calendar) calendar.clone();
        } else {
            result = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
        }

        result.setTimeInMillis(System.currentTimeMillis());
        return result;
    }

    /**
     * Returns true if the result set contains data.
     */
    public boolean getResultSetHasData() {
        // True when any result carries a non-null time bin; false is stored too, so the result set
        // is scanned at most once.
        if (resultSetHasData == null) {
            StatisticsResultSet set = getReportResultSet();
            if (set != null) {
                int numResults = reportResultSet.getResultCount();
                for (int result = 0; result < numResults; result++) {
                    TimeBin bin = reportResultSet.getResult(result).getTimeBin();
                    if (bin != null) {
                        resultSetHasData = new Boolean(true);
                    }
                }
            }
            if (resultSetHasData == null) {
                resultSetHasData = new Boolean(false);
            }
        }
        return resultSetHasData.booleanValue();
    }

    /**
     * Returns the instance a page stored as "context" in page scope, or null when none was stored
     * there.
     */
    public static ReportContext getReportContext(PageContext pageContext) {
        ReportContext context = 
            (ReportContext) pageContext.getAttribute("context", PageContext.PAGE_SCOPE);
        return context;
    }

    /**
     * Gets why no data is available for the current time selection.
     */
    public String whyIsThereNoTotal() {
        // Compares the selection's end with the current time from a fresh calendar.
        return whyIsThereNoTotal(getTimeSelection(), getNewCalendar().getTime().getTime());
    }
    
    /**
     * Returns a resource key, not text. With last time T, a call at T plus 30 minutes gives
     * "statistics.notyet", and at T plus 2 hours gives "statistics.missing"; exactly 3600000 ms
     * still gives "notyet".
     */
    static String whyIsThereNoTotal(TimeSelection selection, long time) {
        String message = "statistics.notyet"; // "The data is not yet available for this time period";
        long endTime = selection.getLastTime();
        // More than an hour after the selection ended, the data is considered missing
        if (time - endTime > 3600000L) {
            message = "statistics.missing"; // "Statistics missing for this period";
        }
        return message;
    }
}

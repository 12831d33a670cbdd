/*
 * Serves an HTTP GET interface over the statistics metrics server. Each request's parameters pick
 * a mode that clears counters, starts or stops JMX attribute monitoring, toggles boolean bean
 * attributes, lists beans, or renders metrics as HTML, text or csv pages, chart data or a merged
 * template. doGet first offers the request to the static resource helper, then doGetNormal reads
 * every parameter with defaults, resolves a time-bin group through getThinTimeBinGroup and
 * dispatches to a print method. The links those methods emit are built by buildUrl from the
 * current view's parameters, so following one sends a new request back to this same servlet. init
 * must succeed first, since it sets the server, resource helper, bean data source and date format
 * that every request uses.
 */
package com.dorvavia.metrics.impl.presentation;

import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.metrics.MetricsReporterServer;
import com.dorvavia.metrics.MetricsReporterServerManager;
import com.dorvavia.metrics.impl.HistogramTimeBin;
import com.dorvavia.metrics.impl.MBeanDataSource;
import com.dorvavia.metrics.impl.MetricsReporterMetaData;
import com.dorvavia.metrics.impl.StatisticsMetricsReporterServer;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that serves data from a StatisticsMetricsReporterServer.
 */
public class MetricsDataServlet extends HttpServlet {
	private static final long serialVersionUID = 6290557510747265863L;

	private final static Logger	LOG = LogUtil.getLog();

	/**
	 * Request parameter that, when false, suppresses page header and footer; doGetNormal also
	 * forces it off for any format other than html.
	 */
	private final static String HTMLHEADER = "htmlhead";

	/**
	 * "dist" (default) or "tlkeys".
	 */
	private final static String MENU = "menu";
	/**
	 * With a metric name given, "tlkeys" shows the timeline key list; any other value falls
	 * through to the overview or single-key distribution page.
	 */
	private final static String MENU_TIMELINEKEYLIST	= "tlkeys";
	private final static String MENU_DIST				= "dist";	
	
	/**
	 * Starts JMX monitoring of a bean attribute.
	 */
	private static final String MODE_ADDBEAN = "addbean";	
	
	/**
	 * Stops a bean that previously has been started for JMX monitoring,
	 * and displays remaining JMX beans
	 */
	private static final String MODE_STOPBEAN = "stopbean";
	
	/**
	 * The mode parameter name ("mode").
	 */
	private final static String MODE = "mode";	

	/**
	 * Clear all counters.
	 */
	private final static String MODE_CLEAR = "clear";	
	
	
	/**
	 * Create html output that is human readable.
	 */
	private final static String MODE_HUMAN = "human";	

	/**
	 * Output chart data.
	 */
	private final static String MODE_DATA = "data";	
	
	/**
	 * List all available beans.
	 */
	private final static String MODE_LISTBEANS = "listbeans";
	
	/**
	 * Enable/Disable Logging of metrics
	 */
	private final static String MODE_LOGMETRICS = "logmetrics";
	
	/**
	 * Enable/Disable Timing & Counting of Cache
	 */
	private final static String MODE_TIMER_CONTROL = "timercontrol";	
	
	/**
	 * "dist" or "timeline"
	 */
	private final static String SUBMODE = "submode";	

	/**
	 * Only consulted in data mode; any other submode, including none, produces list chart data.
	 */
	private final static String SUBMODE_DIST	 = "dist";
	private final static String SUBMODE_TIMELINE = "timeline";
	
	/** Requested format, e.g. "html" (default), "text" or "csv". */
	private final static String FORMAT = "fmt";
	/**
	 * "text" and "csv" are the only other recognized formats; any other value is rendered as html
	 * (style 2).
	 */
	private final static String FORMAT_HTML = "html";
	
	
	/**
	 * Metric name; when absent, the normal page is the list of all metrics.
	 */
	private static final String NAME = "name";
	
	/**
	 * Besides "op", parseOperations also reads "op1", "op2" and so on for multi-operation views.
	 */
	private static final String OPERATION = "op";

	/**
	 * Names which operation in a multi-operation view is the total; buildUrl uses it to choose the
	 * sort column, and a grouped metric name overrides the request value.
	 */
	private static final String TOTALOP = "totalop";

	/**
	 * Selects one bin inside a group; with a name and no key the overview table is shown instead.
	 */
	private final static String KEY = "key";
	/**
	 * Field plotted by list chart data; doGetNormal defaults it to "totalTime".
	 */
	private final static String FIELD = "field"; 
	
	/**
	 * The result set will be order by this parameter (see PrettyPrint).
	 */
	private static final String SORTCOLUMN = "col";

	/**
	 * If "true" => the result set is sorted ascending on
	 * the column defined by "col".
	 */
	private final static String SORTORDER = "asc";
	
	/**
	 * Passed as extra text to the TimerControl toggle table in doListBeans, beside its Counting
	 * and Timing toggles.
	 */
	private static final String TIMER_CONTROL_EXTRA_INFO = "Please note that " 
			+ "due to implementation details the following rules apply:\n"
			+ "<ul>\n"
			+ "<li>\n"
			+ "Enabling Timing will also enable Counting\n"
			+ "</li>\n"
			+ "<li>\n"
			+ "Disabling Counting will also disable Timing\n"
			+ "</li>\n"
			+ "</ul>\n";
	
	/**
	 * Show differentials for time line graphs.
	 */
	private final static String USEDIFF = "diff";
	
	/**
	 * Time resolution; getThinTimeBinGroup treats any value other than hour, second or forever,
	 * including none, as minute.
	 */
	private final static String TIMERES = "res";
	private final static String TIMERES_FOREVER = "forever";
	private final static String TIMERES_HOUR = "hour";
	private final static String TIMERES_MINUTE = "minute";
	private final static String TIMERES_SECOND = "second";
	
	/**
	 * The start time in milliseconds.
	 */
	private final static String STARTTIME = "start";
	
	/**
	 * Number of periods back from the start time; negative or missing means the latest bin.
	 */
	private final static String BACKPERIODS = "back";

	/**
	 * Name of a template resource; when present the response is the merged template regardless of
	 * mode.
	 */
	private final static String TEMPLATE = "template";

	/**
	 * Upper bound handed to the list chart XML; doGetNormal defaults it to 80.
	 */
	private final static String MAXVALUES = "maxvalues";

	/**
	 * Bean name read by addbean, stopbean and the two toggle modes; ATTRNAME and ATTRVALUE below
	 * complete those requests.
	 */
	public static final String BEANNAME = "bean";

	public static final String ATTRNAME = "attr";

	public static final String ATTRVALUE = "value";

	/**
	 * Set once in init; only a StatisticsMetricsReporterServer is accepted, so request handling
	 * can assume it is present.
	 */
	private StatisticsMetricsReporterServer	_server;
	/**
	 * Escaped request URI captured on the first request and kept afterwards; it is the base of
	 * every link this servlet writes.
	 */
	private String _myName;
	/**
	 * Answers requests for static files under the resource base before normal handling runs.
	 */
	private ServletClassLoaderResource _resources;
	private ServletContext _context;
	private MBeanDataSource _mBeanDataSource;
	/**
	 * Formats bin start times as "yyyy-MM-dd HH:mm" in the time zone of the thin manager's
	 * calendar.
	 */
	private ThreadLocalDateFormat _dateFormat;
	
	/**
	 * Builds the per-servlet state; a failure here leaves the servlet unusable, so doGet never
	 * runs without these fields.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		String resourceBase = getResourceBase();
		
		_context = config.getServletContext();
		_resources = new ServletClassLoaderResource(_context, resourceBase);
		
		MetricsReporterServer metricsReporterServer = MetricsReporterServerManager.getMetricsReporterServer();
			
		// A missing server or a different implementation throws UnavailableException, telling the
		// container this servlet cannot serve requests.
		if (!(metricsReporterServer instanceof StatisticsMetricsReporterServer)) {
			LOG.log(Level.WARNING,"The " +
					"metrics reporter service has not been initialized.");
			throw new UnavailableException("The " +
					"metrics reporter service has not been initialized.");
		}
		
		_server = (StatisticsMetricsReporterServer) metricsReporterServer;

		// The JMX data source reports through a reporter named "jmx" and is limited by the
		// optional "allowedDomains" init parameter.
		_mBeanDataSource = new MBeanDataSource(_server.createMetricsReporter("jmx"),
				config.getInitParameter("allowedDomains")
				);
		
		_dateFormat = new ThreadLocalDateFormat("yyyy-MM-dd HH:mm", _server.getThinManager().getCalendar().getTimeZone(), StatisticsMetricsReporterServer.LOCALE);
	}

	/**
	 * For a package a.b.c this returns "resources/a/b/c"; static files and templates are both
	 * looked up under this folder.
	 */
	private String getResourceBase() {
	    return "resources/" + getClass().getPackage().getName().replace('.', '/');
    }
	
	/**
	 * Any exception from either path is logged with the request URI instead of being passed to the
	 * container, so the client gets whatever was written before the failure.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			// checkGet returns true when it has already answered the request as a static resource.
			if (!_resources.checkGet(req, resp)) {
				doGetNormal(req, resp);
			}
		} catch (Exception e) {
		    LOG.log(Level.WARNING, "Failed to dispatch " + req.getRequestURI(), e);
		}
	}
	
	/**
	 * Only called if the resource servlet was not matching the request.
	 */
	protected void doGetNormal(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// All values go through the parse helpers, so empty strings fall back to the defaults
		// given here.
		String name = getParameter(req, NAME, null);
		String mode = getParameter(req, MODE, MODE_HUMAN);
		String menu = getParameter(req, MENU, MENU_DIST);
		boolean htmlHeader = getBooleanParameter(req, HTMLHEADER, true);
		String subMode = getParameter(req, SUBMODE, null);
		String format = getParameter(req, FORMAT, FORMAT_HTML);
		// A single-operation view defaults to operation "p"; multiOp below has no such default.
		String op = getParameter(req, OPERATION, "p");
		String key = getParameter(req, KEY, null);
		String timeRes = getParameter(req, TIMERES, null);
		String templateName = getParameter(req, TEMPLATE, null);
		int sortCol = getIntParameter(req, SORTCOLUMN, 0);
		boolean sortOrder = getBooleanParameter(req, SORTORDER, false);
		// -1 for both back periods and start time selects the latest bin.
		int backPeriods = getIntParameter(req, BACKPERIODS, -1);
		long startTime = getLongParameter(req, STARTTIME, -1L);
		String field = getParameter(req, FIELD, "totalTime");
		String totalOp = getParameter(req, TOTALOP, null);
		int maxValues = getIntParameter(req, MAXVALUES, 80);
		boolean useDiff = getBooleanParameter(req, USEDIFF, false);
		// For example op=get&op1=put yields {"get", "put"}.
		String multiOp[] = parseOperations(req);
		String prettyName;
		if (_myName == null) {
			_myName = escapeHtml(req.getRequestURI());
		}
		_mBeanDataSource.log();

		// For a grouped name, element 0 is the display name and element 2 the total operation,
		// which replaces any totalop parameter.
		if (_server.isGroupedName(name)) {
			String nameGroupTotalOp[];
			nameGroupTotalOp = _server.getNameAndGroupAndTotalOpFromGroupedName(name);
			prettyName = nameGroupTotalOp[0];
			totalOp = nameGroupTotalOp[2];
		} else {
			prettyName = name;
		}

		// 0 = text, 1 = csv, 2 = html
		int style = 2;
		if ("text".equals(format)) {
			style = 0;
		} else if ("csv".equals(format)) {
			style = 1;
		}
		if (style == 2) {
			resp.setContentType("text/html");
		}

		// Header and footer are HTML, so text and csv output never gets them.
		if (style != 2) {
			htmlHeader = false;
		}
		
		// After setting the attribute the request continues as a bean listing, so the response
		// shows the toggle tables with their new state.
		if (mode.equals(MODE_LOGMETRICS) 
				|| mode.equals(MODE_TIMER_CONTROL))
		{
			setBooleanAttribute(req, resp);
			mode = MODE_LISTBEANS;
		}
		
		if(mode.equals(MODE_LISTBEANS)){
			doListBeans(resp, htmlHeader);
			return;
		}

		// Clear, addbean and stopbean each perform their action and then continue as human mode,
		// so the metrics page is rendered below.
		if (mode.equals(MODE_CLEAR)) {
			_server.clear();
			mode = MODE_HUMAN;
		}
		
		if (mode.equals(MODE_ADDBEAN)){
			addBean(req, resp);
			mode = MODE_HUMAN;
		}
		
		if (mode.equals(MODE_STOPBEAN)){
			stopBean(req, resp, htmlHeader);
			mode = MODE_HUMAN;
		}

		// Resolved once for the template and page paths; it is null when name or op is missing,
		// and each printer handles that case.
		ThinTimeBinGroup tbg = getThinTimeBinGroup(name, op, timeRes, startTime, backPeriods);

		// A template wins over every remaining mode; note that the sort flag is passed inverted
		// here.
		if (templateName != null) {
			printTemplate(resp, templateName, tbg, name, prettyName, op, key, format, style, sortCol, !sortOrder, timeRes, backPeriods, req);
			return;
		}

		// Data mode fetches one group per operation from parseOperations; entries may be null and
		// the chart printers accept that.
		if (mode.equals(MODE_DATA)) {
			ThinTimeBinGroup tbgs[] = new ThinTimeBinGroup[multiOp.length];
			for (int i = 0; i < multiOp.length; i++) {
				tbgs[i] = getThinTimeBinGroup(name, multiOp[i], timeRes, startTime, backPeriods);
			}
			
			PrintWriter pw = resp.getWriter();
			if (SUBMODE_DIST.equals(subMode)) {
				printChartDistributionData(pw, tbgs, multiOp, totalOp, sortCol, sortOrder, prettyName, key);
			} else if (SUBMODE_TIMELINE.equals(subMode)) {
				printTimelineData(pw, timeRes, name, multiOp, totalOp, sortCol, sortOrder, useDiff, prettyName, key);
			} else {
				printChartListData(pw, tbgs, multiOp, totalOp, sortCol, sortOrder, name, field, maxValues);
			}
			return;
		}

		// Without a name the metrics list is shown; otherwise the key list menu, the overview
		// table (no key) or a single bin's distribution.
		if (name == null) {
			PrintWriter pw = resp.getWriter();
			if (htmlHeader) {
				printHeader(pw);
			}
			printList(pw);
			if (htmlHeader) {
				printFooter(pw);
			}
		} else if (menu.equals(MENU_TIMELINEKEYLIST)) {
			PrintWriter pw = resp.getWriter();
			if (htmlHeader) {
				printHeader(pw);
			}
			printTimelineKeyList(pw, timeRes, name, multiOp, totalOp, prettyName);
			if (htmlHeader) {
				printFooter(pw);
			}
		} else {
			if (key == null) {
				PrintWriter pw = resp.getWriter();
				if (htmlHeader) {
					printHeader(pw);
				}
				printOverview(pw, tbg, name, op, prettyName, format, style, sortCol, sortOrder, timeRes, startTime, backPeriods);
				if (htmlHeader) {
					printFooter(pw);
				}
			} else {
				PrintWriter pw = resp.getWriter();
				if (htmlHeader) {
					printHeader(pw);
				}
				printDistribution(pw, tbg, name, op, key, prettyName, format, style, timeRes, backPeriods);
				if (htmlHeader) {
					printFooter(pw);
				}
			}
		}
	}
	
	/**
	 * Stops at the first missing index, so op, op1 and op3 yield only the first two; empty or
	 * "null" values also stop it, and no op at all gives an empty array.
	 */
	private String[] parseOperations(HttpServletRequest req) {
		List<String> opList = new ArrayList<String>();
		for (int i = 0; true; i++) {
			String paramName = OPERATION;
			if (i > 0) {
				paramName += i;
			}
			String q = getParameter(req, paramName, null);
			if (q == null) {
				return opList.toArray(new String[0]);
			}
			opList.add(q);			
		}
	}	

	/**
	 * Toggle tables appear only with the HTML header and when the context init parameter
	 * "p.applicationName" is set; the bean list itself is always written.
	 */
	private void doListBeans(HttpServletResponse resp, boolean htmlHeader) throws IOException {
		PrintWriter pw = resp.getWriter();
		if (htmlHeader) {
			printHeader(pw);

			String applicationName = getServletContext().getInitParameter("p.applicationName");
			
			if (applicationName != null){
				_mBeanDataSource.printToggleTable(_myName + "?" + MODE + "=" + MODE_LOGMETRICS + "&amp;" + BEANNAME + "=", 
						applicationName, "LogMetrics", "LogMetrics", pw);
				
				_mBeanDataSource.printToggleTable(_myName + "?" + MODE + "=" + MODE_TIMER_CONTROL + "&amp;" + BEANNAME + "=", 
						applicationName, "TimerControl", "CacheTimer", 
						new String[] { "Counting", "Timing" },
						TIMER_CONTROL_EXTRA_INFO,
						pw);
			}
		}
		pw.println("<h2>Click link to add monitoring</h2>");
		// The link prefix ends in "&amp;" so that printAll can append the bean and attribute
		// parameters to each link.
		_mBeanDataSource.printAll(_myName + "?" + MODE + "=" + MODE_ADDBEAN +"&amp;", pw);
		if (htmlHeader) {
			printFooter(pw);
		}
	}

	/**
	 * Does nothing unless both bean and attribute names are supplied; after starting a monitor it
	 * logs without condition.
	 */
	private void addBean(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String beanName = getParameter(req, BEANNAME, null);
		String attrName = getParameter(req, ATTRNAME, null);
		
		if (beanName != null && attrName != null) {
			_mBeanDataSource.startMonitor(beanName, attrName);
			_mBeanDataSource.logUnconditional();
		}
	}
	
	/**
	 * Writes its own page: header, a confirmation when both names are given, then the full bean
	 * list with addbean links.
	 */
	private void stopBean(HttpServletRequest req, HttpServletResponse resp, boolean htmlHeader) throws IOException {
		PrintWriter pw = resp.getWriter();
		String beanName = getParameter(req, BEANNAME, null);
		String attrName = getParameter(req, ATTRNAME, null);
		
		if (htmlHeader) {
			printHeader(pw);
		}
		
		if (beanName != null && attrName != null) {
			_mBeanDataSource.stopMonitor(beanName, attrName);
			pw.println("Stopped monitoring of " + escapeHtml(beanName) + ", " + escapeHtml(attrName) + "<br />");
		}
		_mBeanDataSource.printAll(_myName + "?" + MODE + "=" + MODE_ADDBEAN+ "&amp;", pw);
		if (htmlHeader) {
			printFooter(pw);
		}
	}	

	
	/**
	 * Boolean.valueOf yields true only for "true" in any letter case, so a missing or other value
	 * sets the attribute to false.
	 */
	private void setBooleanAttribute(	HttpServletRequest request,
												HttpServletResponse response) 
	{
		String beanName = getParameter(request, BEANNAME, null);
		String attributeName = getParameter(request, ATTRNAME, null);
		String booleanValusStr = getParameter(request, ATTRVALUE, null);
		
		_mBeanDataSource.setAttribute(beanName, attributeName, 
				Boolean.valueOf(booleanValusStr));
	}
	
	private void printHeader(PrintWriter pw) {
		printHeader(pw, "Metrics");
	}

	/**
	 * Opens the html and body elements that printFooter closes, so every caller pairs the two; the
	 * title is written unescaped and the only caller passes a constant.
	 */
	private void printHeader(PrintWriter pw, String title) {
		pw.println("<!DOCTYPE HTML>");
		pw.println("<html>");
		pw.println("<head>");
		pw.println("<title>"+title+"</title>");
		
		pw.println("<script src='../polopolydevelopment-auth/frameworks/jquery/jquery.js'></script>");
		
		pw.println("<link rel='stylesheet' type='text/css' href='../polopolydevelopment-auth/frameworks/twitter_bootstrap/css/bootstrap.min.css' />");
		pw.println("<script src='../polopolydevelopment-auth/frameworks/twitter_bootstrap/js/bootstrap.min.js'></script>");
		
		pw.println("<style type='text/css'>");
		pw.println("body { padding: 20px; }");
		pw.println("table.table th { /*text-transform:capitalize;*/ }");
		pw.println("table.table { margin-top: 20px; }");
		pw.println("</style>");

		pw.println("</head>");
		pw.println("<body>");
		pw.println("<p>");
		pw.println("<a class='btn btn-mini btn-inverse' href='../polopolydevelopment/'>Top</a>");
		pw.println("<a class='btn btn-mini btn-inverse' href='../polopolydevelopment-auth/logout'>Logout</a>");
		pw.println("</p>");
		pw.println(getNavigationHtml());
		pw.println("<br />");
		pw.println("<p><span class='label label-info'>Note</span>");
		pw.println("See the Developer's Guide on \"Profiling Dorvavia web applications\" " +
				"for information on how to enable metrics for the dispatcher.");
		pw.println("</p>");
		
	}

	/**
	 * Home points at the bare servlet URI, which shows the metrics list, and MBeans at the bean
	 * listing; template pages reuse this string.
	 */
	private String getNavigationHtml() {
	    return "<a href=\"" + _myName + "\">" + "Home" + "</a>"
		+ " <a href=\"" + _myName + "?" + MODE	+ "=" + MODE_LISTBEANS + "\">" + "MBeans" +"</a>";
	}

	private void printFooter(PrintWriter pw) {
		pw.println("</body>");
		pw.println("</html>");
	}

	/**
	 * Returns null when name or op is missing. With back periods of zero or more, a negative start
	 * becomes now; for example res=hour, back=2 calls getHour(name, op, now, 2). Forever ignores
	 * start and back in both branches.
	 */
	private ThinTimeBinGroup getThinTimeBinGroup(String name, String op, String timeRes, long startTime, int backPeriods) {
		if (name != null && op != null) {
			if (backPeriods >= 0) {
				if (startTime < 0) {
					startTime = System.currentTimeMillis();
				}
				
				if (TIMERES_HOUR.equals(timeRes)) {
					return _server.getHour(name, op, startTime, backPeriods);
				} else if (TIMERES_SECOND.equals(timeRes)) {
					return _server.getSecond(name, op, startTime, backPeriods);				
				} else if (TIMERES_FOREVER.equals(timeRes)) {
					return _server.getForever(name, op);				
				} else {
					return _server.getMinute(name, op, startTime, backPeriods);
				}
			} else {
				if (TIMERES_HOUR.equals(timeRes)) {
					return _server.getLatestHour(name, op);
				} else if (TIMERES_SECOND.equals(timeRes)) {
					return _server.getLatestSecond(name, op);
				} else if (TIMERES_FOREVER.equals(timeRes)) {
					return _server.getForever(name, op);
				} else {
					return _server.getLatestMinute(name, op);					
				}
			}
		}
		return null;
    }
	
	/**
	 * Writes one line per metric entry with its name, operation and four view links.
	 */
	private void printList(PrintWriter pw) {
		pw.println("<h2>List of metrics</h2>");
		
		MetricsReporterMetaData metricsMetaData[]	= _server.listMetrics();
		
		Map<String, String[]> seenGroups = new HashMap<String, String[]>();
		
		for (int i = 0 ; i < metricsMetaData.length ; i++){
			String name = metricsMetaData[i].getName();
			String operation = metricsMetaData[i].getOperation();
			
			String totalOp = null; 
			String opList[] = null;
			
			// Ok to only check the key = name#groupname
			// Key doesn't have to be unique 
			//  only Name + TotalOp
			
			String checkName = null;

			// A grouped entry shows its clean name, and its chart links carry every operation of
			// the same name and group, so the charts plot them side by side.
			if (_server.isGroupedName(name)) {
				String nameGroupTotalOp[];
				nameGroupTotalOp = _server.getNameAndGroupAndTotalOpFromGroupedName(name);
				String cleanName = nameGroupTotalOp[0];
				String groupName = nameGroupTotalOp[1];
				
				checkName = cleanName + "#" + groupName;				
				totalOp = nameGroupTotalOp[2];
			
				opList = getOpsList(metricsMetaData, cleanName, groupName);
				
				seenGroups.put(checkName, opList);
			
				pw.print(escapeHtml(cleanName) + ", " + escapeHtml(operation));
			} else {
				pw.print(escapeHtml(name) + ", " + escapeHtml(operation));
			}
			
			// The text view links to the hourly overview sorted by column 0; opList is null here
			// so the single op parameter is used.
			pw.println(" <a href=\""
					+ buildUrl(name, operation, null, FORMAT_HTML, 0, false, TIMERES_HOUR, -1, -1, null, totalOp, null)
					+ "\">(text)</a> ");

				// Bar graph links default to sort column 1, which buildUrl replaces with the total
				// operation's position when it is in opList.
				pw.println(" <a href=\""
					+ buildUrl(name, operation, null, FORMAT_HTML, 1, false, TIMERES_HOUR, -1, -1, null, totalOp, opList)
					+ "&amp;" + TEMPLATE + "=amcolumn-overview.html\">(hourly bar graph)</a> ");

				pw.println(" <a href=\""
					+ buildUrl(name, operation, null, FORMAT_HTML, 1, false, TIMERES_FOREVER, -1, -1, null, totalOp, opList)
					+ "&amp;" + TEMPLATE + "=amcolumn-overview.html\">(accumulated bar graph)</a> ");

				pw.println(" <a href=\""
					+ buildUrl(name, operation, null, FORMAT_HTML, 1, false, TIMERES_MINUTE, -1, -1, null, totalOp, opList)
					+ "&amp;" + MENU + "=" + MENU_TIMELINEKEYLIST
					+ "\">(line graph key list)</a> ");
			
			pw.println("<br>");
		}
        // The relative link "?mode=clear" resolves against the current page address.
        pw.println("<a href=\"?" + MODE + "=" + MODE_CLEAR + "\">Clear all metrics data</a>");
	}

	/**
	 * Collects, in metadata order, the operation of every grouped entry whose name parses to the
	 * same clean name and group; ungrouped entries never match.
	 */
	private String[] getOpsList(MetricsReporterMetaData[] metricsMetaData,
			String name, String group) {
		List<String> res = new ArrayList<String>();
		for (int i = 0; i < metricsMetaData.length; i++) {
			String n = metricsMetaData[i].getName();
			String op = metricsMetaData[i].getOperation();
			if (_server.isGroupedName(n)) {
				String nameGroupTotalOp[];
				nameGroupTotalOp = _server.getNameAndGroupAndTotalOpFromGroupedName(n);
				if (name.equals(nameGroupTotalOp[0]) && group.equals(nameGroupTotalOp[1])) {
					res.add(op);
				}
			}
		}	
		return res.toArray(new String[0]);
    }

	/**
	 * escapeHtml passes null through, so a missing part prints as "null", e.g. "no data for m get
	 * null".
	 */
	private void noData(PrintWriter pw, String name, String op, String key) {
		pw.println("no data for " + escapeHtml(name) + " " + escapeHtml(op) + " " + escapeHtml(key));
    }

	/**
	 * Prints a heading, navigation links and either the sortable bin table or a no-data line.
	 */
	private void printOverview(PrintWriter pw, ThinTimeBinGroup tbg,
	        String name, String op, String prettyName, String format, int style, int sortCol, boolean ascending, String timeRes,
	        long startTime, int backPeriods) {
		if (style == 2) {
			pw.println("<h2>");
		}

		if (style == 2) {
			pw.println(escapeHtml(prettyName) + ", " + escapeHtml(op));
		} else {
			pw.println(prettyName + ", " + op);
		}

		if (style == 2) {
			pw.println("</h2>");
		}
		
		// For the latest view the actual bin start is used, so the previous link counts back from
		// the bin being shown.
		if (backPeriods < 0 && tbg != null) {
			startTime = tbg.getTimeSelection().getStartTime();
		}
		
		printNavigation(pw, tbg, name, op, format, style, ascending, timeRes, startTime, backPeriods);

		if (tbg != null) {
			PrettyPrint pp = new PrettyPrint(tbg, style);
			pp.setSortColumn(sortCol, ascending);
						
			// Table links drop the start time again in the latest view, so sorting or opening a
			// key stays on the newest data.
			if (backPeriods < 0) {
				startTime = -1;
			}
						
			// The header link carries the opposite order, so clicking a column flips its sort; -1
			// omits col so the column index can be appended after the trailing "=".
			String headerUrl = buildUrl(name, op, null, format, -1, !ascending, timeRes, startTime, backPeriods, null, null, null)
				+ "&amp;" + SORTCOLUMN + "=";

			String keyUrl = buildUrl(name, op, null, format, -1, ascending, timeRes, startTime, backPeriods, null, null, null)
				+ "&amp;" + KEY + "=";
			
			pp.toTable(pw, headerUrl, keyUrl);
		} else {
			noData(pw, name, op, null);
		}
	}

	/**
	 * previous asks for max(0, back) + 1, so back -1 or 0 becomes 1 and back 3 becomes 4; next
	 * appears only for back above 0 and asks for back - 1; latest drops start and back.
	 */
	private void printNavigation(PrintWriter pw, ThinTimeBinGroup tbg, String name, String op, String format,
                            int style, boolean ascending, String timeRes, long startTime, int backPeriods) {
		if (style == 2) {
			pw.println("<h3>");
		}
		
		if (tbg != null) {
			pw.println(getDateTime(tbg.getTimeSelection()));
		}
		if (style == 2) {
			pw.println("</h3>");

			String previousUrl = buildUrl(name, op, null, format, -1, ascending, timeRes, startTime, Math.max(0, backPeriods) + 1,
			        null, null, null);
			pw.println("<a href=\"" + previousUrl + "\">previous</a>");
			
			if (backPeriods > 0) {
				String nextUrl = buildUrl(name, op, null, format, -1, ascending, timeRes, startTime, backPeriods - 1, null, null, null);
				pw.println("<a href=\"" + nextUrl + "\">next</a>");
			}
			
			String latestUrl = buildUrl(name, op, null, format, -1, ascending, timeRes, -1, -1, null, null, null);
			pw.println("<a href=\"" + latestUrl + "\">latest</a>");
			
			pw.println("<p>");
		}
    }

	/**
	 * Null and negative values are left out of the URL. Parameters are joined with "&amp;" because
	 * the result is placed inside HTML attributes.
	 */
	private String buildUrl(String name, String op, String key, String format, int sortCol, boolean ascending, String timeRes,
	        long startTime, int backPeriods, String field, String totalOp, String opList[]) {
		StringBuilder	buf	= new StringBuilder();
		buf.append(_myName);
		buf.append("?");
		appendParam(buf, NAME, name);
		// With an operation list, "op" is written by the loop below as op, op1, op2 instead of the
		// single value.
		if (opList == null) {
			appendParam(buf, OPERATION, op);
		}
		appendParam(buf, KEY, key);
		appendParam(buf, TIMERES, timeRes);
		appendParam(buf, FORMAT, format);
		appendParam(buf, FIELD, field);

		// The sort order is always written, as "true" or "false".
		appendParam(buf, SORTORDER, ascending);
		appendParam(buf, STARTTIME, startTime >= 0 ? String.valueOf(startTime) : null);
		appendParam(buf, BACKPERIODS, backPeriods >= 0 ? String.valueOf(backPeriods) : null);
		appendParam(buf, TOTALOP, totalOp);
		
		for (int i = 0; opList != null && i < opList.length; i++) {
			String paramName = OPERATION;
			if (i > 0) {
				paramName += i;
			};
		
			// The total operation's position becomes the sort column: opList {get, put, total}
			// with totalOp "total" gives col=3.
			if (totalOp != null && totalOp.equals(opList[i])) {
				sortCol = i + 1;
			}	
			
			appendParam(buf, paramName, opList[i]);			
		}
		appendParam(buf, SORTCOLUMN, sortCol >= 0 ? String.valueOf(sortCol) : null);
		
		return buf.toString();
	}

	/**
	 * Only the summary line is escaped for HTML; histogram bins add their ASCII art after it
	 * unescaped.
	 */
	private void printDistribution(PrintWriter pw, ThinTimeBinGroup tbg, String name, String op, String key, String prettyName,
	        String format, int style, String timeRes, int backPeriods) {
		ThinTimeBin tb;
		if (tbg != null && (tb = tbg.getThinTimeBin(key)) != null) {
			String line = prettyName + "-" + op + "-" + key + ": " + tb;
			pw.println(style == 2 ? escapeHtml(line) : line);
			if (tb instanceof HistogramTimeBin) {
				pw.println(((HistogramTimeBin) tb).toAsciiArt());
			}
		} else {
			noData(pw, name, op, key);
		}
    }

	/**
	 * Adds one data source per operation, marking the total one; the title is the start time of
	 * the first non-null group and stays null if every group is null.
	 */
	private void printChartListData(PrintWriter pw, ThinTimeBinGroup tbgs[], String ops[], 
									String totalOp, int sortCol, boolean ascending, String name,
									String fieldName, int maxValues)
		throws IOException 
	{
		Amcharts am = new Amcharts();
	
		String title = null;
		for (int i = 0; i < tbgs.length; i++) {
			boolean isTotalOp = (totalOp != null && totalOp.equals(ops[i]));
			String label = ops[i];
			am.addDataSource(tbgs[i], label, isTotalOp);
			
			if (title == null && tbgs[i]!= null) {
				title = getDateTime(tbgs[i].getTimeSelection());
			}
		}
		am.setSortColumn(sortCol, ascending);
		
		pw.println(am.toXML(title, fieldName, maxValues));
	}

	/**
	 * No source is marked as total here. Without a key, the first key of the first non-null group
	 * is used for every operation.
	 */
	private void printChartDistributionData(PrintWriter pw, ThinTimeBinGroup tbgs[], String ops[],
							String totalOp, int sortCol, boolean ascending, String name, String key)
		throws IOException 
	{
		Amcharts am = new Amcharts();
		for (int i = 0; i < tbgs.length; i++) {
			String label = ops[i];
			boolean isTotalOp = false;
			am.addDataSource(tbgs[i], label, isTotalOp);

			if (key == null && tbgs[i] != null) {
				Enumeration<?> e = tbgs[i].enumerateKeys();
				if (e.hasMoreElements())
					key = (String) e.nextElement();
			}	
		}
		
		// Entries stay null where a group is missing or its bin is not a histogram; the title's
		// time comes from the first histogram found, or is empty.
		HistogramTimeBin tbs[] = new HistogramTimeBin[tbgs.length];
		String timeStr = null;
		for (int i = 0; i < tbgs.length; i++) {
		    if (tbgs[i] != null) {
		        ThinTimeBin ttb = tbgs[i].getThinTimeBin(key);
		        if (ttb != null && ttb instanceof HistogramTimeBin) {
		            tbs[i] = (HistogramTimeBin)tbgs[i].getThinTimeBin(key);
		            if (timeStr == null) {
		                timeStr = getDateTime(tbgs[i].getTimeSelection());
		            }
		        }
		    }
		}
		if (timeStr == null) {
		    timeStr = "";
		}
		
		String title = key + ", " + name + " " + timeStr;

		pw.println(am.histogramToXML(tbs, title, ops));
	}
	
	/**
	 * Expects at least one operation; key discovery uses only ops[0], reading its latest bin at
	 * each of the four resolutions.
	 */
	private void printTimelineKeyList(PrintWriter pw, String timeRes, String name, String[] ops, String totalOp,
                            String prettyName) {
		
		pw.println("<h2>List of keys for " + escapeHtml(prettyName));

		for (int i = 0; i < ops.length; i++) {
			pw.println(escapeHtml(ops[i]));
			if (i + 1 < ops.length) {
				pw.println(", ");
			}
		}
		pw.println("</h2>");
				
		// Maps each key to flags telling at which resolutions, in timeResArr order, it has data.
		Map<String, boolean[]> keyMap = new HashMap<String, boolean[]>();
		String [] timeResArr = new String[] { TIMERES_FOREVER, TIMERES_HOUR, TIMERES_MINUTE, TIMERES_SECOND };
		
		for (int resIndex = 0; resIndex < timeResArr.length; resIndex++) {
		    String res = timeResArr[resIndex];
		    ThinTimeBinGroup tbg = getThinTimeBinGroup(name, ops[0], res, -1, -1);
		    if (tbg != null) {
		        Enumeration<?> e = tbg.enumerateKeys();
		        while (e.hasMoreElements()) {
		            String key = (String) e.nextElement();
		            boolean []hasData = keyMap.get(key);
		            if (hasData == null) {
		                hasData = new boolean[timeResArr.length];
		                keyMap.put(key, hasData);			
		            }
		            hasData[resIndex] = true;
		        }
		    }
		}
	
		// Sorting puts keys that extend an earlier key right after it; such a key prints only its
		// remainder, e.g. "a" then "a.b" shows "a" followed by ", b".
		String keyArr[] = keyMap.keySet().toArray(new String[0]);
		Arrays.sort(keyArr);
		String lastKey = null;
		String title = null;
		boolean skipName = false;
		for (int i = 0; i < keyArr.length; i++) {
			if (lastKey != null && keyArr[i].startsWith(lastKey)) {
				skipName = true;
				title = ", " + keyArr[i].substring(lastKey.length() + 1);				
			} else {
				skipName = false;
				title = null;
				lastKey = keyArr[i];
				pw.println("<br />");
			}
			
			
			if (!skipName) {
				pw.print(escapeHtml(keyArr[i]));
			} else {
				pw.print(escapeHtml(title));
			}
			pw.print(" ");			
				for (int resIndex = 0; resIndex < timeResArr.length; resIndex++) {
					boolean []hasData = keyMap.get(keyArr[i]);
					timeRes = timeResArr[resIndex];
					if (hasData[resIndex]) {
						// Each link opens the line chart template for all operations at that
						// resolution; the key is URL-encoded since it can hold any characters.
						String url = buildUrl(name, null, null, FORMAT_HTML, 1, false, timeRes, -1, -1, null, totalOp, ops)
							+ "&amp;" + TEMPLATE + "=amline-overview.html";
						pw.print("<a href=\"" + url + "&amp;" + KEY + "=" + encodeParamValue(keyArr[i]) + "\">("+timeRes+")</a> ");
					}
			}
		}
	}
	
	/**
	 * Builds 60 rows, oldest first: row i asks for 59 - i periods back from now, so the last row
	 * is the current period and each row has one column per operation.
	 */
	private void printTimelineData(PrintWriter pw, String timeRes, String name, String []ops, 
							String totalOp, int sortCol, boolean ascending, boolean useDiff,
							String prettyName, String key)
		throws IOException 
	{
		Amcharts am = new Amcharts();
		int n = 60;
		int table[][] = new int[n][ops.length];
		String[] labels = new String[n];
		Calendar c = _server.getThinManager().getCalendar();
		// The server's calendar is cloned so that setting times for labels does not change shared
		// state.
		c = (Calendar) c.clone();

		int[] lastValue = new int[ops.length];
		TimeSelection[] lastSelection = new TimeSelection[ops.length];

		long now = System.currentTimeMillis();		

		for (int i = 0; i < n; i++) {
			String xLabel = null;
			for (int f = 0; f < ops.length; f++) {
				ThinTimeBinGroup tbg = getThinTimeBinGroup(name, ops[f], timeRes, now, n - i - 1);
				if (tbg != null) {						
					c.setTime(new Date(tbg.getTimeSelection().getStartTime()));
					if (TIMERES_HOUR.equals(timeRes)) {
						xLabel = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
					} else if (TIMERES_SECOND.equals(timeRes)) {
						xLabel = String.valueOf(c.get(Calendar.MINUTE))
								+ "m"
								+ String.valueOf(c.get(Calendar.SECOND))
								+ "s";
					} else if (TIMERES_FOREVER.equals(timeRes)) {
						xLabel = "forever";
					} else {
						xLabel = String.valueOf(c.get(Calendar.MINUTE));
					}
	
					ThinTimeBin tb = tbg.getThinTimeBin(key);
					
					if (tb != null) {
						// A missing or unparseable count field counts as 0.
						String vStr = getCountField(tb);
						int v;
						try {
							v = Integer.parseInt(vStr);
						} catch (Exception e) {
							v = 0;
						}

						// With differences on, an operation's first row with data stays 0 and
						// later rows hold the change per 60 seconds: counts 100 then 160 one
						// minute apart give 60*60/60 = 60, and a rise of 360 across an hour gives
						// 6.
						if (useDiff) {
							if (lastSelection[f] != null) {
								int diff = v - lastValue[f];
								long secondsDiff = (tbg.getTimeSelection().getStartTime() - lastSelection[f].getStartTime()) / 1000;
								table[i][f] = (int)(diff  * 60 / secondsDiff);
							}
							
							lastSelection[f] = tbg.getTimeSelection();
							lastValue[f] = v;
						} else {
							table[i][f] = v;					
						}
					}
				}
			}
			// The label comes from the last operation that had a group; rows where none had one
			// get a blank label.
			if (xLabel != null) {
				labels[i] = xLabel;
			} else {
				labels[i] = String.valueOf(" ");
			}
		}

		am.printLineChartData(pw, labels, ops, table);
	}
	
	/**
	 * Returns the first non-null of "int0", "numberOfCalls" and "count", or null when the bin has
	 * none of them.
	 */
	public String getCountField(ThinTimeBin tb) {
		String vStr = tb.getField("int0");
		if (vStr != null) {
			return vStr;
		}
		vStr = tb.getField("numberOfCalls");
		if (vStr != null) {
			return vStr;
		}
		vStr = tb.getField("count");
		return vStr;
	}	
	
	/**
	 * The content type comes from the servlet context's MIME mapping for the template file name
	 * and is left unset when unmapped.
	 */
	private void printTemplate(HttpServletResponse resp, String templateName, 
									ThinTimeBinGroup tbg, String name, 
									String prettyName, String op, String key,
									String format, int style, int sortCol, boolean ascending, 
									String timeRes, int backPeriods, HttpServletRequest request)
		throws IOException 
	{
		String mime = _context.getMimeType(templateName);
		if (mime != null) {
			resp.setContentType(mime);
		}
		
		// The template is loaded on every request, then merged with defaults, escaped request
		// parameters under "request.parameter." and the group's start time under
		// "tbg.timeselection".
		NanoTemplateProvider provider  = new ResourceNanoTemplateProvider(getResourceBase());
		NanoTemplate t = provider.getTemplate(templateName);
		Map<String, String> values = new HashMap<String, String>();
		populateDefaults(values, prettyName);
		populate(values, request.getParameterMap(), "request.parameter.");
		populate(values, tbg, "tbg.");
		PrintWriter	pw = resp.getWriter();
		pw.println(t.merge(values));
	}
	
	/**
	 * Loads templates through the class loader under the given resource base and passes itself to
	 * each NanoTemplate as its provider; an IOException yields null.
	 */
	class ResourceNanoTemplateProvider implements NanoTemplateProvider {
		private String _resourceBase;
		
		

		public ResourceNanoTemplateProvider(String resourceBase) {
	        _resourceBase = resourceBase;
        }


		public NanoTemplate getTemplate(String fileName) {
			try {
				ClassLoaderResource clr = new ClassLoaderResource();
				String path = clr.buildResourcePath(fileName, _resourceBase);
				String template = clr.getFileAsString(path, (String)null);
		
				NanoTemplate t = new NanoTemplate(template, this);
				
				return t;
			} catch (IOException e) {
				return null;
			}
		}
	}

	/**
	 * Besides storing the value under prefix plus name, keeps two running comma lists: on an empty
	 * map, put(m, "html.", "title", "MetricsData") sets template.keys to "html.title" and
	 * template.values to "html.title=MetricsData", and later calls append to both.
	 */
	private void put(Map<String, String> target, String prefix, String name, String value) {
		String key = prefix + name;
		target.put(key, value);
		
		String ALLKEYS = "template.keys";
		String allKeys = target.get(ALLKEYS);
		if (allKeys == null) allKeys = "";
		else allKeys += ",";
		allKeys += key;
		target.put(ALLKEYS, allKeys);

		String ALLKEYVALUES = "template.values";
		String allValues = target.get(ALLKEYVALUES);
		if (allValues == null) allValues = "";
		else allValues += ",";
		allValues += key + "=" + value;
		target.put(ALLKEYVALUES, allValues);
	}

	/**
	 * Formats with the thread-local formatter set up in init, so concurrent requests do not share
	 * one formatter.
	 */
	private String getDateTime(TimeSelection sel){
		return _dateFormat.format(sel.getStartTime());
	}
	

	/**
	 * A null group adds nothing, so templates then lack "tbg.timeselection".
	 */
	private void populate(Map<String, String> target, ThinTimeBinGroup tbg, String prefix) {
	    if (tbg != null) {
	        put(target, prefix, "timeselection", getDateTime(tbg.getTimeSelection()));
	    }
    }

	/**
	 * For array values only the first element is kept; key and value are HTML-escaped before being
	 * stored.
	 */
	private void populate(Map<String, String> target, Map<?, ?> src, String prefix) {
	    for (Iterator<?> i = src.keySet().iterator(); i.hasNext();) {
	    	String key = (String) i.next();
	    	Object v = src.get(key);
	    	String str = null;
	    	if (v instanceof String) {
	    		str = (String)v;
	    	} else if (v instanceof String[]) {
	    		str = ((String[])v)[0];
	    	} else {
	    		str = String.valueOf(v);
	    	}
	    	
	    	put(target, prefix, escapeHtml(key), escapeHtml(str));
	    }
    }

	/**
	 * prettyName is escaped here, while _myName was already escaped when captured.
	 */
	private void populateDefaults(Map<String, String> target, String prettyName) {
	    put(target, "html.", "title", "MetricsData");
	    put(target, "template.", "metrics", _myName);
	    put(target, "html.", "navigation", getNavigationHtml());
	    put(target, "meta.", "prettyname", escapeHtml(prettyName));
	}

	/**
	 * Null passes through; the five characters below are replaced with entities, e.g. a<b becomes
	 * a&lt;b.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Form encoding, so a space becomes '+'; UTF-8 is required on every Java platform, so the
	 * catch is not expected to run.
	 */
	private static String encodeParamValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}




	/**
	 * Empty values and the literal text "null" count as missing and return the default.
	 */
	private String getParameter(HttpServletRequest req, String name, String defaultValue) {
	    String v = req.getParameter(name);
	    if (v == null || "".equals(v) || "null".equals(v)) {
	    	v = defaultValue;
	    }
	    return v;
    }

	/**
	 * Unparseable text returns the default, as does a missing or empty value.
	 */
	private long getLongParameter(HttpServletRequest req, String name, long defaultValue) {
	    String v = req.getParameter(name);
	    if (v != null && !"".equals(v)) {
	        try {
	            return Long.parseLong(v);
	        } catch (Exception e) {
	        	return defaultValue;
	        }
	    }
	    return defaultValue;
    }

	/**
	 * Same rules as getLongParameter: e.g. "abc" or "" return the default.
	 */
	private int getIntParameter(HttpServletRequest req, String name, int defaultValue) {
	    String v = req.getParameter(name);
	    if (v != null && !"".equals(v)) {
	        try {
	            return Integer.parseInt(v);
	        } catch (Exception e) {
	        	return defaultValue;
	        }
	    }
	    return defaultValue;
    }
	
	/**
	 * new Boolean gives true only for "true" in any letter case; any other non-empty text, such as
	 * "yes", gives false rather than the default.
	 */
	private boolean getBooleanParameter(HttpServletRequest req, String name, boolean defaultValue) {
	    String v = req.getParameter(name);
	    if (v != null && !"".equals(v)) {
	        try {
	            return (boolean)new Boolean(v);
	        } catch (Exception e) {
	        	return defaultValue;
	        }
	    }
	    return defaultValue;
    }	

	/**
	 * Skips null names and values. A separator is added unless the buffer ends in '?' or '&';
	 * since "&amp;" ends in ';', every parameter after the first gets one. Only the value is
	 * URL-encoded.
	 */
	private void appendParam(StringBuilder buf, String name, Object value) {
	    if (name != null && value != null) {
	    	if (buf.length() > 0) {
	    		char c = buf.charAt(buf.length() - 1);
	    		if (c != '?' && c != '&') {
	    			buf.append("&amp;");
	    		}
	    	}
	    	
	    	buf.append(name + "=" + encodeParamValue(String.valueOf(value)));
	    }
    }
}

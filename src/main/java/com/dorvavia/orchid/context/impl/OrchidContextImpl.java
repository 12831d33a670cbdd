/*
 * Holds the per-request state of an Orchid request: a stack of devices that wrap the servlet or
 * JSP request and response, a stack of include parents, widget events grouped by trigger, flow
 * events, session, window and frame state, and a lazily resolved locale and time zone. The
 * constructor stores the new instance in a thread-local so that getOrchidContext on the same
 * thread returns it, and release empties the collections, nulls most state and sets that
 * thread-local entry to null. Servlet context, request, response and include all go through the
 * device on top of the stack, so a device must be pushed before any of them is used. Multipart
 * form data is parsed once by initParameters into a name-to-array map that getParameterMap
 * returns.
 */
package com.dorvavia.orchid.context.impl;

import com.dorvavia.application.Application;
import com.dorvavia.common.lang.DisposableThreadLocal;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.OrchidFinder;
import com.dorvavia.orchid.context.PathHandler;
import com.dorvavia.orchid.event.EventTrigger;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.model.OrchidModel;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OrchidTree;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;

/**
 * The Orchid context. Use this class to manage resources in an Orchid
 * application.
 */
public class OrchidContextImpl implements OrchidContext
{
    protected final static String CLASS = OrchidContextImpl.class.getName();

    protected final static Logger logger = Logger.getLogger(CLASS);

    private final static String MULTIPART_FORMDATA = "multipart/form-data";

    /* MT-safe */
    private static DisposableThreadLocal<OrchidContext> currentOrchidContext = new DisposableThreadLocal<OrchidContext>();

    private OrchidFinder finder;

    private Locale locale;

    private TimeZone timeZone;

    /**
     * The top device answers getServletContext, getRequest, getResponse and include; pushNewDevice
     * and pushDevice add to it and release pops it until it is empty.
     */
    private Stack<Device> deviceStack;

    private Stack<OWidget> includeParentStack;

    /**
     * A LinkedHashMap, so getWidgetEventTriggers yields the triggers in the order their first
     * event was added.
     */
    private Map<EventTrigger, List<OrchidEvent>> widgetEvents;

    private List<OrchidEvent> flowEvents;

    private SessionState sessionState;

    private WindowState windowState;

    private FrameState frameState;

    private OrchidTree orchidTree;

    private HttpSession httpSession;

    /**
     * Stays null until initParameters parses a multipart request. The array is a String[] when the
     * name's first value is a String, otherwise an Object[] holding FileItem and String values.
     */
    private Map<String, Object[]> requestParameters; // Map<String name,
                                                // Object[] (String | FileItem)>

    private boolean parametersInitialized;

    /**
     * Overwritten by OrchidFinderBase.makeOrchidContext with the finder's content type.
     */
    private String contentType = "text/html;charset=UTF-8";

    /**
     * Used for the multipart header encoding and for decoding form-field values.
     */
    private String encoding = "UTF-8";

    private PathHandler pathHandler;
    
    private Application application;

    /**
     * Constructor. Note: Only used internally
     */
    protected OrchidContextImpl(OrchidFinder finder)
    {
        this.finder = finder;

        this.sessionState = null;
        this.windowState = null;
        this.frameState = null;
        this.orchidTree = null;

        flowEvents = new ArrayList<OrchidEvent>();
        deviceStack = new Stack<Device>();
        includeParentStack = new Stack<OWidget>();
        widgetEvents = new LinkedHashMap<EventTrigger, List<OrchidEvent>>();
        requestParameters = null;
        parametersInitialized = false;
        application = null;

        // Registering here means that a second context built on the same thread replaces the first
        // as the thread's current context.
        currentOrchidContext.set(this);
    }

    public static OrchidContext getOrchidContext()
    {
        return currentOrchidContext.get();
    }

    public void release()
    {
        // The size check keeps popDevice from reaching its empty-stack warning.
        while (deviceStack.size() > 0)
        {
            popDevice();
        }

        includeParentStack.clear();
        widgetEvents.clear();
        flowEvents.clear();

        this.locale = null;
        this.sessionState = null;
        this.windowState = null;
        this.frameState = null;
        this.orchidTree = null;
        requestParameters = null;
        parametersInitialized = false;

        // Ends the thread's association with this context. Note that timeZone, httpSession,
        // pathHandler and application are not reset here.
        currentOrchidContext.set(null);
    }

    public ServletContext getServletContext()
    {
        // getDevice returns null when the stack is empty, so this and the next two getters throw
        // NullPointerException if no device has been pushed.
        return getDevice().getServletContext();
    }

    public ServletRequest getRequest()
    {
        return getDevice().getRequest();
    }

    public ServletResponse getResponse()
    {
        return getDevice().getResponse();
    }

    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    public void setTimeZone(TimeZone timeZone)
    {
        this.timeZone = timeZone;
    }

    /**
     * Get the current locale. Will return the first locale of the http request
     * if no locale has been set. If no locale is set, and the http request does
     * not contain any locale either, the system default locale is returned.
     */
    public Locale getLocale()
    {
        // The resolved locale is cached in the field. For example, if nothing was set and the
        // request reports fr_FR, fr_FR is stored and returned on every later call until setLocale
        // replaces it.
        if (locale == null)
        {
            locale = getRequest().getLocale();
        }

        if (locale == null)
        {
            locale = Locale.getDefault();
        }

        return locale;
    }
    
    /**
     * Get the current time zone. If no time zone is set on the OrchidContext,
     * the system default time zone is returned.
     */
    public TimeZone getTimeZone()
    {
        // The JVM default is cached on first use, so later changes to the default zone are not
        // seen by this context.
        if (timeZone == null)
        {
            timeZone = TimeZone.getDefault();
        }

        return timeZone;
    }

    /**
     * Get a calendar instance for the current time zone (see getTimeZone()) and locale (see getLocale()).
     */
    public Calendar getCalendarInstance()
    {
        // Returns a new Calendar on each call.
        return Calendar.getInstance(getTimeZone(), getLocale());
    }

    public ResourceBundle getMessageBundle()
    {
        // Resolves the locale first, possibly from the request, then asks the finder.
        // OrchidFinderBase returns null when the CM server cannot be reached.
        return getOrchidFinder().getMessageBundle(getLocale());
    }

    public void loadModel(OrchidModel model)
    {
        model.init(this);
    }

    public OrchidFinder getOrchidFinder()
    {
        return finder;
    }

    public void addWidgetEvent(OWidget widget, OrchidEvent event)
    {
        // A widget that is not an EventTrigger only causes a warning, and its event is dropped.
        if (widget instanceof EventTrigger)
        {
            addWidgetEventForTrigger((EventTrigger) widget, event);
        }
        else
        {
            logger.logp(Level.WARNING, CLASS, "addWidgetEvent", "Widget "
                + widget + " must be instanceof EventTrigger");
        }
    }

    public void addWidgetEventForTrigger(EventTrigger eventTrigger,
        OrchidEvent event)
    {
        List<OrchidEvent> list = widgetEvents
            .get(eventTrigger);

        // The list is created on a trigger's first event. Triggers are matched by equals and
        // hashCode.
        if (list == null)
        {
            list = new ArrayList<OrchidEvent>();
        }

        logger.logp(Level.FINEST, CLASS, "addWidgetEvent", "" + event);

        list.add(event);

        // Putting an existing list back again does not change its position in the LinkedHashMap.
        widgetEvents.put(eventTrigger, list);
    }

    public Iterator<OrchidEvent> getWidgetEvents(EventTrigger trigger)
    {
        List<OrchidEvent> list = widgetEvents.get(trigger);

        if (list == null)
        {
            // An unknown trigger yields an empty iterator rather than null.
            list = Collections.emptyList();
        }

        return list.iterator();
    }

    public Iterator<EventTrigger> getWidgetEventTriggers()
    {
        return widgetEvents.keySet().iterator();
    }

    public void include(String path) throws ServletException, IOException
    {
        getDevice().include(path);
    }

    public void pushIncludeParent(OWidget widget)
    {
        includeParentStack.push(widget);
    }

    public void popIncludeParent()
    {
        try
        {
            // Popping an empty stack is logged instead of thrown. getIncludeParent, by contrast,
            // lets peek throw EmptyStackException.
            includeParentStack.pop();
        } catch (EmptyStackException e)
        {
            logger.logp(Level.WARNING, CLASS, "popIncludeParent",
                "Include-parent stack empty", e);
        }
    }

    public OWidget getIncludeParent()
    {
        return includeParentStack.peek();
    }

    public void pushNewDevice(PageContext pageContext)
    {
        // The cast requires the finder to be an OrchidFinderBase; any other OrchidFinder makes
        // this throw ClassCastException.
        Device d = ((OrchidFinderBase) getOrchidFinder())
            .createJspDevice(this, pageContext);

        deviceStack.push(d);
    }

    public void pushDevice(Device device)
    {
        deviceStack.push(device);
    }

    public Device getDevice()
    {
        try
        {
            // Returns the top device without removing it. On an empty stack it logs a warning and
            // falls through to return null.
            return deviceStack.peek();
        } catch (EmptyStackException e)
        {
            logger.logp(Level.WARNING, CLASS, "getDevice",
                "Device stack empty", e);
        }

        return null;
    }

    public void popDevice()
    {
        try
        {
            deviceStack.pop();
        } catch (EmptyStackException e)
        {
            logger.logp(Level.WARNING, CLASS, "popDevice",
                "Device stack empty", e);
        }
    }

    public SessionState getSessionState()
    {
        return this.sessionState;
    }

    public void setSessionState(SessionState sessionState)
    {
        this.sessionState = sessionState;
    }

    public WindowState getWindowState()
    {
        return this.windowState;
    }

    public void setWindowState(WindowState windowState)
    {
        this.windowState = windowState;
    }

    public FrameState getFrameState()
    {
        return this.frameState;
    }

    public void setFrameState(FrameState frameState)
    {
        this.frameState = frameState;
    }

    public OrchidTree getOrchidTree()
    {
        return orchidTree;
    }

    public void setOrchidTree(OrchidTree tree)
    {
        this.orchidTree = tree;
    }

    public HttpSession getHttpSession()
    {
        return httpSession;
    }

    public void setHttpSession(HttpSession httpSession)
    {
        this.httpSession = httpSession;
    }

    public Iterator<OrchidEvent> getFlowEvents()
    {
        // Iterates the live list, so calling addFlowEvent while this iterator is in use makes it
        // throw ConcurrentModificationException.
        return flowEvents.iterator();
    }

    public void addFlowEvent(OrchidEvent event)
    {
        flowEvents.add(event);
    }

    public void clearFlowEvents()
    {
        flowEvents.clear();
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    Map<String, Object[]> getParameterMap()
    {
        return requestParameters;
    }

    @SuppressWarnings("unchecked")
    boolean initParameters(ServletRequest request) throws Exception
    {
        // This local variable shadows the contentType field and holds the request's header.
        String contentType = request.getContentType();

        // Substring match, so a header such as multipart/form-data; boundary=xyz qualifies. Any
        // other or missing content type returns false and leaves the map unchanged.
        if ((contentType != null) && contentType.indexOf(MULTIPART_FORMDATA) > -1)
        {
            // Later calls on the same context return true without parsing the request again.
            if (!parametersInitialized)
            {
                HashMap<String, List<Object>> parameters = new HashMap<String, List<Object>>();

                DiskFileUpload upload = new DiskFileUpload();
                upload.setHeaderEncoding(encoding);

                // Parse failures propagate through the throws clause, leaving
                // parametersInitialized false.
                List<FileItem> items = upload
                    .parseRequest((HttpServletRequest) request);

                for (FileItem item:items)
                {
                    String name = item.getFieldName();

                    List<Object> valueList = parameters.get(name);

                    if (valueList == null)
                    {
                        valueList = new ArrayList<Object>(1);
                        parameters.put(name, valueList);
                    }

                    if (!item.isFormField())
                    {
                        // File items go to the front of the list and form fields to the back.
                        // Fields x="a" and then a file under x give [file, "a"].
                        valueList.add(0, item);
                    }
                    else
                    {
                        try
                        {
                            valueList.add(item.getString(encoding));
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            // A value that cannot be decoded is left out, but its name was already
                            // added to the map above.
                            logger.logp(Level.SEVERE, CLASS, "initParameters",
                                "The encoding " + encoding + " is not supported", e);
                        }
                    }
                }

                requestParameters = new HashMap<String, Object[]>();

                for (String parameter:parameters.keySet())
                {
                    List<Object> parameterValues = parameters.get(parameter);
                    
                    // The first element picks the array type. Only form fields give a String[]
                    // such as {"a","b"}; a file item is always first, so [file, "a"] gives an
                    // Object[].
                    Object[] arrayType = (parameterValues.get(0) instanceof String) ?
                        new String[0] : new Object[0];

                    requestParameters.put(parameter, parameterValues
                        .toArray(arrayType));
                }

                parametersInitialized = true;
            }

            return parametersInitialized;
        }

        return false;
    }

    public PathHandler getPathHandler()
    {
        return pathHandler;
    }

    public void setPathHandler(PathHandler pathHandler)
    {
        this.pathHandler = pathHandler;
    }

    public void printWidgetTree(OWidget widget, String indent)
        throws OrchidException
    {
        // A null widget ends that branch of the recursion.
        if (widget == null)
            return;

        // Writes to standard output with one extra tab per level of depth.
        System.out.println(indent + "Widget: " + widget.getCompoundId() + " ("
            + widget.getClass().getName() + ")");

        Iterator<OWidget> widgets = widget.getChildren();

        OWidget comp = null;

        while (widgets.hasNext())
        {
            comp = widgets.next();
            printWidgetTree(comp, indent + "\t");
        }
    }

    public void printRequestValues()
    {
        // Lists the parameters the container parsed from the request on the top device, not the
        // multipart map built by initParameters.
        Enumeration<String> enumeration = getRequest().getParameterNames();

        while (enumeration.hasMoreElements())
        {
            String name = enumeration.nextElement();

            System.out.println("name: " + name);

            String[] values = getRequest().getParameterValues(name);

            for (int i = 0; i < values.length; i++)
            {
                System.out.println("  ." + values[i] + ".");
            }
        }

        System.out.println("End printing request values-------------");
    }

    public void setApplication(Application application)
    {
        this.application = application;
    }
    
    public Application getApplication() {
        return this.application;
    }
}

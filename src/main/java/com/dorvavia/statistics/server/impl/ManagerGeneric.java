package com.dorvavia.statistics.server.impl;

import com.dorvavia.common.lang.DorvaviaThread;
import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.AnalyzerContext;
import com.dorvavia.statistics.GenericConfiguration;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.analyzer.Analyzer;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.message.logging.LogMsgBase;
import com.dorvavia.statistics.message.logging.LogMsgComputer;
import com.dorvavia.statistics.message.logging.LogMsgConsumer;
import com.dorvavia.statistics.message.logging.LogMsgWithComputer;
import com.dorvavia.statistics.server.ServerAnalyzerContext;
import com.dorvavia.statistics.server.ServerManager;
import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.impl.ThinManagerImpl;
import com.dorvavia.statistics.time.TimeInterval;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/************************************************************************/
/*                                                                      */
/*  ManagerGeneric: server side manager.                                */
/*  Also contains lots of internal workings of the manager.             */
/*                                                                      */
/************************************************************************/

public class ManagerGeneric implements ServerManager, Runnable, LogMsgConsumer, ManagerInternal {

	protected static final String CLASS = ManagerGeneric.class.getName();
	protected static final Logger logger = Logger.getLogger(CLASS);

    /***************************************************************/
    /*                                                             */
    /*  Init                                                       */
    /*                                                             */
    /***************************************************************/
	
    protected void init() {
	analyzerContextsByName = new HashMap<String, ManagerAnalyzerContext>();
	subscriberLists = new HashMap<Object, ArrayList<ManagerAnalyzerContext>>();
	taskQueue = new TaskQueue();
	cachedTimeSelections = new HashMap<TimeResolution, TimeSelection>();
	cachedNextTimeSelections = new HashMap<TimeResolution, TimeSelection>();
	countingTimeResolutions = new HashMap<TimeResolution, Vector>();
	messageComputersByType = new HashMap<Object, HashMap>();
    }
	
    /**
       Call after construction and calling configure, before calling
       other stuff like
       {@link #register(Analyzer) register} or
       {@link #message(LogMsg) message}.
    */
    public void postInit() {
	logger.entering(CLASS, "postInit");
	try {
	    // Without a config there is no hourResolution, so run() never writes the safe-time mark.
	    if (config != null) {
		/* Hour resolution */
		hourResolution = new TimeResolution(6, getCalendar());
		loadSafeTimeAllSaved();
	    }
	} finally {
	    logger.exiting(CLASS, "postInit");
	}
    }

    public ManagerGeneric(Calendar calendar, String storageDirectory) {
	this(new ManagerConfig(calendar), storageDirectory);
    }

    /**
       @param storageDirectory Directory where to save data to disk, or null
       for no disk storage.
    */
    public ManagerGeneric(ManagerConfig config, String storageDirectory) {
	this.config = config;
	if (storageDirectory != null) {
	    this.storageDirectory = new File(storageDirectory);
	} else {
	    this.storageDirectory = null;
	}
	init();
    }

    @Override
	    public void start() {
	// isServer returns false in this class, so start does nothing unless an override returns true.
	if (isServer()) {
	    startTaskHandler();
	    isRunning = true;
	}
    }
    
    public boolean isClient() {
        return false;
    }

    public boolean isServer() {
	return false;
    }

    public void ensureClientService() {        
    }

    public static String CONFIG_STORAGE_DIRECTORY = "storagedir";

    /**
       Configuration hook. The generic manager takes no settings from
       the configuration.
    */
    public void configure(GenericConfiguration config) throws IllegalArgumentException {
	logger.entering(CLASS, "configure", new Object[] { config });
	logger.exiting(CLASS, "configure");
    }


    public Calendar getCalendar() {
	Calendar c = config.getCalendar();
	// A clone is returned so callers may change it without affecting the configured calendar.
	return (Calendar) c.clone();
    }

    /**
       Get the directory where filebased analyzer info reside on
       disk, if any.
    */
    public File getStorageDirectory() {
	// Analyzer data and bookkeeping use separate subdirectories ("analyzerdata" and "bookkeeping")
	// of the same storage directory.
	File analyzerdata = null;
	if (storageDirectory != null) {
	    analyzerdata = new File(storageDirectory, "analyzerdata");
	} 
	    
	return analyzerdata;
    }

    /**
       True if some disk access will occur,
       false if not.
    */
    public boolean hasDiskStorage() {
	return getStorageDirectory() != null;
    }


    /***************************************************************/
    /*                                                             */
    /*  Analyzer management                                        */
    /*                                                             */
    /***************************************************************/	

    /**
       @see #register(String name, Analyzer analyzer)
    */
    public synchronized void register(Analyzer analyzer)
	throws IllegalArgumentException
    {	
	register(analyzer.getName(), analyzer);
    }

    /**
       Subscribe the analyzer to the message types of its context.
    */
    protected void subscribeAnalyzer(Analyzer analyzer) {
	logger.entering(CLASS, "subscribeAnalyzer", new Object[] { analyzer });
	try {
	    ServerAnalyzerContext context = getManagerAnalyzerContext(analyzer.getName());
	    Iterator<String> types = context.getMessageTypes();
	    while (types.hasNext()) {
		filterAddType(analyzer, types.next());
	    }
	} finally {
	    logger.exiting(CLASS, "subscribeAnalyzer");
	}
    }

    /**
       Method to have the analyzer have time accumulators without having to
       "program" the analyzer.
       Set up time accumulators with names timeaccum0, timeaccum1,
       up until there are no more. timeaccumX.resolution and timeaccumX.source
       determine the resolution and source resolution of the time accumulator,
       and the other timeaccumX.keepXXX properties determine the rest of the parameters.
    */
    protected void setUpTimeAccum(Analyzer analyzer)
	throws IllegalArgumentException
    {
	AnalyzerConfiguration config = analyzer.getConfiguration();
	int acc = 0;
	// Numbering must be contiguous from zero. The first index without a resolution property ends
	// the scan, so with timeaccum0 and timeaccum2 only timeaccum0 is set up.
	for (;;) {
	    String base = "timeaccum" + acc;
	    logger.logp(Level.FINER, CLASS, "setUpTimeAccum", "Checking", new Object[] { base });
	    if (config.getProperty(base + ".resolution", null) == null) {
		break;
	    } else {
		setUpTimeAccum(base, config, analyzer);
	    }
	    acc++;
	}
    }

    /**
       @param baseName Time accum will be specified in variables baseXXX
       as outlined in {@link AnalyzerContext#addTimeAccumInfo(TimeResolution, TimeResolution, long, long, int, boolean) addTimeAccumInfo}.
    */
    protected void setUpTimeAccum(String baseName, AnalyzerConfiguration conf,
				  Analyzer analyzer)
	throws IllegalArgumentException
    {
	logger.entering(CLASS, "setUpTimeAccum", 
			new Object[] { baseName, conf, analyzer});
	try {
	    String resolution = conf.requireProperty(baseName + ".resolution");
	    String source = conf.requireProperty(baseName + ".source");
	    boolean keepAccum = conf.requirePropertyAsBoolean(baseName + ".keepaccum");
	    TimeResolution thisResolution;
	    TimeResolution sourceResolution;
	    try {
		thisResolution = TimeResolution.createTimeResolution(resolution, getCalendar());
	    } catch (IllegalArgumentException e) {
		throw new IllegalArgumentException("Invalid resolution:" + resolution);
	    }
	    // The literal string "null" means no source resolution. addTimeAccumInfo then treats the
	    // accumulator as counting.
	    if (source.equals("null")) {
		sourceResolution = null;
	    } else {
		try {
		    sourceResolution = TimeResolution.createTimeResolution(source, getCalendar());
		} catch (IllegalArgumentException e) {
		    throw new IllegalArgumentException("Invalid source resolution: " +
						       source);
		}
	    }
	    long keepTimeInMemory = 
		TimeResolution.parseTimePeriod(conf.requireProperty(baseName + ".keeptimememory"));
	    long keepTimePersistent = 
		TimeResolution.parseTimePeriod(conf.requireProperty(baseName + ".keeptimepersistent"));
	    // -1 is used when keepbins is absent. All other properties are required, and
	    // requireProperty throws if one is missing.
	    int keepBins = -1;
	    if (conf.getProperty(baseName + ".keepbins", null) != null) {
		keepBins = conf.requirePropertyAsInt(baseName + ".keepbins");
	    }
	    
	    logger.logp(Level.FINE, CLASS, "setUpTimeAccum",
			"Setting up time accumulation",
			new Object[] { analyzer, thisResolution,
				       sourceResolution, 
				       new Long(keepTimeInMemory),
				       new Long(keepTimePersistent),
				       Boolean.valueOf(keepAccum) });
	    addTimeAccumInfo(analyzer, thisResolution,
			     sourceResolution, keepTimeInMemory, keepTimePersistent,
			     keepBins, keepAccum);
	} finally {
	    logger.exiting(CLASS, "setUpTimeAccum");
	}
    }
	
    /**
       Register an analyzer with a given name.
       Does nothing if an analyzer is already registered under that name.

       @param name Name of the analyzer, should be a valid Java identifier (pattern
       \[a-zA-Z_][a-z-A-Z0-9_]*\).
       
       @see Manager#register(String, Analyzer)
    */
    public synchronized void register(String name, Analyzer analyzer)
	throws IllegalArgumentException
    {
	logger.entering(CLASS, "register", new Object[] { name, analyzer} );
	try {
	    logger.logp(Level.CONFIG, CLASS, "register", "Registering analyzer", 
			new Object[] { name, analyzer} );
	    // An existing name is left unchanged, even when it holds a different analyzer or a context
	    // made by register(String, AnalyzerConfiguration). The passed analyzer is then not
	    // initialised or subscribed.
	    ManagerAnalyzerContext c = analyzerContextsByName.get(name);
	    if (c == null) {
		c = new ManagerAnalyzerContextBase(this, analyzer);
		analyzerContextsByName.put(name, c);
		internalLog("Manager", "register", null);
		// A null analyzer still gets a context but no subscriptions.
		if (analyzer != null) {
		    /* Initially the analyzer receives all messages */
		    filterRemoveTypeFilter(analyzer);
		    setUpTimeAccum(analyzer);
		    subscribeAnalyzer(analyzer);
		    analyzer.init(c);
		    analyzer.setManager(this);
		}
	    }
	} finally {
	    logger.exiting(CLASS, "register");
	}
    }

    /** Just remember that we want to do this later since analyzers cannot be created
	here */
    public synchronized void register(String name, AnalyzerConfiguration conf)
	throws IllegalArgumentException
    {
	if (name == null) {
	    // The default name uses the current count. With three analyzers registered the name is
	    // "analyzer3". That name may already be taken, which leads to the exception below.
	    name = "analyzer" + analyzerContextsByName.size();
	}
	if (analyzerContextsByName.get(name) != null) {
	    throw new IllegalArgumentException("analyzer name already in use: '" +
					       name + "'");
	}
	ManagerAnalyzerContext context = new ManagerAnalyzerContextBase(this, name, conf);
	analyzerContextsByName.put(name, context);
    }

    /**
       Remember there's a context where resolution is to be maintained, with a given
       sourceResolution, which if non-null is used as basis for adding together
       numbers, and which can be maintained in memory or on disk.
       All times in all arguments are in milliseconds.
       
       This method should be called by analyzers when the analyzer is setting up.
    */
    public void addTimeAccumInfo(Analyzer analyzer, TimeResolution resolution,
				 TimeResolution sourceResolution,
				 long keepTimeInMemory, long keepTimePersistent, int keepBins,
				 boolean keepAccum)
    {
	ManagerAnalyzerContext ac = getManagerAnalyzerContext(analyzer.getName());
	ac.addTimeAccumInfo(resolution, sourceResolution,
			    keepTimeInMemory, keepTimePersistent, keepBins, keepAccum);
	// Each call appends the context again, so calling twice for the same resolution lists the
	// context twice for checkTimeSelectionChange.
	if (sourceResolution == null) {
	    /* This is an accumulator, need to know when time slots change */
	    Vector v = countingTimeResolutions.get(resolution);
	    if (v == null) {
		v = new Vector();
		countingTimeResolutions.put(resolution, v);
	    }
	    v.addElement(ac);
	}
    }

    public AnalyzerContext getAnalyzerContext(Analyzer analyzer) {
	return getManagerAnalyzerContext(analyzer.getName());
    }

    public AnalyzerContext getAnalyzerContext(String name) {
	return getManagerAnalyzerContext(name);
    }

    ManagerAnalyzerContext getManagerAnalyzerContext(String name) {
	ManagerAnalyzerContext c = analyzerContextsByName.get(name);
	return c;		
    }

    ManagerAnalyzerContext getManagerAnalyzerContext(Analyzer analyzer) {
	return getManagerAnalyzerContext(analyzer.getName());
    }

    /**
     * The context stays in countingTimeResolutions, so checkTimeSelectionChange still visits it.
     */
    public synchronized void unregister(Analyzer analyzer) {
	ManagerAnalyzerContext ac = getManagerAnalyzerContext(analyzer);
	if (ac != null) {
	    unsubscribe(analyzer);
	    analyzerContextsByName.remove(ac.getName());
	    internalLog("Manager", "unregister", null);
	}
    }

    /**
     * Only the state changes; subscriptions stay. start(Analyzer) below moves only state 2 back to
     * 1, and state 0 is left for the first delivered message to change.
     */
    public void stop(Analyzer analyzer) {
	ManagerAnalyzerContext ac = getManagerAnalyzerContext(analyzer);
	/* Stopped */
	ac.setState(2);
    }

    public void start(Analyzer analyzer) {
	ManagerAnalyzerContext ac = getManagerAnalyzerContext(analyzer);
	/* Stopped becomes active */
	if (ac.getState() == 2) {
	    ac.setState(1);
	}
    }

    /***************************************************************/
    /*                                                             */
    /*  Filtering                                                  */
    /*                                                             */
    /***************************************************************/	
	
    /** Lists of subscribing analyzer contexts, indexed by message type.
	The list under this manager as key receives all messages. */
    HashMap<Object, ArrayList<ManagerAnalyzerContext>> subscriberLists;
    /** Analyzer contexts by analyzer name. */
    HashMap<String, ManagerAnalyzerContext> analyzerContextsByName;

    /**
       Get the list of subscribers for a certain message type,
       creating it if not already present.
    */
    protected ArrayList<ManagerAnalyzerContext> getSubscribers(Object key) {
	ArrayList<ManagerAnalyzerContext> list = subscriberLists.get(key);
	if (list == null) {
	    list = new ArrayList<ManagerAnalyzerContext>();
	    subscriberLists.put(key, list);
	}
	return list;
    }

    /**
       Register that an analyzer has an interest in a certain type of
       incoming message. Will simply be ignored if this interest is
       already registered.
       
       @see Manager#filterAddType(Analyzer, String)
    */
    public void filterAddType(Analyzer analyzer, String type) {
	// "*" is stored under this manager as key, the same key as the catch-all list.
	Object typeObj = type;
	/* Find context */
	ManagerAnalyzerContext ac = getManagerAnalyzerContext(analyzer.getName());
	/* No longer receive all messages, only the filtered types */
	filterRemoveTypeInternal(ac, this);
	if ("*".equals(type)) {
	    typeObj = this;
	}
	ArrayList<ManagerAnalyzerContext> sub = getSubscribers(typeObj);
	if (!sub.contains(ac)) {
	    logger.logp(Level.FINE, CLASS, "filterAddType", "Adding type to analyzer",
			new Object[] { type, ac.getName() });
	    sub.add(ac);
	}
    }

    /** filterRemoveType
	
       @see Manager#filterRemoveType(Analyzer, String)
    */
    public void filterRemoveType(Analyzer analyzer, String type) {
	filterRemoveTypeInternal(getManagerAnalyzerContext(analyzer),
				 type);
    }

    /**
       Remove interest in
       receving messages of a certain type. */
    protected void filterRemoveTypeInternal(ManagerAnalyzerContext ac, Object type) {

	// getSubscribers creates an empty list when the type has none, even though this only removes.
	ArrayList<ManagerAnalyzerContext> sub = getSubscribers(type);
	int index = sub.indexOf(ac);
	if (index >= 0) {
	    logger.logp(Level.FINE, CLASS, "filterRemoveTypeInternal",
			"Removing type from analyzer ", new Object[] { type, ac.getName() });
	    /* Found it */
	    sub.remove(ac);
	}
    }

    /**
       Unsubscribe an analyzer.
    */
    protected void unsubscribe(Analyzer analyzer) {
	logger.entering(CLASS, "unsubscribe", new Object[] { analyzer.getName() });
	try {
	    ManagerAnalyzerContext ac = getManagerAnalyzerContext(analyzer);
	    // Removes one occurrence of the context from every list, the catch-all list included.
	    Iterator<Object> i = subscriberLists.keySet().iterator();
	    while (i.hasNext()) {
		Object key = i.next();
		ArrayList<ManagerAnalyzerContext> subscribers = subscriberLists.get(key);
		int index = subscribers.indexOf(ac);
		if (index >= 0) {
		    subscribers.remove(index);
		    logger.logp(Level.FINER, CLASS, "unsubscribe", "Unsubscribing",
				new Object[] { analyzer.getName(), key, subscribers } );
		}
	    }
	} finally {
	    logger.exiting(CLASS, "unsubscribe");
	}
    }

    /**
       Remove all filtering and let the analyzer track all messages.

       @see Manager#filterRemoveTypeFilter(Analyzer)
    */
    public void filterRemoveTypeFilter(Analyzer analyzer) {
	logger.logp(Level.FINE, CLASS, "filterRemoveTypeFilter", 
		    "Removing message type filtering for analyzer",
		    new Object[] { analyzer. getName() } );
	// Unsubscribing first ensures the context is on the catch-all list only once and on no typed
	// list.
	unsubscribe(analyzer);
	ManagerAnalyzerContext ac = getManagerAnalyzerContext(analyzer);
	ArrayList<ManagerAnalyzerContext> sub = getSubscribers(this);
	sub.add(ac);
    }

    /***************************************************************/
    /*                                                             */
    /*  Message computation                                        */
    /*                                                             */
    /***************************************************************/	
    
    /** Map with types as keys and HashMaps
     as values. The last is a mapping of computer names to
     computers */
    HashMap<Object, HashMap> messageComputersByType;

    public void removeComputers(Object type) {
	messageComputersByType.remove(type);
    }

    public HashMap getComputers(Object type) {
	return messageComputersByType.get(type);
    }

    /**
     * A "*" type is stored under this manager, matching the fallback lookup in message(LogMsg,
     * List).
     */
    public void registerComputer(LogMsgComputer computer) {
	logger.entering(CLASS, "registerComputer", new Object[] { computer } );
	try {
	    String computerName = computer.getName();
	    /* Register it to be called on messages of specified types */
	    Iterator types = computer.getTypes();
	    while (types.hasNext()) {
		Object type = types.next();
		if (type.equals("*")) {
		    type = this;
		}
		HashMap map = messageComputersByType.get(type);
		if (map == null) {
		    map = new HashMap();
		    LogMsgBase.setComputerStatic(map, computerName,
						 computer);
		    messageComputersByType.put(type, map);
		} else {
		    LogMsgBase.setComputerStatic(map, computerName,
						 computer);			
		} 
	    }
	} finally {
	    logger.exiting(CLASS, "registerComputer");
	}
    }	

    /***************************************************************/
    /*                                                             */
    /*  Task management                                            */
    /*                                                             */
    /***************************************************************/	

    /** Handle one task after another, to make sure that no
     task blocks while another task runs.

     Synchronize on the queue when waiting for or notifying about tasks.
    */
    TaskQueue taskQueue;

    /** The task handler thread. */
    Thread taskHandler;
    /** Should keep handling tasks? */
    volatile boolean keepHandling;
    /** 
	Time when the task handler last produced output, i.e. either started to process something
	or finished processing something.
    */
    volatile long lastTaskHandlerProgress;
	
    
    /**
       Shutdown the manager, stop all tasks.
    */
    public void shutdown() {
	// Stopping first lets pending tasks run while the maps still hold their data.
	stop();
	analyzerContextsByName.clear();
	subscriberLists.clear();
	messageComputersByType.clear();
	cachedTimeSelections.clear();
	cachedNextTimeSelections.clear();
	countingTimeResolutions.clear();
    }

    /** 
	Start the task handler.
    */
    public void startTaskHandler() {
	if (taskHandler != null) {
	    stopTaskHandler();
	}
	taskHandler = new DorvaviaThread(this, "Statistics task handler");
	taskHandler.setDaemon(true);
	keepHandling = true;
	taskHandler.start();
    }
	
    /**
       Stop (and forget) the task handler.
    */
    public void stopTaskHandler() {
	// The thread is not joined. It sees the cleared flag after its current task, or at once if it
	// is waiting. Being a daemon thread, it does not keep the JVM alive.
	keepHandling = false;
	synchronized (taskQueue) {
	    taskQueue.notifyAll();
	}
	if (taskHandler != null) {
	    taskHandler = null;
	}
    }

    public void addTask(Task task) {
	synchronized (taskQueue) {
	    taskQueue.insert(task);
	    taskQueue.notifyAll();
	}
    }

    /** Try to wait until all tasks have finished. */
    public void doTasks() {
	// Polls once a second and returns as soon as the queue is empty. The 10 second window restarts
	// at each task-handler progress stamp. Example: progress at 8 s moves the start, so the call
	// can last up to about 18 s. Returning at the time limit does not mean the queue is empty.
	long now = System.currentTimeMillis();
	while (System.currentTimeMillis() - now < (10 * 1000)) {
	    if (taskQueue.length() > 0) {
		try {
		    Thread.sleep(1000);
		} catch (InterruptedException e) {
		    logger.logp(Level.FINE, CLASS, "doTasks", "Sleep interrupted", e);
		}
	    } else {
		return;
	    }
	    if (lastTaskHandlerProgress > now) {
		now = lastTaskHandlerProgress;
	    }
	}
    }

    public void taskHandlerProgress() {
	lastTaskHandlerProgress = System.currentTimeMillis();
    }

    /**
       Synchronize on either object when calling this!
    */
    protected synchronized Task getNextTask() {
	return taskQueue.next();
    }

    /**
       Task handler loop, runs until keepHandling is cleared.
    */
    public void run() {
	try {
	    while (keepHandling) {
		Task nextTask = null;
		synchronized (taskQueue) {
		    nextTask = getNextTask();
		    if (nextTask == null) {
			try {
			    /* Save hour number of the hour that is definitely
			       saved on all analyzers. */
			    if (hourResolution != null) {
				// Runs only when the queue is empty, while still holding the taskQueue lock. The
				// mark is the start of the hourResolution selection holding the last message time,
				// stepped back two selections, so it lags the newest message. It is written only
				// when its start time moves forward, so idle wake-ups without new messages cause
				// no disk write.
				TimeSelection safeTimeAllSaved =
				    hourResolution.createSelection(getLastLogMsgTime());
				/* Step back two hours. */
				safeTimeAllSaved = safeTimeAllSaved.previous();
				safeTimeAllSaved = safeTimeAllSaved.previous();
				if (lastSavedSafeTimeAllSaved == null ||
				    (lastSavedSafeTimeAllSaved.getStartTime() < 
				     safeTimeAllSaved.getStartTime())) {
				    saveSafeTimeAllSaved();
				    lastSavedSafeTimeAllSaved = safeTimeAllSaved;
				}
			    }

			    logger.logp(Level.FINE, CLASS, "run",
					"Waiting for next task");
			    // wait() releases the taskQueue monitor and regains it before returning. addTask
			    // and stopTaskHandler insert and notify under the same lock, and the empty check
			    // above is made under it too. A task added between the check and the wait
			    // therefore still wakes this thread.
			    taskQueue.wait();
			} catch (InterruptedException e) {
			    /* No problem */
			}
		    }
		}
		if (nextTask != null) {
		    logger.logp(Level.FINE, CLASS, "run", "Handling task", 
				new Object[] { nextTask });
		    // Progress is stamped before and after each task so that doTasks can extend its
		    // waiting window while tasks keep completing.
		    taskHandlerProgress();
		    // The task runs outside the taskQueue lock, so addTask and stopTaskHandler are not
		    // blocked while a long task runs. A stop request is only seen once service() returns.
		    try {
			nextTask.service();
		    } catch (RuntimeException e) {
			logger.logp(Level.WARNING, CLASS, "run", "Task failed", e);
		    }
		    taskHandlerProgress();
		    logger.logp(Level.FINE, CLASS, "run",
				"Task finished", new Object[] { nextTask });
		}
	    }
	} catch (Throwable t) {
	    logger.logp(Level.SEVERE, CLASS, "run", t.toString(), t);
	} finally {
	    logger.logp(Level.INFO, CLASS, "run", "Shutting down");
	    keepHandling = false;
	}
    }

    /***************************************************************/
    /*                                                             */
    /*  Saving and loading bookkeeping                             */
    /*                                                             */
    /***************************************************************/	

    /**
       Get the directory where internal stuff might reside on disk, if any
       or null if there's no disk storage.
    */
    protected File getInternalStorageDir() {
	if (storageDirectory == null) {
	    return null;
	} else {
	    File dir = new File(storageDirectory, "bookkeeping");
	    return dir;
	}
    }

    /**
       Write to binary.
    */
    public static void writeSafeTimeSaved(DataOutputStream dos, TimeSelection sel)
	throws IOException
    {
	// Layout: an int format marker (1), then the selection. readSafeTimeSaved reads the marker and
	// ignores it, so both methods must change together. The stream is closed here.
	dos.writeInt(1);
	sel.write(dos);
	dos.close();
    }

    /**
       Create from saved binary.
    */
    public static TimeSelection readSafeTimeSaved(DataInputStream dis, Calendar calendar) 
	throws IOException
    {
	/* Version number, currently ignored */
	dis.readInt();
	TimeSelection sel = TimeSelection.create(dis, calendar);
	return sel;
    }

    /**
       Start time for processing will be saved to disk.
    */
    protected void saveSafeTimeAllSaved() {
	try {
	    File dir = getInternalStorageDir();
	    if (dir != null && lastSavedSafeTimeAllSaved != null) {
		dir.mkdirs();
		DataOutputStream dos =
		    new DataOutputStream(new FileOutputStream(new File(dir,
								       "safetimesaved.sel")));
		writeSafeTimeSaved(dos, lastSavedSafeTimeAllSaved);
	    }
	} catch (IOException e) {
	    logger.logp(Level.WARNING, CLASS, "saveSafeTimeSaved",
			"Problems writing safetimesaved.sel", e);
	}
    }

    protected void loadSafeTimeAllSaved() {
	try {
	    File dir = getInternalStorageDir();
	    // mkdirs runs even when only reading. A missing file is the normal first-start case and
	    // leaves lastSavedSafeTimeAllSaved null.
	    if (dir != null) {
		dir.mkdirs();
		DataInputStream dis =
		    new DataInputStream(new FileInputStream(new File(dir,
								       "safetimesaved.sel")));
		lastSavedSafeTimeAllSaved = readSafeTimeSaved(dis, getCalendar());
		logger.log(Level.INFO,
			   "Starting processing from " + lastSavedSafeTimeAllSaved.getStartTimeAsDate());
		dis.close();
	    }
	} catch (FileNotFoundException e) {
	    logger.logp(Level.FINEST, CLASS, "loadSafeTimeAllSaved",
			"safetimesaved.sel not present, this should be first time we start", e);
	} catch (IOException e) {
	    logger.logp(Level.INFO, CLASS, "loadSafeTimeAllSaved",
			"Couldn't read start time, starting from now instead", e);
	}
    }

    /***************************************************************/
    /*                                                             */
    /*  Message passing                                            */
    /*                                                             */
    /***************************************************************/	

    /**
       Time of the last message, in milliseconds.
    */
    protected long lastMsgTime;

    /**
       Get absolute time of last incoming message, in milliseconds.
    */
    public long getLastLogMsgTime() {
	return lastMsgTime;
    }

    /* Number of messages received by the manager */
    protected long messageCount;
    public long getMessageCount() { return messageCount; }
    /** The last message time will be forced to be later than or equal
     to the last message time. Change message time if necessary and notice
     whether time selection change has occurred.
    */
    public void message(LogMsg msg) {
	logger.entering(CLASS, "message", msg);
	try {
	    long t = msg.getTime();
	    messageCount++;
	    // Message time never decreases. A late message is restamped to the latest time seen. For
	    // example, with lastMsgTime 1000, a message stamped 900 is delivered as 1000.
	    if (t >= lastMsgTime) {
		lastMsgTime = t;
	    } else {
		msg.setTime(lastMsgTime);
	    }
			
	    checkTimeSelectionChange(msg);

	    String type = msg.getType();
	    // Typed subscribers get the message first, then the catch-all list kept under this manager
	    // as key. getSubscribers adds an empty list for each new type seen, so subscriberLists
	    // grows with every distinct type.
	    if (type != null) {
		ArrayList<ManagerAnalyzerContext> list = getSubscribers(type);
		message(msg, list);
	    }
	    ArrayList<ManagerAnalyzerContext> list = getSubscribers(this);
	    message(msg, list);
	} finally {
	    logger.exiting(CLASS, "message");
	}
    }
    
    protected void message(LogMsg msg, List<ManagerAnalyzerContext> analyzerContextList) {
	// Computers registered for the exact type are used. Only when there are none are the "*"
	// computers, stored under this, used. The two sets are never merged.
	HashMap computerMap = getComputers(msg.getType());
	if (computerMap == null) {
	    computerMap = getComputers(this);
	}
	if (computerMap != null) {
	    if (msg instanceof LogMsgWithComputer) {
		LogMsgWithComputer compMsg = (LogMsgWithComputer) msg;
		compMsg.setComputers(computerMap);
	    }
	}
						
	Iterator<ManagerAnalyzerContext> i = analyzerContextList.iterator();
	while (i.hasNext()) {
	    ManagerAnalyzerContext ac = i.next();
	    if (ac.getState() == 2) {
		/* Analyzer is stopped */
		continue;
	    }
	    if (ac.getState() == 0) {
		/* Uninitialized analyzer becomes active */
		ac.setState(1);
	    }
	    if (ac.accept(msg)) {
		message(msg, ac);
	    }
	}
    }

    /* Cache that might help out computing time selection faster */

    /* valid as long as we get incoming messages after last message time of that resolution */
    protected HashMap<TimeResolution, TimeSelection> cachedTimeSelections;
    /* Cache time selections just one greater than cached time selections */
    protected HashMap<TimeResolution, TimeSelection> cachedNextTimeSelections;

    protected TimeSelection getCachedTimeSelection(TimeResolution res) {
	return cachedTimeSelections.get(res);
    }

    protected TimeSelection getCachedNextTimeSelection(TimeResolution res) {
	return cachedNextTimeSelections.get(res);
    }

    protected void setCachedTimeSelection(TimeSelection cur, TimeSelection next) {
	cachedTimeSelections.put(cur.getTimeResolution(), cur);
	cachedNextTimeSelections.put(cur.getTimeResolution(), next);
    }

    /**
       Compute the time selection of a message for a resolution, using the
       cached time selections when possible.
    */
    protected TimeSelection computeTimeSelection(LogMsg msg, TimeResolution res) {
	// The cache holds a current and a next selection per resolution. Example with hourly slots,
	// current 10:00 and next 11:00: a message at 10:30 returns 10:00, one at 11:15 returns 11:00,
	// and one at 12:05 is computed from the message. This relies on message times never going
	// backwards.
	TimeSelection timeSelection = getCachedTimeSelection(res);
	TimeSelection nextTimeSelection = getCachedNextTimeSelection(res);
	if (timeSelection != null && nextTimeSelection != null) {
	    if (nextTimeSelection.getStartTime() > msg.getTime()) {
		/* Old time selection was still ok. */
		return timeSelection;
	    }
	    /* Else: message is after next time selection start, try the one after */
	    timeSelection = nextTimeSelection;
	    nextTimeSelection = timeSelection.next();
	    if (nextTimeSelection.getStartTime() > msg.getTime()) {
		return timeSelection;
	    }
	    /* Else: fall back to computing it from the message */
	}
	// This method never writes the cache. Only checkTimeSelectionChange updates it.
	timeSelection = msg.getTimeSelection(res);
	return timeSelection;
    }

    /* Contains vectors with ManagerAnalyzerContexts */
    HashMap<TimeResolution, Vector> countingTimeResolutions;
    TimeResolution hourResolution;
    TimeSelection lastSavedSafeTimeAllSaved;
    File storageDirectory;
    /** Check all counting resolutions to see if the last message incremented
	the resolution. If so, save the old time selection for future reference. */
    protected void checkTimeSelectionChange(LogMsg msg) {
	logger.entering(CLASS, "checkTimeSelectionChange");
	try {
	    Iterator i = countingTimeResolutions.keySet().iterator();
	    while (i.hasNext()) {
		TimeResolution res = (TimeResolution) i.next();
		TimeSelection current = getCachedTimeSelection(res);
		TimeSelection after = computeTimeSelection(msg, res);
		// With nothing cached yet, the previous selection stands in as current. The first message
		// for each counting resolution therefore always counts as a change and creates its first
		// group.
		if (current == null) {
		    current = after.previous();
		}
		// Only a forward move counts. message() keeps message times from decreasing, so after
		// never starts earlier than the cached current.
		if (current.getStartTime() < after.getStartTime()) {
		    /* A new time selection needs to be saved.. */
		    /* But first, make sure all computers are saved so that there
		     is no task that has an earlier message time
		     that would need to be saved now. If that was to happen,
		     we could run the risk that the earlier message time is saved
		     first, and then the current message time. */
		    long beforeTime = System.currentTimeMillis();
		    long afterTime = beforeTime;
		    // Blocks the caller until the queue is empty, polling once a second, with no upper
		    // bound. An interrupt becomes a RuntimeException that leaves message() without
		    // delivering the message. Waits over 30 seconds are only logged.
		    while (taskQueue.length() > 0) {
			try {
			    Thread.sleep(1000);
			} catch (InterruptedException e) {
			    throw new RuntimeException("Interrupted while waiting for task queue to empty", e);
			}
		    }
		    afterTime = System.currentTimeMillis();
		    if (afterTime - beforeTime > (30 * 1000)) {
			logger.logp(Level.WARNING, CLASS, "checkTimeSelectionChange",
				    "Had to wait over 30 seconds for task queue to empty",
				    new Object[] { new Long(afterTime - beforeTime) });
		    }

		    // First pass over every context: fetch the newest selection before after, and let the
		    // analyzer finish it before a group for after is created. When there is no earlier
		    // selection, the one just before after is used and lastCallBeforeClose is not called.
		    Vector contexts = countingTimeResolutions.get(res);
		    Map latestByContext = new HashMap();
		    Iterator c = contexts.iterator();
		    while (c.hasNext()) {
			ManagerAnalyzerContext context = (ManagerAnalyzerContext) c.next();
			TimeSelection before = getLatestTimeSelectionBefore(context, after, res);
			if (before == null) {
			    before = after.previous();						
			} else {
			    Analyzer analyzer = context.getAnalyzer();
			    if (analyzer != null) {
				analyzer.lastCallBeforeClose(before, context);
			    }
			}
			latestByContext.put(context, before);
			context.createAndStoreTimeBinGroupImpl(after);
		    }
		    // The cache moves to after only once every context has its new group.
		    // computeTimeSelection then resolves later messages in this slot from the cache.
		    setCachedTimeSelection(after, after.next());
		    // Second pass, done only after all new groups exist: link each context's before group
		    // to after, then close everything before after.
		    Iterator c1 = contexts.iterator();
		    while (c1.hasNext()) {
			ManagerAnalyzerContext context = (ManagerAnalyzerContext) c1.next();
			TimeSelection before = (TimeSelection) latestByContext.get(context);
			logger.logp(Level.FINE, CLASS, "checkTimeSelectionChange", "Before and after",
				    new Object[] { context.getName(), before, after } );
			context.setupNewTimeBinGroup(before, after);
			context.closeTimeBinGroupBefore(after);
		    }
		}
	    }
	} finally {
	    logger.exiting(CLASS, "checkTimeSelectionChange");
	}
    }
    
    /*
      Pass a message to one analyzer, once for each of its resolutions.
    */		
    protected void message(LogMsg msg, ManagerAnalyzerContext ac) {
	if (logger.isLoggable(Level.FINEST)) {
	    logger.entering(CLASS, "message", new Object[] { msg, ac });
	}
	try {
	    internalLog(new LogMsgStatistics(ac.getName(), "msg-" + msg.getType(), null));
	    List resolutionList = ac.getResolutionList();
	    Iterator i = resolutionList.iterator();
	    while (i.hasNext()) {
		TimeResolution res = (TimeResolution) i.next();
		TimeSelection timeSelection = computeTimeSelection(msg, res);
		if (logger.isLoggable(Level.FINEST)) {
		    logger.logp(Level.FINEST, CLASS, "message", "Sending message to analyzer",
				new Object[] { ac.getName() });
		}
		try {
		    ac.getAnalyzer().message(msg, timeSelection, ac);
		} catch (Exception e) {
		    logger.logp(Level.WARNING, CLASS, "message", "Got exception from analyzer",
				new Object[] { e, msg, timeSelection, ac.getName() });
		    logger.logp(Level.FINE, CLASS, "message", "Exception details", e);
		}
	    }
	} finally {
	    if (logger.isLoggable(Level.FINEST)) {
		logger.exiting(CLASS, "message");
	    }
	}
    }
	
    /**
       @param fromRes Resolution to read
       @param to Time selection to write to
       @param analyzer Analyzer that wants it
	  
       @see Manager#summarize(Analyzer, TimeResolution, TimeSelection)
    */
    public void summarize(Analyzer analyzer, TimeResolution fromRes, TimeSelection to) {
	logger.entering(CLASS, "summarize", new Object[] { analyzer, fromRes, to } );
	try {
	    ManagerAnalyzerContext context = getManagerAnalyzerContext(analyzer);
	    // The previous group is only looked up, never created. The target group is created if
	    // missing. Groups before to.next() are closed, including the one for to itself.
	    TimeBinGroup previousTarget = context.getTimeBinGroup(to.previous(), false, true);
	    TimeBinGroup nextTarget = context.findTimeBinGroup(to, true);
	    List list = to.getCoveredTimeSelections(fromRes);
	    analyzer.summarize(list.iterator(), previousTarget, nextTarget, context);
	    context.closeTimeBinGroupBefore(to.next());
	} finally {
	    logger.exiting(CLASS, "summarize");
	}
    }
	
    /** 
	@param from Bins computed for time from.
	@param to Window that has been assigned a new start.
    */
    public void summarize(Analyzer analyzer, TimeSelection from, TimeSelection to) {
	ManagerAnalyzerContext context = getManagerAnalyzerContext(analyzer);
	TimeBinGroup toTarget = context.findTimeBinGroup(to, true);
	/* The accumulator window of from, but computed for to */
	TimeSelection prevAccSel = to.createAsAccum(from);
	List list;
	if (prevAccSel != null) {
	    list = Arrays.asList(new TimeSelection[] { prevAccSel, from } );
	} else {
	    list = Arrays.asList(new TimeSelection[] { from } );
	}
	analyzer.summarize(list.iterator(), null, toTarget, context);
    }	
	
    /***************************************************************/
    /*                                                             */
    /*  Misc Remote and Remote-like implementation                 */
    /*                                                             */
    /***************************************************************/	
	
    /** Config of this manager. */
    ManagerConfig config;

    /**
       Get the configuration of this manager.
    */
    public ManagerConfig getManagerConfig()
	throws RemoteException
    {
	return config;
    }

    /**
       Get a list of names of all registered analyzers.
    */
    public String[] listAnalyzersRemote() 
	throws RemoteException
    {
	return analyzerContextsByName.keySet().toArray(new String[0]);
    }

    /**
       Get a list of names of all registered analyzers.
    */
    public String[] listAnalyzers() {
	try {
	    return listAnalyzersRemote();
	} catch (RemoteException e) {
	    /* Wont happen */
	    return null;
	}
    }

    public Enumeration enumerateAnalyzerNames() {
	Vector helper = new Vector();
	helper.addAll(analyzerContextsByName.keySet());
	return helper.elements();
    }

    public String[] getAnalyzerNames() {
	return listAnalyzers();
    }

    public ThinAnalyzerContext getThinAnalyzerContext(String analyzerName) {
	return (ThinAnalyzerContext) getAnalyzerContext(analyzerName);
    }

    public String getLatestValue(String analyzerName, TimeResolution resolution,
				 String key, String fieldName) {
	try {
	    // Any failure, including an unknown analyzer or resolution, gives null rather than an
	    // exception.
	    TimeMultiSelection tms = getAvailableTimeBinGroups(analyzerName, resolution);
	    return getValue(analyzerName, tms.getLast(), key, fieldName);
	} catch (Exception e) {
	    return null;
	}
    }

    public String getValue(String analyzerName, TimeSelection selection,
			   String key, String fieldName) {
	try {
	    AnalyzerContext context = getAnalyzerContext(analyzerName);
	    TimeBinGroup tbg = context.getTimeBinGroup(selection);
	    TimeBin bin = tbg.getTimeBin(key);
	    if (!(bin instanceof ThinTimeBin)) {
		return null;
	    }
	    return ((ThinTimeBin) bin).getField(fieldName);
	} catch (Exception e) {
	    return null;
	}
    }

    public Long getInterpolatedValue(String analyzerName,
				     TimeResolution resolution,
				     long time, String key, String fieldName) {
	return ThinManagerImpl.getInterpolatedValue(this,
						    analyzerName,
						    resolution,
						    time,
						    key,
						    fieldName);
    }

    /**
       Get the analyzer registered under a name, or null if there is none.
    */
    public Analyzer getAnalyzer(String name) 
	throws RemoteException
    {
	Analyzer analyzer = null;
	ServerAnalyzerContext context = (ServerAnalyzerContext) getAnalyzerContext(name);
	if (context == null) {
	    return null;
	}
	analyzer = context.getAnalyzer();
	return analyzer;
    }
	
    /** Root function
	
	@param analyzerName Name of analyzer that wants the group
	@return TimeBinGroup, or null if there is no such analyzer
	
	@see Manager#getTimeBinGroup(String, TimeSelection)
    */ 
    public TimeBinGroup getTimeBinGroup(String analyzerName,
					TimeSelection timeSelection)
    {
	return getTimeBinGroup(analyzerName, timeSelection, false);
    }
	
    /** Root function
	
	@param analyzerName Name of analyzer that wants the group
	@return TimeBinGroup
	
	@see Manager#getTimeBinGroup(String, TimeSelection, boolean)
    */
    public TimeBinGroup getTimeBinGroup(String analyzerName,
					TimeSelection timeSelection,
					boolean closedOnly)
    {
	TimeBinGroup tbg = null;
	ManagerAnalyzerContext context = getManagerAnalyzerContext(analyzerName);
	if (context == null) {
	    /* Can't happen unless programming error */
	    return null;
	}
	tbg = context.getTimeBinGroup(timeSelection, true, closedOnly);
	return tbg;
    }
	
    /** Root function -- this is the thread safe variant. Gives a copy
	in case of a live group.
    */
    public TimeBinGroup getTimeBinGroupThreadSafe(String analyzerName,
						  TimeSelection timeSelection,
						  boolean closedOnly)
	throws RemoteException
    {
	TimeBinGroup tbg = null;
	ManagerAnalyzerContext context = getManagerAnalyzerContext(analyzerName);
	if (context == null) {
	    /* Can't happen unless programming error */
	    return null;
	}
	/* First try existing */
	tbg = context.getTimeBinGroup(timeSelection,
				      false, closedOnly);
	// A missing or closed group is returned as fetched. An open group may still be changed by
	// incoming messages, so a copy is returned instead.
	if (tbg == null || tbg.isClosed()) {
	    /* Either not there yet, or closed */
	    tbg = context.getTimeBinGroup(timeSelection, true, closedOnly);
	} else {
	    /* Have to give a copy, this one could be changed any time */
	    tbg = context.getFilteredTimeBinGroupCopy(timeSelection, null, closedOnly);
	}
	return tbg;
    }
	
    /**
       @param after The time is the latest "from" your perspective.
       It is relevant since you still want the latest memory window until
       it closes.
       @return The window having the latest "to" time before time "after".
    */
    public TimeSelection getLatestTimeSelectionBefore(ManagerAnalyzerContext context,
						      TimeSelection after,
						      TimeResolution res) {
	TimeSelection latest = null;
	TimeBinGroups groups = context.findTimeBinGroups(res);
	if (groups != null) {
	    latest = groups.getNewestTimeSelectionBefore(context, after, true);
	}
	return latest;
    }

    /**
       @return latest non-empty time selection for the given analyzer and resolution.
    */
    public TimeSelection getLatestNonEmptyTimeSelection(String analyzerName,
							TimeResolution resolution,
							boolean closedOnly) {
	ManagerAnalyzerContext context = getManagerAnalyzerContext(analyzerName);
	if (context == null) {
	    logger.warning("No context found for analyzer with name: " +
			   analyzerName);
	    return null;
	}
	TimeBinGroups groups = context.getTimeBinGroups(resolution);
	if (groups != null) {
	    return getLatestNonEmptyTimeSelection(context, groups, closedOnly);
	} else {
	    return null;
	}
    }
    
    /**
       @return latest non-empty time selection for the given analyzer and resolution.
    */
    public TimeSelection getLatestNonEmptyTimeSelection(ManagerAnalyzerContext context,
							TimeBinGroups groups,
							boolean closedOnly) {
	/* Look for in memory windows */
	TimeSelection result = null;
	// Newest first, the first group holding any key wins. Only when none do is the last
	// persistently stored selection used.
	SortedMap inMemorySelections = groups.getTimeSelectionsNewestFirst();
	Iterator iter = inMemorySelections.keySet().iterator();
	while (iter.hasNext()) {
	    TimeSelection candidate = (TimeSelection) iter.next();
	    TimeBinGroup group = groups.getTimeBinGroup(candidate, context,
							true, closedOnly);
	    if (group != null && group.getKeyCount() > 0) {
		result = candidate;
		break;
	    }
	}
	if (result == null){
	    /* Look for in persistently available windows */
	    TimeMultiSelection tms = groups.getPersistentStorageMap(context);
	    result = tms.getLast();
	}
	return result;
    }


    /**
       @return Time selections available on disk or in memory, or null if
       there is no such analyzer.
       @see Manager#getAvailableTimeBinGroups(String)
    */
    public TimeMultiSelection getAvailableTimeBinGroups(String analyzerName,
							TimeResolution timeResolution) {
	logger.entering(CLASS, "getAvailableTimeBinGroups", new Object[] { analyzerName, timeResolution});
	TimeMultiSelection tms = null;
	try {
	    ManagerAnalyzerContext context = getManagerAnalyzerContext(analyzerName);
	    if (context == null) {
		logger.logp(Level.FINEST, CLASS, "getAvailableTimeBinGroups", "No context for analyzer",
			    new Object[] { analyzerName });
		return null;
	    }
	    tms = context.getPersistentStorageMap(timeResolution);
	    logger.logp(Level.FINEST, CLASS, "getAvailableTimeBinGroups", "Disk map",
			new Object[] { tms });
	    /* Find out what's in memory */
	    TimeBinGroups groups = context.getTimeBinGroups(timeResolution);
	    TimeSelection[] selections = (TimeSelection[]) groups.getTimeSelections().keySet().toArray(new TimeSelection[0]);
	    // Selections whose getUpToTime() is non-negative are trimmed from both ends. The span from
	    // the first to the last remaining one is merged into the disk map. Example: upToTimes [5,
	    // -1, -1, 7] give from 1 and to 2. If none remain, only the disk map is returned.
	    int from = 0;
	    int to = selections.length - 1;
	    try {
		while (from < selections.length) {
		    if (selections[from].getUpToTime() >= 0) {
			from++;
		    } else {
			break;
		    }
		}
		while (to >= from) {
		    if (selections[to].getUpToTime() >= 0) {
			to--;
		    } else {
			break;
		    }
		}
	    } catch (Exception e) {
		// An exception here keeps the indexes reached so far.
		logger.logp(Level.FINEST, CLASS, "getAvailableTimeBinGroups", "Exception while traversing time selections", e);
	    }
	    logger.logp(Level.FINEST, CLASS, "getAvailableTimeBinGroups", "Memory map",
			new Object[] { new Integer(from), new Integer(to) } );
	    if (from < selections.length && to >= 0) {
		TimeInterval inMem;
		inMem = new TimeInterval(selections[from], selections[to]);
		tms.union(inMem);
	    }
	    return tms;
	} finally {
	    logger.exiting(CLASS, "getAvailableTimeBinGroups", tms);
	}
    }

    
    /***************************************************************/
    /*                                                             */
    /*  Internal logging                                           */
    /*                                                             */
    /***************************************************************/	

    InternalLogServer internalLogServer;
    int internalLogLevel = 0;

    synchronized public void internalLog(LogMsg logMsg) {
	// Level 0, the default, turns internal logging off even when a server exists.
	if (internalLogLevel > 0) {
	    if (internalLogServer != null) {
		internalLogServer.message(logMsg);
	    }
	}
    }

    public synchronized void internalLog(String analyzerName, String op, TimeSelection sel) {
	internalLog(new LogMsgStatistics(analyzerName, op, sel));	
    }

    public void setupInternalLogServer(int logLevel) {
	// An existing server is kept; only the level changes.
	if (internalLogServer == null) {
	    internalLogServer = new InternalLogServer();
	}
	internalLogLevel = logLevel;
    }

    public ServerManager getInternalManager() {
	if (internalLogServer == null) {
	    return null;
	} else {
	    return internalLogServer.getManager();
	}
    }

    public Analyzer getInternalAnalyzer() {
	if (internalLogServer == null) {
	    return null;
	} else {
	    return internalLogServer.getAnalyzer();
	}
    }

    public AnalyzerConfiguration getAnalyzerConfiguration(String name) {
        AnalyzerConfiguration config = null;
        ManagerAnalyzerContext context = getManagerAnalyzerContext(name);
        if (context != null) {
            config = context.getConfiguration();
        }
        return config;
    }

    /** Wait for the remaining tasks, then stop the task handler */
    @Override
	    public void stop() {
        // doTasks is only worth calling when a handler thread was started.
        if (taskHandler != null) {
            doTasks();
        }
	stopTaskHandler();
        isRunning = false;
    }

    public boolean isRunning() {
        return isRunning;
    }

    private boolean isRunning;
}

package com.dorvavia.statistics.presentation.servlet;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.statistics.AnalyzerContext;
import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinFilter;
import com.dorvavia.statistics.presentation.KeyPresenter;
import com.dorvavia.statistics.presentation.KeyPresenterToString;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.util.ConfigurationException;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the configuration of one statistics view visible from the web interface.
 *
 * A view has some report types that it is responsible for, a
 * presentation object for how to turn keys into strings, a list of subviews
 * and an analyzer for getting reports of the same view in
 * different time intervals.
 */
public class ServletViewConfiguration implements Serializable {
    /**
     * Serialization version; keep it at 1 unless the serialized form is meant to stop being
     * compatible.
     */
    public static final long serialVersionUID = 1L;

    protected final static String CLASS = ServletViewConfiguration.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /* This is the class that gives any information about known reports. */
    private ReportLister lister;

    /* The presenter that decides how keys for this view are presented as strings. */
    private KeyPresenter keyPresenter;

    /**
     * Presents report names. When no "reportpresenter" is configured, init makes this the same
     * object as keyPresenter.
     */
    private KeyPresenter reportPresenter;

    /* The servlet that presents this view. */
    private String viewServlet;

    /* The report types this view is responsible for. */
    private List reportTypes;

    /* What category from the top level index this view shows up under. */
    private String category;

    /**
     * Value of the "presenter" option. getLatestTimeWithData uses it as the analyzer context name,
     * not the view name.
     */
    private String presenter;

    /* Any subviews and their key presenters. */
    private Map presenters = new HashMap();

    /**
     * Key presenters handed in as modules, keyed by their getName(). A configured presenter name
     * is looked up here before it is tried as a class name.
     */
    private Map presentersByName = new HashMap();

    /* A default report to show for certain report types. */
    private Map defaultReports = new HashMap();

    /* These keys and subkeys will be excluded from the view and not shown in reports. */
    private Set excludedKeys;

    /* If non-null, then the only reports shown are those that match these keys.  */
    private Set limitToKeys;

    /* The name of this view. */
    private String _name;

    /**
     * Package-private no-argument form; init is not run, so only the three maps are set.
     */
    ServletViewConfiguration() {
    }

    public ServletViewConfiguration(ConfigRead config) throws Exception {
        logger.entering(CLASS, "ServletViewConfiguration", new Object [] {config.getString("name"), config});
        try {
            init(config, new Object[0]);
        }
        finally {
            logger.exiting(CLASS, "ServletViewConfiguration");
        }
    }

    public ServletViewConfiguration(ConfigRead config, Object module) throws Exception {
        logger.entering(CLASS, "ServletViewConfiguration", new Object [] {config.getString("name"), config, module});
        try {
            // Wraps a single module in a one-element array, so init sees the same shape for one
            // module or many.
            if (!(module instanceof Object[])) {
                module = new Object[] { module };
            }
            init(config, (Object[]) module);
        }
        finally {
            logger.exiting(CLASS, "ServletViewConfiguration");
        }
    }

    public ServletViewConfiguration(ConfigRead config, Object modules[]) throws Exception {
        logger.entering(CLASS, "ServletViewConfiguration", new Object [] {config.getString("name"), config, modules});
        try {
            init(config, modules);
        }
        finally {
            logger.exiting(CLASS, "ServletViewConfiguration");
        }
    }

    /**
     * Initialise this view from a PEAR config object.
     *
     * @param modules An array with instances of KeyPresenter
     * and ReportLister that will be used if named in the configuration.
     */
    protected void init(ConfigRead config, Object modules[]) throws Exception {
        logger.entering(CLASS, "ServletViewConfiguration", new Object [] {config.getString("name"), config, modules});
        try {
            _name = config.getString("name");
            category = config.getString("category");
            reportTypes = config.getList("reporttypes");
            presenter = config.getString("presenter");
            String reportPresenterName = config.getString("reportpresenter", false);

            // Modules are applied before the lookups below. A ReportLister among them makes the
            // "reportlister" class name unused, and named presenters become visible to every
            // presenter lookup.
            if (modules != null && modules.length > 0) {
            	handleDependencies(modules);
            }

            setUpFiltering(config);

            /* The default report lister if none is specified. */
            if (lister == null) {
                String listerClassName = config.getString("reportlister");
                lister = (ReportLister) instantiate(config, listerClassName, "report lister");
            }

            // With a null name this reads the plain "keypresenter" option, and the result is not
            // stored in presenters.
            this.keyPresenter = getKeyPresenterFromConfig(null, config);
            /* If we still didn't find a presenter at all then use
               the default one that just calls toString. This shouldn't
               really happen but it's better to show at least something
               rather than to get an exception. */
            if (keyPresenter == null)  {
                keyPresenter = new KeyPresenterToString(config);
            }

            // Every option "keypresenter.<name>" registers a subview presenter under <name>. For
            // example, "keypresenter.reportlisting" is the one treeifyReportList uses.
            List propNames = config.getNames();
            for (Iterator i = propNames.iterator(); i.hasNext();) {
                String propName = (String) i.next();
                if (propName.startsWith("keypresenter.")) {
                    // Everything after the first dot is the name, so "keypresenter.a.b" registers
                    // as "a.b".
                    String name = propName.substring(propName.indexOf('.') + 1);
                    getKeyPresenterFromConfig(name, config);
                }
            }

            if (reportPresenterName != null) {
            	logger.logp(Level.FINER, CLASS, "ServletViewConfiguration", "Report presenter", new Object [] {reportPresenterName});
				// A dependency of that name wins; only otherwise is the name instantiated as a
				// class.
				reportPresenter = (KeyPresenter) presentersByName.get(reportPresenterName);
				if (reportPresenter == null) {
					reportPresenter = (KeyPresenter) instantiate(config, reportPresenterName, "report presenter");
				}
            }
            else {
            	reportPresenter = keyPresenter;
            }

            // Replaces the empty map created with the object.
            defaultReports = config.getNameValuePairs("defaultReports");

            viewServlet = config.getString("viewservlet");

            logger.logp(Level.FINE, CLASS, "ServletViewConfiguration", "Created view", new Object [] {getName(), presenter, category});

        } finally {
            logger.exiting(CLASS, "ServletViewConfiguration");
        }
    }

    /**
     * Set up internal state from the dependencies of this view.
     */
	public void handleDependencies(Object[] modules) {
		if (modules != null && modules.length > 0) {
		    logger.log(Level.CONFIG, "Handling dependencies", modules);
		}
		// Modules of other types are ignored. A later ReportLister replaces an earlier one, and a
		// presenter replaces any earlier one with the same name.
		for (int module = 0; module < modules.length; module++) {
		    if (modules[module] instanceof KeyPresenter) {
		        KeyPresenter presenter = (KeyPresenter) modules[module];
		        logger.log(Level.CONFIG, "Found key presenter", presenter.getName());
		        presentersByName.put(presenter.getName(), presenter);
		    }
		    else if (modules[module] instanceof ReportLister) {
		        lister = (ReportLister) modules[module];
		    }
		}
	}

    public void setUpFiltering(ConfigRead config) {
		// An absent or empty list leaves the set as it was, initially null, which includeKey
		// treats as no restriction.
		List limit = config.getList ("limittokeys");
        if (limit != null && !limit.isEmpty()) {
            limitToKeys = new HashSet(limit);
            logger.logp(Level.CONFIG, CLASS, "setUpFiltering", "Limiting to keys for view", new Object [] {getName(), limitToKeys });
        }

        List exclude = config.getList ("excludekeys");
        if (exclude != null && !exclude.isEmpty()) {
            excludedKeys = new HashSet(exclude);
            logger.logp(Level.CONFIG, CLASS, "setUpFiltering", "Excluding keys for view", new Object [] {getName(), excludedKeys });
        }
    }

	/**
	 * Resolves a presenter option: a null name means the main "keypresenter" option. It looks
	 * among dependencies by name first, then instantiates the value as a class. Returns null when
	 * the option is absent; resolved named presenters are also stored in presenters.
	 */
	private KeyPresenter getKeyPresenterFromConfig(String name, ConfigRead config) throws ConfigurationException {
        logger.entering(CLASS, "getKeyPresenterFromConfig", new Object [] {name});
        KeyPresenter k = null;
        try {
            String optionName = null;
            if (name == null) {
            	optionName = "keypresenter";
            } else {
                optionName = "keypresenter." + name;
            }

            String keyPresenterName = config.getString(optionName, false);
            k = (KeyPresenter) presentersByName.get(keyPresenterName);
            if (k == null) {
                logger.logp(Level.FINE, CLASS, "getOptionalKeyPresenterFromConfig", "Presenter not found as dependency, trying as class name", new Object [] {keyPresenterName, presentersByName});
            	/* If this was named but not found then try as a class name fall through
            	   to create an instance of this presenter. If not named then that's OK too,
            	   and we can set the presenter to null. */
                if (keyPresenterName != null) {
                    k = (KeyPresenter) instantiate(config, keyPresenterName, "key presenter");
                }
            }
            if (name == null || k == null) {
            	return k;
            }
            presenters.put(name, k);
            return k;
        } finally {
            logger.exiting(CLASS, "getOptionalKeyPresenterFromConfig", k);
        }
    }

    public String getDefaultReport(String reportType) {
    	String report = (String) defaultReports.get(reportType);
    	return report;
    }

    /**
     * A null or unregistered name falls back to the view's main key presenter.
     */
    private KeyPresenter getKeyPresenter(String name) throws ConfigurationException {
        KeyPresenter presenter = null;

        if (name != null) {
        	synchronized(presenters) {
        		presenter = (KeyPresenter) presenters.get(name);
        	}
        }

        if (presenter == null) {
        	presenter = keyPresenter;
        }
        return presenter;
    }

    /**
     * Prefers a public constructor taking ConfigRead and passes it this view's config; otherwise
     * it uses the no-argument constructor. Reflection failures are rethrown as
     * ConfigurationException naming thing.
     */
    private Object instantiate(ConfigRead config, String className, String thing) throws ConfigurationException {
        try {
            Class presenterClass = Class.forName(className);

            Object instance;
            try {
            	/* Does it have a constructor that takes a PEAR config? */
                Constructor configConstructor = presenterClass.getConstructor
                (new Class[] {ConfigRead.class});
                instance = configConstructor.newInstance(new Object [] {config});
            } catch (NoSuchMethodException e) {
            	/* There doesn't have to be one! Just use the default constructor. */
                instance = presenterClass.newInstance();
            }
            return instance;
        } catch(IllegalAccessException e) {
            logger.throwing(CLASS, "ServletViewConfiguration", e);
            throw new ConfigurationException("Couldn't create " + thing + ": " + e.getMessage(), e);
        } catch(ClassNotFoundException e) {
            logger.throwing(CLASS, "ServletViewConfiguration", e);
            throw new ConfigurationException("Couldn't create " + thing + ": " + e.getMessage(), e);
        } catch(InstantiationException e) {
            logger.throwing(CLASS, "ServletViewConfiguration", e);
            throw new ConfigurationException("Couldn't create " + thing + ": " + e.getMessage(), e);
        } catch (ClassCastException e) {
            logger.throwing(CLASS, "ServletViewConfiguration", e);
            throw new ConfigurationException("Key presenter class " + className + " not actually a " + thing + " for " + getName() + ": " + e.getMessage(), e);
        } catch (InvocationTargetException e) {
            logger.throwing(CLASS, "ServletViewConfiguration", e);
            // Reports the exception thrown inside the constructor rather than the reflective
            // wrapper around it.
            throw new ConfigurationException("Couldn't create " + thing + ": " + e.getTargetException().getMessage(), e.getTargetException());
        }
    }

    /**
     * Search the set for a member that is a prefix of the given string.
     *
     * @return The matching member, or null if no such item is present.
     */
    protected String findPrefixInSet(String string, Set set) {
        // Plain string prefix match: member "news" matches "newsletter" as well as "news/sport".
        // The first match in the set's iteration order is returned, and a HashSet does not define
        // that order.
        String prefix = null;
        for (Iterator items = set.iterator(); items.hasNext();) {
            String item = items.next().toString();
            if (string.startsWith(item)) {
                prefix = item;
                break;
            }
        }
        return prefix;
    }

    /**
     * Get a time bin "filter" that applies the rules for including
     * and rejecting time bins as configured for this view.
     */
    public TimeBinFilter getTimeBinFilter() {
        logger.entering(CLASS, "getTimeBinFilter");
        TimeBinFilter filter = null;
        try {
            // The filter reads limitToKeys and excludedKeys when accept runs, not when it is
            // built. Only key.toString() is checked; the bin is ignored.
            filter = new TimeBinFilter() {
                public boolean accept(Object key, TimeBin bin) {
                    return includeKey(key.toString());
                }
            };
        } finally {
            logger.exiting(CLASS, "getTimeBinFilter", filter);
        }
        return filter;
    }

    /**
     * Determine whether a report should be included in this view
     * based on the configured key limits and exclusions.
     *
     * @param report The report key to check.
     */
    public boolean includeKey(String report) {
        logger.entering(CLASS, "includeKey", new Object [] {report});
        // Both sets null means everything is included, and exclusion wins over the limit. With
        // limit {"a/"} and exclude {"a/b"}: "a/c" is shown, "a/b/x" is hidden, and "c" is hidden
        // by the limit.
        boolean result = true;
        try {
            if (limitToKeys != null) {
                logger.logp(Level.FINEST, CLASS, "includeKey", "Checking whether report should be included", new Object [] {report, limitToKeys});
                result = findPrefixInSet(report, limitToKeys) != null;
            }

            if (excludedKeys != null) {
                logger.logp(Level.FINEST, CLASS, "includeKey", "Checking whether report should be excluded", new Object [] {report, excludedKeys});
                result = result && findPrefixInSet(report, excludedKeys) == null;
            }
        }
        finally {
            logger.exiting(CLASS, "includeKey", new Boolean(result));
        }
        return result;
    }

    /**
     * Return the name of the category this view should be
     * placed in in the main listing.
     */
    public String getCategory() {
        return category;
    }

    public Iterator getReportTypes() {
        return reportTypes.iterator();
    }

    public String getViewServlet() {
        return viewServlet;
    }

    public ReportLister getReportLister() {
        return lister;
    }

    public String getPresenterName() {
        return presenter;
    }

    public String presentKey(Object key) {
    	return keyPresenter.presentKey(key);
    }

    /**
     * A null name uses the main presenter. A name goes through getKeyPresenter, which falls back
     * to the main one. On ConfigurationException the plain key.toString() is returned.
     */
    public String presentKey(String presenterName, Object key) {
        String presented = key.toString();

        if (presenterName == null) {
        	presented = keyPresenter.presentKey(key);
        }
        else {
	        try {
	            KeyPresenter presenter = getKeyPresenter(presenterName);
	        	if (presenter != null) {
	                presented = presenter.presentKey(key);
	            }
	        }
	        catch (ConfigurationException configurationException) {
	        }
        }

        return presented;
    }

    public KeyPresenter getKeyPresenter() {
    	return keyPresenter;
    }

    public KeyPresenter getReportPresenter() {
    	return reportPresenter;
    }

    public String presentReport(Object key) {
    	return reportPresenter.presentKey(key);
    }

    public String getName() {
        return _name;
    }

    public TimeResolution getDefaultTimeResolution(Calendar calendar) {
        return new TimeResolution(6, calendar);
    }

    public TimeSelection getLatestTimeWithData(Manager manager, TimeResolution resolution) {
        logger.entering(CLASS, "getLatestTimeWithData", new Object [] {resolution});
        TimeSelection timeSelection = null;
        try {
            AnalyzerContext context = null;
            // Null if the manager has no context for this name or the context has no bin group at
            // this resolution.
            context = manager.getAnalyzerContext(presenter);
            if (context != null) {
                ThinTimeBinGroup latest = context.getLatestThinTimeBinGroup(resolution, false);
                logger.logp(Level.FINE, CLASS, "getLatestTimeWithData", "Latest for resolution", new Object [] {latest, resolution});
                if (latest != null) {
                    timeSelection = latest.getTimeSelection();
                }
            }
            return timeSelection;
        } finally {
            logger.exiting(CLASS, "getLatestTimeWithData", timeSelection);
        }
    }

    /**
     * Get the reports for this view in the form of a flat list
     * of report tree nodes, each node followed by its descendants.
     */
    public Iterator getReportList(ReportContext context, int depth) throws ConfigurationException {
        logger.entering(CLASS, "getReportList", new Object [] {context, new Integer(depth)});
        List flattenedTree = null;

        try {
            // Filters first, then builds the tree, then flattens it in preorder, each node
            // followed by its descendants.
            String [] reportList = context.filterReports(context.getReports(), depth);
            ReportTree reportTree = treeifyReportList(reportList);
            flattenedTree = flattenTreeFromRoot(reportTree);
            return flattenedTree.iterator();
        }
        finally {
            logger.exiting(CLASS, "getReportList", flattenedTree);
        }
    }

    /**
     * Depends on the order of reportList. A key can only attach to an ancestor on the path to the
     * previous key, so descendants must follow their parent before any unrelated key, or they land
     * higher up.
     */
    ReportTree treeifyReportList(String[] reportList) throws ConfigurationException {
        logger.entering(CLASS, "treeifyReportList", new Object [] {reportList});

        ReportTree root = new ReportTree("root", "root");
        try {
            // Uses "keypresenter.reportlisting" if configured, otherwise the main key presenter.
            KeyPresenter reportListingPresenter = getKeyPresenter("reportlisting");

            /* Build a tree by adding children to deeper and deeper nodes,
               climbing to the common ancestor of a key and it's
               following sibling (maybe after an arbitrary number of generations)
               and then adding that sibling as a new child there. */
            ReportTree parent = root;
            for (int i = 0; i < reportList.length; i++) {
                String key = reportList[i];
                ReportTree current = new ReportTree(key, reportListingPresenter.presentKey(key));

                /* As long as the new key is not longer and starting with the subkey
                   of the parent, move up in the tree. This determines at which level
                   to add the current key. */
                while (parent != root &&
                       (!key.startsWith(parent.getKey()) || key.charAt(parent.getKey().length()) != '/') &&
                       !("/".equals(parent.getKey()) && key.indexOf('/', 1) == -1)) {
                    parent = parent.getParent();
                }

                parent.addChild(current);
                parent = current;
            }

            return root;
        } finally {
            logger.exiting(CLASS, "treeifyReportList", root);
        }
    }

    /**
     * The root itself is left out; only its children and their descendants are returned.
     */
    public List flattenTreeFromRoot(ReportTree root) {
        Iterator children = root.getChildren();
        List reports = new ArrayList();
        while (children.hasNext()) {
            ReportTree child = (ReportTree) children.next();
            flattenTreeInto(reports, child);
        }
        return reports;
    }

    public List flattenTreeInto(List flattened, ReportTree tree) {
        flattened.add(tree);
        Iterator children = tree.getChildren();
        while (children.hasNext()) {
            ReportTree child = (ReportTree) children.next();
            flattenTreeInto(flattened, child);
        }
        return flattened;
    }

}

/*
 * PlaceManager keeps two registries: layouts keyed by domain and layout path in a TwoLevelMap, and
 * renderers in nested TreeMaps keyed domain, then mode, then layoutPath, then contentPath. A null
 * key is stored under a shared "___any" sentinel, because a TreeMap using natural ordering throws
 * on null keys. getPlaceRenderer tries the exact key at each level and then the sentinel, but it
 * keeps the first map it finds and never goes back up a level. The nested config classes turn
 * entries into quoted strings and back, and PlaceRendererConfig builds renderers by reflection
 * from a 'classname(arglist)' spec.
 */
package com.dorvavia.cm.place;

import com.dorvavia.cm.place.impl.StringToQuote;
import com.dorvavia.cm.place.impl.StringToUnquote;
import com.dorvavia.cm.place.impl.TwoLevelMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Controller for {@link PlaceRenderer}s. Given a domain, layout path, content path and mode,
 * selects the correct renderer. 
 */
public class PlaceManager {
	
    /**
     * Passed as the source-class argument to every logp call below.
     */
    private static final String CLASS = PlaceManager.class.getName();
    
    private static final Logger logger = Logger.getLogger(CLASS);

    
    /** TwoLevelMap < domain, layoutPath => layout > */
    protected TwoLevelMap placeLayoutSites = new TwoLevelMap();

    /** 
     * Selects a name for a mode. 
     */ 
    protected PlaceModeSelector selector;
    
    /**
     * Maps domain => mode => layoutPath => contentPath => renderer. */
    protected Map domainMap = new TreeMap();

    
    /**
     * <p>
     * Set the implementation that gives place modes.
     * </p>
	 */
	public void setPlaceModeSelector(PlaceModeSelector selector){
		this.selector = selector;
	}

    /**
     * Set a layout for a certain path and domain. 
     */
    public void setPlaceLayout(String domain, String layoutPath, PlaceLayout layout) {
		final String methodName = "setPlaceLayout";
		
        placeLayoutSites.put(domain, layoutPath, layout);
        
		// The message string, including the whole registry's toString, is built on every call even
		// when FINEST logging is off.
		logger.logp(Level.FINEST, CLASS, methodName, placeLayoutSites.toString());
    }

    /** Get the layout registered for the domain and layout path */
    public PlaceLayout getPlaceLayout(String domain, String layoutPath) {
        // setPlaceLayout stores only PlaceLayout values, so this cast holds for entries added
        // through it.
        return (PlaceLayout) placeLayoutSites.get(domain, layoutPath); 
    }
    
    /**
     * Get all place layout paths sites that a layout has been registered on for that
     * domain
     * 
     * @param domain
     * @return Collection of all layoutPath for the particular domain, or null if the
     * domain has no layouts
     */
    public Collection getPlaceLayoutPaths(String domain) {
		final String methodName = "getPlaceLayoutPaths";
        logger.logp(Level.FINEST, CLASS, methodName, "GET KEYS FOR '" + domain + "'");
        // The inner map for a domain maps each layoutPath to its PlaceLayout.
        Map map = placeLayoutSites.get(domain);
        if(map == null){
	        logger.logp(Level.FINEST, CLASS, methodName, "GET KEYS FOR '" + domain + "' is NULL");
        	return null;
        }
        // keySet is a view backed by the inner map, so later registrations show through and
        // removing a key removes that layout.
        Collection links = map.keySet(); 
        return links;
    }

    /**
     * The four-argument PlaceLayoutConfig constructor has already rejected a null domain or
     * layoutPath, so the layout is never filed under a null key from that path.
     */
    public void setPlaceLayout(PlaceLayoutConfig config) {
    	PlaceLayout layout = new PlaceLayout(config.layoutPath, config.width, config.height);
    	setPlaceLayout(config.domain, config.layoutPath, layout);
    }

    /**
     * Reads TwoLevelMap's map field directly as domain to (layoutPath to layout), producing one
     * config per stored layout that setPlaceLayout(PlaceLayoutConfig) can replay.
     */
    public Collection getPlaceLayoutConfigs() {
    	ArrayList retVal = new ArrayList();
    	
    	Iterator domainIterator = this.placeLayoutSites.map.entrySet().iterator();
    	
    	while (domainIterator.hasNext()) {
    		Map.Entry domainEntry = (Map.Entry) domainIterator.next();
    		
    		String domain = (String) domainEntry.getKey();
    		Map layoutMap = (Map) domainEntry.getValue();
    		
    		Iterator layoutIterator = layoutMap.entrySet().iterator();

    		while (layoutIterator.hasNext()) {
    			Map.Entry layoutEntry = (Map.Entry) layoutIterator.next();

    			String layoutPath = (String) layoutEntry.getKey();
    			PlaceLayout layout = (PlaceLayout) layoutEntry.getValue();

    			retVal.add(new PlaceLayoutConfig(domain, layoutPath, layout.getWidth(),
    					layout.getHeight()));
    		}
    	}
    		
    	return retVal;
    }
    
    /**
	 * Set a place renderer. Will overwrite any renderer already existent that has
	 * the same layoutPath, contentPath, mode and domain. Null values in
	 * the arguments count as matching everything. A null renderer removes
	 * the existing entry.
	 * <p>
	 * 
	 * The renderers will be searched in the following precedence list:
	 * 
	 * domain > mode > layoutPath > contentPath.
	 */
    public void setPlaceRenderer(String domain, String layoutPath, String contentPath, String mode, String userId, PlaceRenderer renderer) {
		final String methodName = "setPlaceRenderer";      
        
        // userId is only logged and is not part of any key, so two registrations that differ only
        // in userId replace each other.
        logger.logp(Level.FINEST, CLASS, methodName, "set: "+domain+" " + contentPath + " " + layoutPath + " " + userId + " " + mode );
                
        // Null becomes the sentinel because TreeMap keys cannot be null. A caller passing "___any"
        // gets exactly the same entry as one passing null.
        if(domain == null) domain = DOMAIN_ANY;
        logger.logp(Level.FINEST, CLASS, methodName, "domain="+domain);
        // Intermediate maps are created on demand and are never pruned, even when the last
        // renderer under them is removed at the bottom.
        Map modeMap = (Map) this.domainMap.get(domain);
        if(modeMap == null){
            modeMap = new TreeMap();
            this.domainMap.put(domain, modeMap);
        }
        
        if(mode == null) mode = MODE_ANY;
        logger.logp(Level.FINEST, CLASS, methodName, "mode="+mode);

        Map layoutPathMap = (Map) modeMap.get(mode);
        if(layoutPathMap == null){
        	layoutPathMap = new TreeMap();
            modeMap.put(mode, layoutPathMap);
        }

        // Example: setPlaceRenderer(null, "/", null, "live", u, r) stores r at ___any, then live,
        // then /, then ___any.
        if(layoutPath == null) layoutPath = LAYOUTPATH_ANY;
        logger.logp(Level.FINEST, CLASS, methodName, "layoutPath="+layoutPath);
        
        Map contentPathMap = (Map) layoutPathMap.get(layoutPath);
        if(contentPathMap == null){
        	contentPathMap = new TreeMap();
            layoutPathMap.put(layoutPath, contentPathMap);
        }
        
        if(contentPath == null) contentPath = CONTENTPATH_ANY;
        logger.logp(Level.FINEST, CLASS, methodName, "contentPath="+contentPath);

        // A null renderer deletes only the leaf entry. The emptied maps above it stay and still
        // block fallback in getPlaceRenderer.
        if(renderer != null) contentPathMap.put(contentPath, renderer);                 
        else contentPathMap.remove(contentPath);
    }

    /**
     * The config's renderer is never null, so this overload always stores and never removes.
     */
    public void setPlaceRenderer(PlaceRendererConfig config) {
        this.setPlaceRenderer(config.domain, config.layoutPath,
        		config.contentPath, config.mode, config.userId, config.renderer);
    }

    public Collection getAllPlaceRendererConfigs() {
    	ArrayList retVal = new ArrayList();

    	return retVal;
        
    }

    /**
     * <p>
     * Get the correct {@link PlaceRenderer} for a domain, layout path,
     * content path and mode. One or more arguments can be null, in which case
     * they will match any renderer. If more than one renderer matches, the conflict will
     * be solved by the following precedence list:
     * 
     * domain > mode > layoutPath > contentPath.
     * </p> 
     * 
     * @param userId not used for the lookup.
	 * @param mode; if null, then mode = ANY, meaning any mode.
     */
    public PlaceRenderer getPlaceRenderer(String domain, String layoutPath, String contentPath, String mode, String userId) {
		final String methodName = "getPlaceRenderer";
        PlaceRenderer renderer = null;
        Map modeMap = null;
        // The sentinel domain is consulted only when domain is null or has no map. Once a domain
        // map is found, a miss further down returns null instead of retrying the sentinel domain.
        if (domain != null){
        	modeMap =  (Map) this.domainMap.get(domain);
            logger.logp(Level.FINEST, CLASS, methodName, "domain="+domain+" modeMap="+modeMap);
        }
        
        if (modeMap == null){
            modeMap =  (Map) this.domainMap.get(DOMAIN_ANY);            
            logger.logp(Level.FINEST, CLASS, methodName, "domain=ANY modeMap="+modeMap);
        }
        
        if(modeMap == null) return null;
        Map layoutPathMap = null;
        Map contentPathMap = null;

		// Same rule for mode: the exact mode first, then MODE_ANY, with no return to other
		// domains.
		if (mode != null) {
			layoutPathMap = (Map) modeMap.get(mode);
	        logger.logp(Level.FINEST, CLASS, methodName, "mode="+mode+" layoutPathMap="+layoutPathMap);
		}
        
        if(layoutPathMap == null) {
        	layoutPathMap = (Map) modeMap.get(MODE_ANY);
	        logger.logp(Level.FINEST, CLASS, methodName, "mode=ANY layoutPathMap="+layoutPathMap);
        }
        
        if(layoutPathMap == null) return null;
        
        // A null layoutPath maps straight to the sentinel, so the retry below repeats the same
        // lookup in that case.
        if(layoutPath == null) layoutPath = PlaceManager.LAYOUTPATH_ANY;   
		contentPathMap = (Map) layoutPathMap.get(layoutPath);
        logger.logp(Level.FINEST, CLASS, methodName, "lapth="+layoutPath+" contentPathMap="+contentPathMap);
        
        if(contentPathMap == null){                // try with any layoutPath
            layoutPath = PlaceManager.LAYOUTPATH_ANY;
            Object obj = layoutPathMap.get(layoutPath);
            logger.logp(Level.FINEST, CLASS, methodName, "lapth=ANY contentPathMap="+obj);
			contentPathMap = (Map) layoutPathMap.get(layoutPath);
	        logger.logp(Level.FINEST, CLASS, methodName, "lapth=ANY contentPathMap="+contentPathMap);
		}
        
        if(contentPathMap == null) return null;
        
        PlaceRenderer pr = null;
        // A null or unmatched contentPath falls back to CONTENTPATH_ANY, and the result may still
        // be null.
        if(contentPath != null){
        	pr = (PlaceRenderer) contentPathMap.get(contentPath);
        }
        if(pr == null){
        	pr = (PlaceRenderer) contentPathMap.get(PlaceManager.CONTENTPATH_ANY);
        }
        return pr;
    }

    /**
     * Reverses setPlaceRenderer: each sentinel key is turned back into null, so every config can
     * be replayed through setPlaceRenderer(config). Emptied intermediate maps produce no configs.
     */
    public Collection getPlaceRendererConfigs() {
    	ArrayList retVal = new ArrayList();
    	
    	Iterator domainIterator = domainMap.entrySet().iterator();
    	
    	while (domainIterator.hasNext()) {
    		Map.Entry domainEntry = (Map.Entry) domainIterator.next();
    		
    		String domain = (String) domainEntry.getKey();

    		// Keys are never null, because setPlaceRenderer replaces null with the sentinel, so
    		// equals is called on a non-null key.
    		if (domain.equals(DOMAIN_ANY)) {
    			domain = null;
    		}
    		
    		Map modeMap = (Map) domainEntry.getValue();
    		
    		Iterator modeIterator = modeMap.entrySet().iterator();
    		
    		while (modeIterator.hasNext()) {
    			Map.Entry modeEntry = (Map.Entry) modeIterator.next();

    			String mode = (String) modeEntry.getKey();
    			
    			if (mode.equals(MODE_ANY)) {
    				mode = null;
    			}
    			
    			Map layoutMap = (Map) modeEntry.getValue();
    					
    			Iterator layoutIterator = layoutMap.entrySet().iterator();
    			
    			while (layoutIterator.hasNext()) {
    				Map.Entry layoutEntry = (Map.Entry) layoutIterator.next();

    				String layoutPath = (String) layoutEntry.getKey();

    				if (layoutPath.equals(LAYOUTPATH_ANY)) {
    					layoutPath = null;
    				}
    				
    				Map contentMap = (Map) layoutEntry.getValue();
    				
    				Iterator contentIterator = contentMap.entrySet().iterator();
    				
    				while (contentIterator.hasNext()) {
    					Map.Entry contentEntry = (Map.Entry) contentIterator.next();
    					String contentPath = (String) contentEntry.getKey();
    					
    					if (contentPath.equals(CONTENTPATH_ANY)) {
    						contentPath = null;
    					}
    					
    					PlaceRenderer renderer = (PlaceRenderer) contentEntry.getValue();
    					// userId is not kept in the registry, so every exported config has a null
    					// userId.
    					String userId = null;
    					retVal.add(new PlaceRendererConfig(domain, layoutPath, contentPath, mode, userId, renderer));
    				}
    			}
    		}
    	}
    	
    	return retVal;
    }

    /**
     * Created on the first call to getDefaultTestPlaceManager and returned on every call after
     * that.
     */
    protected static PlaceManager defaultMan;

    public static PlaceManager getDefaultTestPlaceManager() {
        if (defaultMan != null) return defaultMan;
        defaultMan = new PlaceManager();
        return defaultMan;
    }

    /**
     * All four sentinels hold the same string, and each level is a separate map, so sharing the
     * value causes no clash between levels.
     */
    public static String MODE_ANY = "___any";
    public static String DOMAIN_ANY = "___any";
    public static String LAYOUTPATH_ANY = "___any";
    public static String CONTENTPATH_ANY = "___any";
    
    /**
     * An immutable record of one renderer registration. Null domain, layoutPath, contentPath or
     * mode mean "any", as in setPlaceRenderer.
     */
    public static class PlaceRendererConfig {
    	public final String domain;
    	public final String layoutPath;
    	public final String contentPath;
    	public final String mode;
    	public final String userId;
    	public final PlaceRenderer renderer;

    	public PlaceRendererConfig(String domain, String layoutPath,
    			String contentPath, String mode, String userId,
    			PlaceRenderer renderer) {
    		// A null renderer is refused, because through setPlaceRenderer it would mean removal
    		// rather than registration.
    		if (renderer == null) {
    			throw new NullPointerException("No renderer was given");
    		}
    		
    		this.domain = domain;
    		this.contentPath = contentPath;
    		this.layoutPath = layoutPath;
    		this.mode = mode;
    		this.userId = userId;
    		this.renderer = renderer;
    	}

    	/**
    	 * Fields are read in the order toString writes them: domain, layoutPath, contentPath,
    	 * mode, userId, then the renderer spec. verifyEmpty checks that nothing is left over.
    	 */
    	public PlaceRendererConfig(String configString)
    	throws ClassNotFoundException, InstantiationException,
    	IllegalAccessException, ParseException {
            
    		StringToUnquote buffer = new StringToUnquote(configString);

            this.domain = buffer.getString();
    		this.layoutPath = buffer.getString();
    		this.contentPath = buffer.getString();
    		this.mode = buffer.getString();
    		this.userId = buffer.getString();

    		renderer = createPlaceRenderer(buffer.getString());

    		buffer.verifyEmpty();
    	}

        public String toString() {
            StringToQuote buffer = new StringToQuote();
            
            buffer.quote(domain);
            buffer.quote(layoutPath);
            buffer.quote(contentPath);
            buffer.quote(mode);
            buffer.quote(userId);
            // The parsing constructor passes this field to createPlaceRenderer, so the round trip
            // works only if getConstructorArgs returns the 'classname(arglist)' form.
            buffer.quote(renderer.getConstructorArgs());
            
            return buffer.toString();
        }

    	/**
    	 * Create a place renderer from a string of the form 'classname(arglist)'.
    	 * A non-empty arglist is passed as a single String constructor argument.
    	 */
    	public static PlaceRenderer createPlaceRenderer(String configString)
    	throws ClassNotFoundException, InstantiationException,
    	IllegalAccessException {
    		Class rendererClass;
    		// An empty string fails the indexOf check first, so charAt(length - 1) is never
    		// reached with length 0.
    		int length = configString.length();
    		int index = configString.indexOf('(');
    		if (index == -1) { throw new IllegalArgumentException(
    				"No arguments (expected 'classname(arglist)', was '"
    				+ configString + "')"); }
    		if (configString.charAt(length - 1) != ')') { throw new IllegalArgumentException(
    				"No arguments (expected 'classname(arglist)', was '"
    				+ configString + "')"); }
    		// The class name ends at the first '(' and the args run to the final ')'. "a.B(x)"
    		// gives class "a.B" and args "x", "a.B()" gives no args, and "a.B(x)y)" gives args
    		// "x)y".
    		String rendererClassName = configString.substring(0, index);
    		String rendererArgList = configString.substring(index + 1, length - 1);
    		
    		// Class.forName loads the class through this class's loader and can throw
    		// ClassNotFoundException.
    		rendererClass = Class.forName(rendererClassName);
    		
    		// A loaded class that does not implement PlaceRenderer is refused before any
    		// constructor is looked up.
    		if (!PlaceRenderer.class.isAssignableFrom(rendererClass)) { throw new ClassCastException(
    				rendererClass + "is not a " + PlaceRenderer.class.getName()); }

    		Class[] paramTypes;
    		Object[] parameters;
    		if (rendererArgList.length() == 0) {
    			paramTypes = new Class[] {};
    			parameters = new Object[] {};
    		} else {
    			parameters = new Object[] { rendererArgList };
    			// The one argument is the String itself, so its class is String.class.
    			// getConstructor finds only public constructors whose parameter is exactly String.
    			paramTypes = new Class[] { (Class) parameters[0].getClass() };
    		}
    		
    		Constructor constructor;
    		try {
    			constructor = rendererClass.getConstructor(paramTypes);
    		} catch (NoSuchMethodException e) {
    			throw new ClassCastException("No constructor taking "
    					+ paramTypes[0].getName() + " as argument");
    		}
    		try {
    			// An exception thrown inside the renderer's constructor is unwrapped: runtime
    			// exceptions and errors are rethrown as they are, and a checked one is wrapped in
    			// UndeclaredThrowableException. InstantiationException and IllegalAccessException
    			// pass straight to the caller.
    			return (PlaceRenderer) constructor.newInstance(parameters);
    		} catch (InvocationTargetException e) {
    			Throwable targetException = e.getTargetException();
    			if (targetException instanceof RuntimeException) throw (RuntimeException) targetException;
    			if (targetException instanceof Error) throw (Error) targetException;
    			throw new UndeclaredThrowableException(targetException,
    					"Expected no exceptions"); // No checked exceptions expected
    		}
    	}
    }
    
    /**
     * An immutable record of one layout registration, used by setPlaceLayout(PlaceLayoutConfig)
     * and getPlaceLayoutConfigs.
     */
    public static class PlaceLayoutConfig {
        public final String domain;
        public final String layoutPath;
        public final int width;
        public final int height;
        
    	public PlaceLayoutConfig(String domain, String layoutPath, int width,
    			int height) {
    		super();

    		// Both keys are required here, because setPlaceLayout files the layout under them. The
    		// parsing constructor below does not make these checks.
    		if (domain == null) {
    			throw new NullPointerException("No domain was given");
    		}

    		if (layoutPath == null) {
    			throw new NullPointerException("No layoutPath was given");
    		}

    		this.domain = domain;
    		this.layoutPath = layoutPath;
    		this.width = width;
    		this.height = height;
    	}

    	public PlaceLayoutConfig(String configString) throws ParseException {
            StringToUnquote buffer = new StringToUnquote(configString);

            // The read order matches the order toString writes: domain, layoutPath, width, height.
            domain = buffer.getString();
    		layoutPath = buffer.getString();
    		width = buffer.getint();
    		height = buffer.getint();

    		buffer.verifyEmpty();
    	}

        /**
         * Produces the string that PlaceLayoutConfig(String) parses back into an equal config.
         */
        public String toString() {
            StringToQuote buffer = new StringToQuote();
            
            buffer.quote(domain);
            buffer.quote(layoutPath);
            buffer.quote(width);
            buffer.quote(height);
            
            return buffer.toString();
        }
	}    
    
    /**
     * On a fresh default manager domainMap is empty, so both lookups return null at the domain
     * level and "null" is printed twice.
     */
    public static void main(String[] argv) {
        PlaceManager man = getDefaultTestPlaceManager();
        System.out.println(man.getPlaceRenderer("www.news.example", "/", null, null, null));
        System.out.println(man.getPlaceRenderer(null, null, null, null, null));
    }
    

}

/*
 * Keeps a synchronized map of metadata per (name, operation) pair. An entry is created the first
 * time any check, log call or register touches that pair. Every log call is gated on the matching
 * shouldLog flag before it reaches the subclass's unconditional method. Overloads without a time
 * use System.currentTimeMillis(). Overloads without a key take the top of a per-thread key stack
 * filled by pushKey and emptied by popKey, and drop the record when that stack is empty. Grouped
 * reporter names pack a name and two group parts into one string with fixed marker strings, which
 * getNameAndGroupAndTotalOpFromGroupedName splits back apart.
 */
package com.dorvavia.metrics.impl;

import com.dorvavia.metrics.MetricsReporter;
import com.dorvavia.metrics.MetricsReporterServer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public abstract class AbstractMetricsReporterServer implements MetricsReporterServer {

	// properties for each metrics, indexed by metrics
	Map<MetricsReporterMetaData,MetricsReporterMetaData> _reporters;

	protected AbstractMetricsReporterServer() {
		_reporters = new HashMap<MetricsReporterMetaData,MetricsReporterMetaData>();
	}
	
	/**
	 * Builds a candidate with all three flags true and returns the stored equal instance if one
	 * exists; otherwise it stores the candidate itself. The method is synchronized so two threads
	 * cannot both insert for the same pair.
	 */
	protected synchronized MetricsReporterMetaData getOrCreateMetricsReporterMetaData(String name, String operation) {
		MetricsReporterMetaData key = new MetricsReporterMetaData(name, operation, true, true, true); 
		MetricsReporterMetaData md = _reporters.get(key);
		if(md == null) {
			md = key;
			_reporters.put(key, md);
		} 
		return md;
	}

	/**
	 * Returns a sorted snapshot array that callers may iterate while other threads add metadata;
	 * Arrays.sort requires MetricsReporterMetaData to be Comparable.
	 */
	public synchronized MetricsReporterMetaData [] listMetrics() {
		ArrayList<MetricsReporterMetaData> r = new ArrayList<MetricsReporterMetaData>(_reporters.keySet());
		MetricsReporterMetaData[] arr = r.toArray(new MetricsReporterMetaData[_reporters.size()]);
		Arrays.sort(arr);
		return arr;
	}
	
	public boolean shouldLogDuration(String name, String operation) {
		MetricsReporterMetaData md = getOrCreateMetricsReporterMetaData(name, operation);
		return md.shouldLogDuration();
	}

	public boolean shouldLogOperation(String name, String operation) {
		MetricsReporterMetaData md = getOrCreateMetricsReporterMetaData(name, operation);
		return md.shouldLogOperation();
	}

	public boolean shouldLogLastValue(String name, String operation) {
		MetricsReporterMetaData md = getOrCreateMetricsReporterMetaData(name, operation);
		return md.shouldLogLastValue();
	}

	public void logDuration(long time, String name, String operation, String key, long duration) {
		if(getOrCreateMetricsReporterMetaData(name, operation).shouldLogDuration())
			logDurationUnconditional(time, name, operation, key, duration);
	}

	/**
	 * Checks the flag first, so the thread-local key lookup is skipped for disabled metrics; the
	 * record is dropped when no key has been pushed on this thread.
	 */
	public void logDuration(long time, String name, String operation, long duration) {
		if(getOrCreateMetricsReporterMetaData(name, operation).shouldLogDuration()) {
			String key = getKey();
			if(key!=null) {
				logDurationUnconditional(time, name, operation, key, duration);
			}
		}
	}
	
	public abstract void logDurationUnconditional(long time, String name, String operation, String key, long duration);
	
	public void logDuration(String name, String operation, String key, long duration) {
		logDuration(System.currentTimeMillis(), name, operation, key, duration);
	}

	public void logDuration(String name, String operation, long duration) {
		logDuration(System.currentTimeMillis(), name, operation, duration);
	}

	public void logOperation(String name, String operation, String key, long cnt) {
		logOperation(System.currentTimeMillis(), name, operation, key, cnt);
	}

	/**
	 * Unlike the timed overload, this reads the key before the flag check; either way nothing is
	 * logged without a pushed key.
	 */
	public void logOperation(String name, String operation, long cnt) {
		String key = getKey();
		if(key!=null) {
			logOperation(System.currentTimeMillis(), name, operation, key, cnt);
		}
	}

	public abstract void logOperationUnconditional(long time, String name, String operation, String key, long cnt);

	public void logOperation(long time, String name, String operation, String key, long cnt) {
		if(getOrCreateMetricsReporterMetaData(name, operation).shouldLogOperation())
			logOperationUnconditional(time, name, operation, key, cnt);
	}

	public void logOperation(long time, String name, String operation, long cnt) {
		if(getOrCreateMetricsReporterMetaData(name, operation).shouldLogOperation()) {
			String key = getKey();
			if(key!=null) {
				logOperationUnconditional(time, name, operation, key, cnt);
			}
		}
	}

	public void logLastValue(String name, String operation, String key, int value) {
		logLastValue(System.currentTimeMillis(), name, operation, key, value);
	}

	public void logLastValue(String name, String operation, int value) {
		String key = getKey();
		if(key!=null) {
			logLastValue(System.currentTimeMillis(), name, operation, key, value);
		}
	}

	public abstract void logLastValueUnconditional(long time, String name, String operation, String key, int value);

	public void logLastValue(long time, String name, String operation, String key, int value) {
		if(getOrCreateMetricsReporterMetaData(name, operation).shouldLogLastValue())
			logLastValueUnconditional(time, name, operation, key, value);
	}

	public void logLastValue(long time, String name, String operation, int value) {
		if(getOrCreateMetricsReporterMetaData(name, operation).shouldLogLastValue()) {
			String key = getKey();
			if(key!=null) {
				logLastValueUnconditional(time, name, operation, key, value);
			}
		}
	}

	/**
	 * Only creates the metadata entry, so the pair appears in listMetrics before anything is
	 * logged.
	 */
	protected void register(String name, String operation) {
		getOrCreateMetricsReporterMetaData(name, operation);
	}
	
	public MetricsReporter createMetricsReporter(final String name) {
		return new MetricsReporter(name, this);
	}
	
	/**
	 * Create a MetricsReporter whose name encodes the provided name and group hierarchy (groupName,totalOpName).
	 */
	public MetricsReporter createGroupedMetricsReporter(final String name, String groupName, String totalOpName) {
		String fullName = buildGroupedName(name, groupName, totalOpName);
		return createMetricsReporter(fullName);
	}

	protected final static String GROUPPREFIX = "_-_-";
	protected final static String GROUPSEPARATOR = "__--";
	
	/*
	 *  Builds the name:group1:group2 string as follows
	 *  
	 *  End result looks like: "_-_-<name>__--<group1>__--<group2>"
	 */
	protected String buildGroupedName(String name, String groupName, String totalOpName) {
		// Example: name "db", groupName "sql", totalOpName "all" gives "_-_-db__--sql__--all".
		return GROUPPREFIX+name+GROUPSEPARATOR+groupName+GROUPSEPARATOR+totalOpName;
	}

	/**
	 * True only when all three parts were found, so a name that contains the prefix but fewer than
	 * two separators is not grouped.
	 */
	public boolean isGroupedName(String name) {
		String res[] = getNameAndGroupAndTotalOpFromGroupedName(name);
		return res[0]!=null && res[1]!=null && res[2]!=null;
	}
	
	/**
	 * Returns name, group and total-op in that order, left all null when gname is null or lacks
	 * the prefix or two separators; any text before the prefix is discarded. Example:
	 * "_-_-db__--sql__--all" is cut to "db__--sql__--all", giving a=2 and b=9, which yields "db",
	 * "sql" and "all".
	 */
	public String[] getNameAndGroupAndTotalOpFromGroupedName(String gname) {
		String res[] = new String[3];
		if(gname==null) {
			return res;
		}
		int a = gname.indexOf(GROUPPREFIX);
		if(a<0)
			return res;
		gname = gname.substring(a+GROUPPREFIX.length());
		a = gname.indexOf(GROUPSEPARATOR);
		if(a<0)
			return res;
		int b = gname.indexOf(GROUPSEPARATOR, a+1);
		if(b<0)
			return res;
		res[0] = gname.substring(0, a);
		res[1] = gname.substring(a+GROUPSEPARATOR.length(), b);
		res[2] = gname.substring(b+GROUPSEPARATOR.length());
		return res;
	}
	
	// create a dynamic proxy for all methods in the list
	public Object createMetricsReporterProxy(String name, String key, Object target, Class<?> [] interfaces, String [] methodNames) {
		if(interfaces==null)
			interfaces = target.getClass().getInterfaces();
		MethodNameProvider mnp = new MethodNameProvider(target.getClass());
		MetricsReporter reporter = createMetricsReporter(name); 
		MetricsInvocationHandler mih = new MetricsInvocationHandler(reporter, key, target, mnp, methodNames);
		return Proxy.newProxyInstance(target.getClass().getClassLoader(), interfaces, mih);
	}

	/**
	 * Holds a separate stack of keys for each thread. The stack is created on that thread's first
	 * pushKey.
	 */
	ThreadLocal<Stack<String>> key = new ThreadLocal<Stack<String>>();
	
	public void pushKey(String newKey) {
		Stack<String> keyStack = key.get();
		if(keyStack==null) {
			keyStack = new Stack<String> ();
			key.set(keyStack);
		}
		keyStack.push(newKey);
	}
	
	/**
	 * Pops entries until one equal to keyToPop is removed, so popping an outer key also discards
	 * inner keys pushed after it. If keyToPop is absent, the whole stack is emptied. A null
	 * keyToPop throws NullPointerException when the stack is non-empty.
	 */
	public void popKey(String keyToPop) {
		Stack<String> keyStack = key.get();
		while(keyStack!=null && !keyStack.empty()) {
			String c = keyStack.pop();
			if(keyToPop.equals(c))
				break;
		}
	}
	
	/**
	 * Returns the innermost pushed key, or null when this thread has none; a null result makes the
	 * key-less log overloads skip logging.
	 */
	public String getKey() {
		Stack<String> keyStack = key.get();
		if(keyStack==null)
			return null;
		if(keyStack.empty())
			return null;
		return keyStack.peek();
	}
}

package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.search.index.search.SearchService;
import com.dorvavia.common.logging.LogUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Searchable;

/**
 * Invocation handler for a Lucene {@link Searchable}. The purpose of this is
 * to add extra filters to the existing filter argument for Searchable method
 * calls, to apply additional logic.
 *
 */
public final class SearchableProxy implements InvocationHandler {
	private static final Logger LOG = LogUtil.getLog();

    private final Filter timeStateFilter;
	private final Searchable proxied;

	/**
	 * The proxy implements only Searchable, so it cannot be cast to the concrete class of the
	 * proxied object.
	 */
	public static Searchable proxy(Searchable proxied, Filter timeStateFilter) {
		return	(Searchable) Proxy.newProxyInstance(
				proxied.getClass().getClassLoader(),
				new Class[] { Searchable.class },
				new SearchableProxy(proxied, timeStateFilter));
	}
	
	private SearchableProxy(Searchable proxied, Filter timeStateFilter) {
		this.proxied = proxied;
		this.timeStateFilter = timeStateFilter;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (LOG.isLoggable(Level.FINE)) {
			LOG.log(Level.FINE, "Invoke method: " + method.getName());
		}

		// Methods with no arguments receive null here, which Method.invoke accepts for them.
		Object[] modifiedArgs = null;
		if (args != null) {
			modifiedArgs = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				// A null argument in a Filter parameter position means no filter, so the
				// time state filter alone is applied.
				if (args[i] instanceof Filter || (args[i] == null
						&& Filter.class.isAssignableFrom(method.getParameterTypes()[i]))) {
					modifiedArgs[i] = getActualFilter((Filter) args[i]);

					if (LOG.isLoggable(Level.FINE)) {
						LOG.log(Level.FINE, "Replaced filter: " + args[i] +
								" with: " + modifiedArgs[i]);
					}
				} else {
					modifiedArgs[i] = args[i];
				}
			}
		}

		return method.invoke(proxied, modifiedArgs);
	}
	
	private Filter getActualFilter(Filter filter) {
		if (filter != null) {
			if (timeStateFilter != null) {
				// A document must pass both the caller's filter and the time state filter.
				return new SearchService.AndFilter(filter, timeStateFilter);
			} else {
				return filter;
			}			
		} else {
			return timeStateFilter;
		}
	}
}

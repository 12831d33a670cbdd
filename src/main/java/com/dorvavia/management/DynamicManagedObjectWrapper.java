package com.dorvavia.management;

import com.dorvavia.common.bean.BeanUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps a given java bean complying with java bean naming conventions and exposes
 * it as a <code>DynamicManagedObject</code>.
 *
 */
public class DynamicManagedObjectWrapper
    implements DynamicManagedObject
{
	private static final String CLASS = DynamicManagedObjectWrapper.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS);

	/** Attribute name to method map. */
	private final Map _attributes;

	/** The names of the exposed attributes. */
	private final String[] _attributeNames;
	/** The bean being wrapped. */
	private final Object _beanToWrap;

    public DynamicManagedObjectWrapper(Object beanToWrap)
    {
        // A null bean passes a null interface. The other constructor never touches the interface
        // in that case and builds a wrapper with no attributes.
        this(beanToWrap, beanToWrap != null ? beanToWrap.getClass() : null);
    }
	/**
	 * @param beanToWrap the bean to wrap.
	 * @param beanInterface the interface implemented by <code>beanToWrap</code>
	 */
    public DynamicManagedObjectWrapper(Object beanToWrap, Class beanInterface)
	{
		_beanToWrap = beanToWrap;

		Map tmpAttributes = new HashMap();

		if (beanToWrap != null)  {
		    // A non-null bean must implement beanInterface, otherwise an IllegalArgumentException
		    // is thrown.
		    if (!beanInterface.isInstance(beanToWrap)) {
	            throw new IllegalArgumentException("beanToWrap is not an instance of "
	                    + beanInterface.getName());	            
		    }
		    
	        Method [] methods = beanInterface.getMethods();
	        
	        for (int i = 0; i < methods.length; i++) {
	            Method method = methods[i];
	            
	            String attributeName = BeanUtil.getAttributeName(method);
	            
	            if (attributeName != null) {
	                // If two methods give the same attribute name, the later one in getMethods()
	                // order wins, and that order is not specified.
	                tmpAttributes.put(attributeName, method);
	            }
	        }
		}

		_attributes = tmpAttributes;
		// Fixed at construction, in HashMap order rather than declaration order.
		_attributeNames = (String[]) _attributes.keySet().toArray(new String[_attributes.size()]);
	}

	/*
	 * @see com.dorvavia.management.DynamicManagedObject#getAttributeNames()
	 */
	public String[] getAttributeNames()
	{
		// Returns the internal array itself, so changes made by a caller are seen by later
		// callers.
		return _attributeNames;
	}

	/*
	 * @see com.dorvavia.management.DynamicManagedObject#getAttribute(java.lang.String)
	 */
	public Object getAttribute(String name)
	{
		Method method = (Method) _attributes.get(name);

		if (method != null) {
			try {
				// A null argument array invokes the method with no arguments.
				return method.invoke(_beanToWrap, null);
			} catch (Exception e) {
				// A getter that throws is logged and gives null, the same result as an unknown
				// name.
				LOG.logp(Level.WARNING, CLASS, "getAttribute",
						"Failed to get attribute " + name, e);
				return null;
			}

		} else {
			return null;
		}
	}

	/*
	 * @see com.dorvavia.management.DynamicManagedObject#getClassName()
	 */
	public String getClassName()
	{
        // With no bean, the wrapper reports its own class name.
        return _beanToWrap != null ? _beanToWrap.getClass ().getName () : getClass ().getName ();
	}
}

package com.dorvavia.pear;

import com.dorvavia.common.bean.BeanUtil;
import com.dorvavia.common.lang.PrimitiveUtil;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class ConfigReadBeanUtil
{
    private final static Class[] STRING_ARG = new Class[] { String.class };

    private static final Logger LOG = LogUtil.getLog();

    /**
     * Scans an existing application component for bean properties and retrieves
     * configuration details from the given config. All properties with
     * primitive wrapper types, java.lang.String, or java.io.File types are
     * supported.
     *
     * @param ac
     *            application component
     * @param config
     *            section containing configuration properties
     * @param validateAllParams
     *            should an exception be thrown if any parameters have not
     *            defined value in config
     */
    public static void configureApplicationComponent(Object ac, ConfigRead config, boolean validateAllParams)
    {
        // Each setter of ac is treated as a nested bean. Its parameter type is instantiated and
        // filled from keys prefixed by the capitalized attribute name, and setters whose bean
        // cannot be built are skipped.
        Class acClass = ac.getClass();

        Method[] methods = BeanUtil.getSetMethods(acClass);

        for (int i = 0; i < methods.length; i++) {
            try {
                String methodName = BeanUtil.getAttributeNameBySet(methods[i]);
                String beanName = StringUtil.capitalize(methodName);
                // Only the first parameter type of each setter is used.
                Class beanClass = methods[i].getParameterTypes()[0];

                Object bean = configureApplicationComponentBean(beanName, beanClass, config, validateAllParams);

                if (bean != null) {
                    methods[i].invoke(ac, bean);
                }
            } catch (InvocationTargetException ignore) {
                LOG.log(Level.WARNING,
                        "Exception caught while scanning bean attributes.", ignore);
            } catch (IllegalAccessException ignore) {
                LOG.log(Level.WARNING,
                        "Exception caught while scanning bean attributes.", ignore);
            }
        }
    }

    /**
     * Interrogates the given config section for bean property values as defined
     * by the given bean. All properties with primitive wrapper types,
     * java.lang.String, or java.io.File types are supported.
     *
     * @param beanName
     *            bean name (typically capitalized attribute name)
     * @param beanClass
     *            bean class
     * @param config
     * @param validateAllParams
     *            should an exception be thrown if any parameters have not
     *            defined value in config
     *
     * @return instance of the given bean, configured with data from the given
     *         config section (except where property values have not been
     *         defined, in which case default values are spared)
     */
    public static Object configureApplicationComponentBean(String beanName, Class beanClass,
                                                           ConfigRead config, boolean validateAllParams)
    {
        // Keys are beanName.attribute. For example, a bean named Cache with setSize(int) reads
        // Cache.size, and a value of 10 becomes new Integer("10"). Primitive types are mapped to
        // wrappers first because only the wrappers have a String constructor.
        try {
            Object bean = beanClass.newInstance();

            Method[] methods = BeanUtil.getSetMethods(beanClass);

            for (int i = 0; i < methods.length; i++) {
                String methodName = BeanUtil.getAttributeNameBySet(methods[i]);

                String configSubName = methodName;
                String configName = beanName + "." + configSubName;

                Class paramClass = PrimitiveUtil.primitiveToObjectClass(methods[i]
                                                                        .getParameterTypes()
                                                                        [0]);
                Object value;
                // When a File key is unset, the string path is taken instead; File also has a
                // String constructor.
                if (File.class.equals(paramClass) && config.isSet(configName)) {
                    value = config.getFile(configName);
                } else {
                    // validateAllParams decides whether a missing key is an error. A null result
                    // leaves the bean's own default in place.
                    value = config.getString(configName, validateAllParams);
                    if (value != null) {
                        // Requires a constructor taking a single String; a type without one ends
                        // the whole bean with null.
                        value = paramClass.getDeclaredConstructor(STRING_ARG).newInstance(value);
                    }
                }

                LOG.fine("Applying: " + value + " \tto " + configName);

                if (value != null) {
                    methods[i].invoke(bean, value);
                }
            }

            return bean;
        } catch (NoSuchMethodException ignore) {
            LOG.log(Level.WARNING,
                    "Exception caught while scanning bean attributes.", ignore);
        } catch (InvocationTargetException ignore) {
            LOG.log(Level.WARNING,
                    "Exception caught while scanning bean attributes.", ignore);
        } catch (InstantiationException ignore) {
            LOG.log(Level.WARNING,
                    "Exception caught while scanning bean attributes.", ignore);
        } catch (IllegalAccessException ignore) {
            LOG.log(Level.WARNING,
                    "Exception caught while scanning bean attributes.", ignore);
        }

        return null;
    }
}

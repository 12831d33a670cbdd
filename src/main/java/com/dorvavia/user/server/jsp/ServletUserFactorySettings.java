/*
 * Fills the inherited settings bean from init parameters taken from a servlet context, filter
 * config or servlet config. Each constructor wraps its source in an InitParameterReader and calls
 * readSettings. For each setter on the runtime class, readSettings looks up the parameter named by
 * the setter's attribute and builds the value with the String constructor of the parameter type.
 * It then invokes the setter. Parameters that are absent leave the bean's existing value
 * unchanged.
 */
package com.dorvavia.user.server.jsp;

import com.dorvavia.common.bean.BeanUtil;
import com.dorvavia.common.lang.PrimitiveUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.servlet.InitParameterReader;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * Reads settings from init parameters using reflection on the bean
 * setters of this class.
 *
 * @see UserFactorySettings
 */
@PublicApi
public class ServletUserFactorySettings extends UserFactorySettings {
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Signature used to find a one-String constructor on the setter's parameter type.
     */
    private static final Class[] STRING_ARG = new Class[] { String.class };

    /**
     * Reads initialization parameters using the ServletContext.
     */
    @SuppressWarnings("deprecation")
	public ServletUserFactorySettings(ServletContext servletContext) {
        readSettings(new InitParameterReader(servletContext));
    }

    /**
     * Reads initialization parameters using the FilterConfig.
     */
    @SuppressWarnings("deprecation")
	public ServletUserFactorySettings(FilterConfig filterConfig) {
        readSettings(new InitParameterReader(filterConfig));
    }

    /**
     * Reads initialization parameters using the ServletConfig.
     */
    @SuppressWarnings("deprecation")
	public ServletUserFactorySettings(ServletConfig servletConfig) {
        readSettings(new InitParameterReader(servletConfig));
    }
    
    @SuppressWarnings("deprecation")
	private void readSettings(InitParameterReader params) {
        // getClass rather than the declared class, so setters added by a subclass are also filled.
        Method[] methods = BeanUtil.getSetMethods(getClass());

        for (int i = 0; i < methods.length; i++) {
            String attributeName = BeanUtil.getAttributeNameBySet(methods[i]);
            String attributeValue = params.getInitParameter(attributeName);

            if (attributeValue != null) {
                try {
                    // The setter's single parameter type is passed through PrimitiveUtil so that a
                    // class with a String constructor can be used; for example, the text "30" for
                    // an Integer setter becomes new Integer("30").
                    Class paramClass =
                        PrimitiveUtil.primitiveToObjectClass(
                            methods[i].getParameterTypes()[0]);
                    Object value =
                        paramClass.getDeclaredConstructor(STRING_ARG)
                            .newInstance(
                            new Object[] { attributeValue });

                    methods[i].invoke(this, new Object[] { value });
                } catch (Exception ignore) {
                    LOG.log(
                        Level.WARNING,
                        "Exception caught while scanning bean attributes",
                        ignore);
                }
            }
        }
    }
}

package com.dorvavia.orchid.util.impl;

import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * Convenience class for reading general servlet configurations.
 * This Class provides access to WEB-APP parameters of the web.xml
 * file of the web application.
 */
public class ApplicationConfigHandlerImpl implements ApplicationConfigHandler
{
        /** CLASS Constant, used in logging only */
        protected static final String CLASS = ApplicationConfigHandlerImpl.class.getName();
        protected static final Logger logger = Logger.getLogger(CLASS);

        private ServletContext servletContext = null;
        private ServletConfig  servletConfig  = null;

        /** Constructs an ApplicationConfigHandler suitable for read general
            configurations from the less specific ServletContext. */
        public ApplicationConfigHandlerImpl ( ServletContext servletContext )
        {
            this.servletConfig  = null;
            this.servletContext = servletContext;
        }

        /** Constructs an ApplicationConfigHandler that reads parameters first
            from servlet config and then -- if nothing found -- from the
            servlet context. */
        public ApplicationConfigHandlerImpl ( ServletConfig servletConfig )
        {
            this.servletConfig  = servletConfig;
            this.servletContext = servletConfig.getServletContext();
        }

        
        /** Returns a value of a general configuration property stored as a
         *  init parameter in the servlet context or config.
         *  First tries to find a property in the ServletsConfig then in the
         *  ServletContext. */
        public String getString ( String name )
        {   String res;

            if( null != this.servletConfig )
            {   res = this.servletConfig.getInitParameter( name );
                if ( null != res )
                    return res;
            }
            res = this.servletContext.getInitParameter( name );
            return res;
        }

        /** Returns a value of a general configuration property stored as a
         *  init parameter in the servlet context or config. It is read as
         *  an integer.
         *  First tries to find a property in the ServletsConfig then in the
         *  ServletContext. */
        public int getInt ( String name )
        {   String intVal = getString( name );
            try
            {   return Integer.parseInt( intVal.trim() );
            }
            catch (Exception e)
            {   throw new RuntimeException( "Value of '"+name+"' must be an integer, value is '"+intVal+"'" );
            }
        }

        /** Returns a value of a general configuration property stored as a
         *  init parameter in the servlet context or config. It is read as
         *  a double.
         *  First tries to find a property in the ServletsConfig then in the
         *  ServletContext. */
        public double getDouble ( String name )
        {   String doubleVal = getString( name );
            try
            {   return Double.parseDouble( doubleVal.trim() );
            }
            catch (Exception e)
            {   throw new RuntimeException( "Value of '"+name+"' must be a double, value is '"+doubleVal+"'" );
            }
        }

        /** Returns a value of a general configuration property stored as a
         *  init parameter in the servlet context or config. It is read as
         *  a boolean value.
         *  First tries to find a property in the ServletsConfig then in the
         *  ServletContext. */
        public boolean getBoolean ( String name )
        {   String boolVal = getString( name );
            if ( "true".equalsIgnoreCase( boolVal ) )
                return true;
            else
                return false;
        }
}

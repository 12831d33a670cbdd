/*
 * HTTP servlet that answers thin statistics clients in a binary DataOutputStream format. init()
 * resolves a Manager for the "manager-id" init parameter (default "/"). It looks first in a static
 * map shared by all servlet instances, then in the GUI client stored in the servlet context, then
 * in a context attribute, and fails if none is found. service() hands POST bodies to the thin
 * client server and otherwise dispatches on the "op" parameter; a missing manager, unknown op or
 * bad parameters get an error record.
 */
package com.dorvavia.statistics.server;

import com.dorvavia.statistics.AnalyzerContext;
import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.presentation.StatisticsGuiClient;
import com.dorvavia.statistics.presentation.StatisticsGuiClientUtil;
import com.dorvavia.statistics.server.impl.ThinClientServerImpl;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handle a thin client.
 *
 */
public class ThinClientServlet extends HttpServlet
{
    public final static String STATISTICS_MANAGER_CONTEXT_PARAMETER = "StatisticsManager";
    private static final String MANAGER_ID_INIT_PARAMETER = "manager-id";

    protected final static String CLASS = ThinClientServlet.class.getName();
    protected final static Logger logger = Logger.getLogger( CLASS );

    /**
     * Static, so servlet instances with the same manager id reuse one Manager; it is a plain
     * HashMap shared across instances.
     */
    static protected Map<String, Manager> managers = new HashMap<String, Manager>();

    protected Manager manager;

    @Override
	public void init( ServletConfig servletConfig )
       throws ServletException
    {

        super.init( servletConfig );
        String managerId = servletConfig.getInitParameter( MANAGER_ID_INIT_PARAMETER );
        if ( managerId == null ) {
            managerId = "/";
        }

        manager = getStatisticsManager( managerId, servletConfig.getServletContext());
        if ( manager == null ) {
            throw new ServletException( "No statistics manager found!" );
        }
        // Runs even when the manager came from this map, in which case it simply overwrites the
        // same entry.
        managers.put( managerId, manager );
    }

    @Override
    public void destroy()
    {
        // Collection.remove on the values view drops a single entry whose value equals this
        // manager, so no key is needed.
        managers.values().remove( manager );
        super.destroy();
    }

    private Manager getStatisticsManager( String managerId, ServletContext servletContext) 
    	throws ServletException {
        Manager manager = managers.get( managerId );
        if (manager != null) {
        	return manager;
        } 

        try {
			// Any exception from the GUI client lookup or from getManager() is rethrown as a
			// ServletException with the same message, which aborts init.
			StatisticsGuiClient statisticsGuiClient = StatisticsGuiClientUtil.getClient(servletContext);
			if (statisticsGuiClient != null) {
				return statisticsGuiClient.getManager();
			}
		} catch (Exception e) {
			throw new ServletException(e.getMessage(), e);
		}

	    // Last fallback; a null here makes init throw "No statistics manager found!".
	    return (Manager) servletContext.getAttribute( STATISTICS_MANAGER_CONTEXT_PARAMETER );
    }

    public void service( HttpServletRequest request, 
                         HttpServletResponse response )
       throws ServletException
    {
        try {
            String errorMsg = "server error";

            response.setContentType( "application/data" );
            ThinClientServer clientServer = ThinClientServerImpl
                .getThinClientServer();
            DataOutputStream dos =
                new DataOutputStream( response.getOutputStream() );

            String method = request.getMethod();
            // POST skips the manager null check and delegates the whole request body to
            // ThinClientServerImpl, which writes its reply to the same output stream.
            if ( "POST".equals( method ) ) {
                DataInputStream dis =
                    new DataInputStream( request.getInputStream() );
                ((ThinClientServerImpl)clientServer).service( dis, dos, manager, null);
                return;
            } else if (manager != null ) {

            	manager.ensureClientService();
            	
                // A missing op, or any value other than the three handled here, falls through to
                // the error record with the default "server error" message.
                String operation = request.getParameter( "op" );
                if ( "available".equals( operation ) ) {
                    String analyzerName = request.getParameter( "analyzer" );
                    String timeResStr = request.getParameter( "timeres" );
                    if ( analyzerName != null && timeResStr != null ) {
                        // The resolution is parsed with the manager's calendar; if it or the
                        // analyzer context is null, the request gets the "analyzer not found or no
                        // resolution" error.
                        TimeResolution res =
                            TimeResolution.createTimeResolution( timeResStr,
                                                                 manager
                                                                     .getCalendar() );
                        AnalyzerContext context =
                            manager.getAnalyzerContext( analyzerName );
                        if ( ( res != null ) && ( context != null ) ) {
                            clientServer.writeThinAvailableTimeBinGroups( context,
                                                                    res,
                                                                    dos );
                            dos.flush();
                            return;
                        }
                        errorMsg = "analyzer not found or no resolution";
                    } else {
                        errorMsg = "missing param";
                    }
                } else if ( "gettimebingroup".equals( operation ) ) {
                    String analyzerName = request.getParameter( "analyzer" );
                    String timeSelStr = request.getParameter( "timesel" );
                    if ( analyzerName != null && timeSelStr != null ) {
                        // The selection is parsed the same way, and a null selection or an unknown
                        // analyzer gives the "analyzer not found or no timeselection" error.
                        TimeSelection sel =
                            TimeSelection.createTimeSelection( timeSelStr,
                                                               manager
                                                                   .getCalendar() );
                        AnalyzerContext context =
                            manager.getAnalyzerContext( analyzerName );
                        if ( ( sel != null ) && ( context != null ) ) {
                            clientServer.writeThinTimeBinGroup( context,
                                                                null,
                                                                sel,
                                                                dos );
                            dos.flush();
                            return;
                        }
                        errorMsg = "analyzer not found or no timeselection";
                    } else {
                        errorMsg = "missing param";
                    }
                } else if ( "listanalyzers".equals( operation ) ) {
                    clientServer.writeAnalyzerNameList( manager, dos );
                    dos.flush();
                    return;
                }
            } else {
                errorMsg = "Manager not found";
            }
            //error
            dos.writeInt( 1 );
            dos.writeInt( -1 );
            dos.writeUTF( errorMsg );
            dos.flush();
        } catch ( Exception e ) {
            // Any exception, including an I/O failure on the response streams, is wrapped in a
            // ServletException.
            throw new ServletException( e );
        }
    }
}

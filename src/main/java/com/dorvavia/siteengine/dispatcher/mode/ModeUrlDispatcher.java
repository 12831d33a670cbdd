package com.dorvavia.siteengine.dispatcher.mode;

import java.io.IOException;
import java.net.URI;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dispatches a request without the mode in the URL if the mode can be removed.
 *
 */
public class ModeUrlDispatcher
{
    private ServletContext servletContext;

    public ModeUrlDispatcher(ServletContext servletContext)
    {
        this.servletContext = servletContext;
    }

    /**
     * If we have a mode url rewriter we can remove the mode from the URL and
     * forward the request to the path of the URL without mode.
     *
     * @param modeDetectionResult
     * @return true if the request was forwarded
     *
     * @throws ServletException
     * @throws IOException
     */
    public boolean dispatch(HttpServletRequest request, HttpServletResponse response,
            RequestMode modeDetectionResult) throws ServletException, IOException
    {
        // modeDetectionResult must not be null; false means the caller still has to handle the
        // request itself.
        boolean dispatched = false;

        // Only a result with a rewriter had the mode in the URL; without one there is nothing to
        // strip and nothing is forwarded.
        if (modeDetectionResult.getModeUrlRewriter() != null)
        {
            URI urlWithoutMode = modeDetectionResult.getUrlWithoutMode();

            RequestDispatcher dispatcher = this.servletContext.
                getRequestDispatcher(urlWithoutMode.getPath());

            // getRequestDispatcher may return null; the request is then left unforwarded and false
            // is returned.
            if (dispatcher != null)
            {
                dispatcher.forward(request, response);
                dispatched = true;
            }
        }

        return dispatched;
    }
}
